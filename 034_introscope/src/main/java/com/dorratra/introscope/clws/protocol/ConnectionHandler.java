/*
 * Authenticates against a remote session manager service reached through a post office, then wraps
 * the resulting token in a SessionHandle. login uses certificate-based authentication when the
 * keyfile system property is set; otherwise it encrypts the user's password with the server's
 * public key. The token and session manager are kept in instance fields, so logoff must follow a
 * successful login on the same instance.
 */
package com.dorratra.introscope.clws.protocol;

import com.dorratra.introscope.clws.ISessionHandle;
import com.dorratra.introscope.clws.SessionHandle;
import com.dorratra.introscope.spec.server.beans.session.EncryptedPassword;
import com.dorratra.introscope.spec.server.beans.session.ISessionManager;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.encryption.CryptoException;
import com.dorratra.util.encryption.RSAPublicEncryption;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

public class ConnectionHandler implements IConnectionHandler {

  private SessionToken token;
  private ISessionManager fSessionManager;
  /**
   * Shared across instances and filled on the first login, so later logins skip the reflective
   * lookup.
   */
  static Class sessionManagerClass;

  public static EncryptedPassword getCertificateAuth() throws CryptoException,
          IOException {
    // Returns null when the keyfile property is absent, which tells login to use the user name and
    // password instead.
    String certFile = System.getProperty("keyfile");
    if (certFile == null)
      return null;
    RSAPublicEncryption encryptor = new RSAPublicEncryption(new File(certFile));
    return new EncryptedPassword("<MOM_AUTH_SECRET>", encryptor);
  }

  public ISessionHandle login(PostOffice postOffice, String userName,
          String password) throws Exception {
    EncryptedPassword directPassword = getCertificateAuth();
    Class clazz = sessionManagerClass;

    // Resolves the session manager interface by name only when the static cache is empty; a
    // ClassNotFoundException is rethrown as NoClassDefFoundError with the same message.
    if (clazz == null)
      try {
        clazz = Class
                .forName("com.dorratra.introscope.spec.server.beans.session.ISessionManager");
      } catch (ClassNotFoundException e2) {
        throw new NoClassDefFoundError(e2.getMessage());
      }
    sessionManagerClass = clazz;

    fSessionManager = (ISessionManager) MessageServiceFactory
            .getServiceSafe(postOffice, clazz);
    if (directPassword != null) {
      token = fSessionManager.authenticateMOM(directPassword);
    } else {
      // The password is encrypted with the public key fetched from the same session manager that
      // will check it.
      token = fSessionManager
              .authenticateCLW(
                      userName,
                      new EncryptedPassword(
                              password,
                              new RSAPublicEncryption(fSessionManager
                                      .getPublicKeyBytes())));
    }
    // Locale and time zone are set only after authentication because both calls take the new
    // token.
    fSessionManager.setSessionLocale(token, Locale.getDefault());
    fSessionManager.setSessionTimeZone(token, TimeZone.getDefault());
    return new SessionHandle(token,this,postOffice);
  }


  /**
   * Must follow a successful login, which sets both fSessionManager and token.
   */
  public void logoff() throws Exception {
  		fSessionManager.releaseToken(token);  
  }
}
