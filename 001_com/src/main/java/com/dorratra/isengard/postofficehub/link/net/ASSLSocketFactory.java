/*
 * Builds and caches the SSLContext that secure transport connections use. It reads cipher suites,
 * protocols, trust store and key store settings from indexed properties, and each key gets a "."
 * plus server id suffix when a current server id is set. getSSLContext lazily calls
 * createSSLContext, which builds a FIPS configuration, loads the trust and key stores from files
 * resolved against an optional store directory, turns them into managers, creates and initialises
 * the context, then narrows the configured cipher suites to those the context supports. When the
 * FIPS settings are complete, the factories and the SecureRandom come from the configured
 * algorithms and providers; otherwise platform defaults are used. Static helpers turn on
 * HTTPS-style hostname checking for a socket or its parameters.
 */
package com.dorratra.isengard.postofficehub.link.net;

import com.dorratra.isengard.KIsengardConstants;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.IndexedProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Subclasses inherit the property and feedback access from ASocketFactory; this layer adds only
 * the SSL context, cipher and protocol state, all filled in by the first successful getSSLContext
 * call.
 */
public abstract class ASSLSocketFactory extends ASocketFactory implements ISSLSocketFactory {

    /** SSL related instance vars... */
    private SSLContext    fContext;
    /**
     * Boxed so that null can mean "not read yet"; shouldValidateHostname fills it once and then
     * reuses it.
     */
    private Boolean       fValidateHostname;
    /**
     * When non-null, it is appended as "." plus the id to every transport and FIPS key. For
     * example, "transport.tcp.truststore" with id "s1" becomes "transport.tcp.truststore.s1", with
     * no fallback to the unsuffixed key.
     */
    private String        fServerId;
    /**
     * Null until createSSLContext runs, then the configured suites that the built context
     * supports.
     */
    private String[]      fCipherSuites;
    /**
     * Null until createSSLContext runs; stored as configured, without being checked against what
     * the context supports.
     */
    private String[]      fProtocols;

    /**
     * This is the name of a property, not a path. Its first indexed value (index 0) is the
     * directory that relative store paths are tried against.
     */
    private final static String fSSLStorePath = "introscope.ssl.storepath";

    /**
     * getPort always returns this value, whatever the properties say.
     */
    private final int kDefaultSSLPort = 443;

    /** Feedback module */
    private Module        feedbackModule = new Module("SSLSocketFactory");

    /**
     * Used only when no cipher suite property is set. These too are filtered against the context's
     * supported suites, so any the JVM lacks are dropped and logged.
     */
    private final String[] kDefaultCipherSuites ={"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384"
                                                  };

    /**
     * Assigned only at the start of createSSLContext(properties, feedback). createTrustManagers,
     * createKeyManagers and createSSLContext(keyManagers, trustManagers) dereference it, so they
     * must run after that point.
     */
    private FIPSConfiguration fipsConfiguration;

    /**
     * Resolves, once per context build, the algorithm and provider names for SecureRandom,
     * SSLContext and the trust and key manager factories. It reads server-suffixed property keys
     * through the enclosing factory's fServerId.
     */
    private class FIPSConfiguration {
        final String BOUNCY_CASTLE_THIRD_PARTY_API = "bouncycastle";
        final String SECURE_RANDOM_ALGORITHM;
        final String SECURE_RANDOM_ALGORITHM_DEFAULT = "DEFAULT";
        final String SECURE_RANDOM_PROVIDER;
        final String SECURE_RANDOM_BC_PROVIDER_DEFAULT = "BCFIPS";
        final String SSL_CONTEXT_PROTOCOL;
        final String SSL_CONTEXT_PROTOCOL_DEFAULT = "TLSv1.2";
        final String SSL_CONTEXT_PROVIDER;
        final String SSL_CONTEXT_BC_PROVIDER_DEFAULT      = "BCJSSE";
        final String TRUST_MANAGER_FACTORY_ALGORITHM;
        final String TRUST_MANAGER_FACTORY_BC_ALGORITHM_DEFAULT = "PKIX";
        final String TRUST_MANAGER_FACTORY_PROVIDER;
        final String TRUST_MANAGER_FACTORY_BC_PROVIDER_DEFAULT  = "BCJSSE";
        final String KEY_MANAGER_FACTORY_ALGORITHM;
        final String KEY_MANAGER_FACTORY_BC_ALGORITHM_DEFAULT = "PKIX";
        final String KEY_MANAGER_FACTORY_PROVIDER;
        final String KEY_MANAGER_FACTORY_BC_PROVIDER_DEFAULT  = "BCJSSE";

        /**
         * True only when a third-party API was named and all eight algorithm and provider values
         * ended up non-null.
         */
        private boolean isValid = false;

        public FIPSConfiguration(final IndexedProperties properties,
                final IModuleFeedbackChannel feedback) {
            // The API name is lowercased and trimmed, so a value such as " BouncyCastle " still
            // matches "bouncycastle".
            final String thirdPartyAPIOrig = getPropertyHelper(properties, "transport.https.fips.third.party.api");
            final String thirdPartyAPI = (thirdPartyAPIOrig != null)? thirdPartyAPIOrig.toLowerCase().trim() : null;
            boolean isBCEnabled = BOUNCY_CASTLE_THIRD_PARTY_API.equals(thirdPartyAPI);
            // Setting this system property affects the whole JVM, not just this factory, and it
            // happens before any provider lookup below.
            if (isBCEnabled) {
                // Force approved mode
                System.setProperty("org.bouncycastle.fips.approved_only", Boolean.TRUE.toString());
            }
            // The log shows the normalised value and marks it "(default)" when the property was
            // absent.
            outInfoMessage(feedback, "transport.https.fips.third.party.api", thirdPartyAPIOrig, thirdPartyAPI);

            // The FIPS values are resolved only when some API name is given. For a name other than
            // bouncycastle the four providers default to null, so the configuration stays invalid
            // unless every provider property is set explicitly.
            if (thirdPartyAPI != null && !thirdPartyAPI.isEmpty()) {
                // If bouncycastle, defaults will be bc-specific
                final String secureRandomAlgorithm = getPropertyHelper(properties, "transport.https.fips.secure.random.algorithm");
                // The algorithm and protocol fall back to fixed defaults ("DEFAULT", "TLSv1.2"),
                // or to the JSSE default algorithm for the factories, even when the API is not
                // bouncycastle.
                SECURE_RANDOM_ALGORITHM = (secureRandomAlgorithm != null)? secureRandomAlgorithm : SECURE_RANDOM_ALGORITHM_DEFAULT;
                final String secureRandomProvider = getPropertyHelper(properties, "transport.https.fips.secure.random.provider");
                SECURE_RANDOM_PROVIDER = (secureRandomProvider != null)? secureRandomProvider : (isBCEnabled)? SECURE_RANDOM_BC_PROVIDER_DEFAULT : null;
                final String sslContextProtocol = getPropertyHelper(properties, "transport.https.fips.ssl.context.protocol");
                SSL_CONTEXT_PROTOCOL = (sslContextProtocol != null)? sslContextProtocol : SSL_CONTEXT_PROTOCOL_DEFAULT;
                final String sslContextProvider = getPropertyHelper(properties, "transport.https.fips.ssl.context.provider");
                SSL_CONTEXT_PROVIDER = (sslContextProvider != null)? sslContextProvider : (isBCEnabled)? SSL_CONTEXT_BC_PROVIDER_DEFAULT : null;
                final String tmAlgorithm = getPropertyHelper(properties, "transport.https.fips.trust.manager.factory.algorithm");
                TRUST_MANAGER_FACTORY_ALGORITHM = (tmAlgorithm != null)? tmAlgorithm :
                    ((isBCEnabled)? TRUST_MANAGER_FACTORY_BC_ALGORITHM_DEFAULT : TrustManagerFactory.getDefaultAlgorithm());
                final String tmProvider = getPropertyHelper(properties, "transport.https.fips.trust.manager.factory.provider");
                TRUST_MANAGER_FACTORY_PROVIDER = (tmProvider != null)? tmProvider : (isBCEnabled)? TRUST_MANAGER_FACTORY_BC_PROVIDER_DEFAULT : null;
                final String kmAlgorithm = getPropertyHelper(properties, "transport.https.fips.key.manager.factory.algoritm");
                KEY_MANAGER_FACTORY_ALGORITHM = (kmAlgorithm != null)? kmAlgorithm :
                    ((isBCEnabled)? KEY_MANAGER_FACTORY_BC_ALGORITHM_DEFAULT : KeyManagerFactory.getDefaultAlgorithm());
                final String kmProvider = getPropertyHelper(properties, "transport.https.fips.key.manager.factory.provider");
                KEY_MANAGER_FACTORY_PROVIDER = (kmProvider != null)? kmProvider : (isBCEnabled)? KEY_MANAGER_FACTORY_BC_PROVIDER_DEFAULT : null;

                // Example: with API "bouncycastle" and no other properties, every field takes a
                // non-null default and isValid is true. With API "other" and no provider
                // properties, SECURE_RANDOM_PROVIDER is null, so isValid is false.
                isValid = ((SECURE_RANDOM_ALGORITHM != null) && (SECURE_RANDOM_PROVIDER != null) &&
                        (SSL_CONTEXT_PROTOCOL != null) && (SSL_CONTEXT_PROVIDER != null) &&
                        (TRUST_MANAGER_FACTORY_ALGORITHM != null) && (TRUST_MANAGER_FACTORY_PROVIDER != null) &&
                        (KEY_MANAGER_FACTORY_ALGORITHM != null) && (KEY_MANAGER_FACTORY_PROVIDER != null));

                outInfoMessage(feedback, "transport.https.fips.secure.random.algorithm", secureRandomAlgorithm, SECURE_RANDOM_ALGORITHM);
                outInfoMessage(feedback, "transport.https.fips.secure.random.provider", secureRandomProvider, SECURE_RANDOM_PROVIDER);
                outInfoMessage(feedback, "transport.https.fips.ssl.context.protocol", sslContextProtocol, SSL_CONTEXT_PROTOCOL);
                outInfoMessage(feedback, "transport.https.fips.ssl.context.provider", sslContextProvider, SSL_CONTEXT_PROVIDER);
                outInfoMessage(feedback, "transport.https.fips.trust.manager.factory.algorithm", tmAlgorithm, TRUST_MANAGER_FACTORY_ALGORITHM);
                outInfoMessage(feedback, "transport.https.fips.trust.manager.factory.provider", tmProvider, TRUST_MANAGER_FACTORY_PROVIDER);
                outInfoMessage(feedback, "transport.https.fips.key.manager.factory.algoritm", kmAlgorithm, KEY_MANAGER_FACTORY_ALGORITHM);
                outInfoMessage(feedback, "transport.https.fips.key.manager.factory.provider", kmProvider, KEY_MANAGER_FACTORY_PROVIDER);
            }
            else {
                // Every final field must be assigned on each path, so the no-FIPS branch sets them
                // to null explicitly.
                SECURE_RANDOM_ALGORITHM = null;
                SECURE_RANDOM_PROVIDER = null;
                SSL_CONTEXT_PROTOCOL = null;
                SSL_CONTEXT_PROVIDER = null;
                TRUST_MANAGER_FACTORY_ALGORITHM = null;
                TRUST_MANAGER_FACTORY_PROVIDER = null;
                KEY_MANAGER_FACTORY_ALGORITHM = null;
                KEY_MANAGER_FACTORY_PROVIDER = null;
                isValid = false;
            }
        }

        // Note: only called during construction
        private String getPropertyHelper(final IndexedProperties properties, final String propKey) {
            return properties.getProperty(getServerProp(propKey));
        }

        /**
         * Reads the enclosing factory's fServerId, which only the two-argument constructor sets.
         */
        private String getServerProp(String propKey) {
            if (fServerId != null) {
                propKey = propKey + "." + fServerId;
            }
            return propKey;
        }

        /**
         * The logged key includes the server suffix. Example output:
         * "transport.https.fips.ssl.context.protocol.s1=TLSv1.2 (default)" when the user gave no
         * value.
         */
        private void outInfoMessage(final IModuleFeedbackChannel feedback, String prop, final String userValue, final String actual) {
            prop = getServerProp(prop);
            final String isDefault = (userValue == null)? " (default)" : "";
            feedback.info(new StringBuilder( prop ).append( '=' ).append( actual ).append( isDefault ).toString());
        }

        public boolean isValid() {
            return isValid;
        }
    }


    /**
     * Leaves fServerId null, so every property key is used without a suffix.
     */
    public ASSLSocketFactory(IModuleFeedbackChannel feedback) {
        super(feedback);
    }

    public ASSLSocketFactory(IndexedProperties properties, IModuleFeedbackChannel feedback) {
        super(properties, feedback);
        // Read once here; every later key lookup, including the FIPS ones, depends on it.
        fServerId = properties.getProperty("client.current.serverId");
    }

    /**
     * Returns null before the context has been built.
     */
    public String[] getCipherSuites() {
        return fCipherSuites;
    }

    public String[] getProtocols() {
        return fProtocols;
    }

    public int getPort() {
        return kDefaultSSLPort;
    }

    /**
     * The context is built once and then cached. If building throws, fContext stays null, so a
     * later call tries again. Any exception from the build, checked or unchecked, is logged at
     * debug level and wrapped in SSLInitializationException.
     */
    public SSLContext getSSLContext() throws SSLInitializationException {
        if (fContext == null) {
            try {
                IndexedProperties properties = getProperties();
                IModuleFeedbackChannel feedback = getFeedbackChannel();
                fContext = createSSLContext( properties, feedback);
            } catch (Exception e) {
                getFeedbackChannel().debug(feedbackModule, "Failed to create SSLContext", e);
                throw new SSLInitializationException("Failed to create SSLContext", e);
            }
        }
        return fContext;
    }

    /**
     * The key has no server suffix, and an absent property means false. The value is read on the
     * first call only.
     */
    public boolean shouldValidateHostname() {
        if (fValidateHostname == null) {
            String key = "transport.tcp.tls.validateHostname";
            fValidateHostname = getProperties().getBooleanProperty( key, false);
        }
        return fValidateHostname;
    }

    /**
     * A relative path is first tried under the store directory. If that is not configured or the
     * file is not there, the path is used as given, that is relative to the working directory.
     * Example: "trust.jks" with store directory "/opt/ssl" uses /opt/ssl/trust.jks if it exists,
     * else ./trust.jks.
     */
    private File getTrustStoreFile( String trustStorePath ) throws FileNotFoundException {
        ExtendedFile trustStorePathFile = null;
        File trustStore = null;

        if( !ExtendedFile.isAbsolutePath( trustStorePath ) ) {
            String sslStorePath = getProperties().getIndexedProperty( fSSLStorePath, 0 );

            if( sslStorePath != null ) {
                trustStorePathFile = new ExtendedFile( new File( sslStorePath ), trustStorePath);
            }
        }

        if( trustStorePathFile != null && trustStorePathFile.exists() ) {
            trustStore = new File( trustStorePathFile.getAbsolutePath() );
        }
        else {
            trustStore = new File( trustStorePath );
        }

        // The error message holds the absolute path of the last candidate tried, which helps show
        // where the lookup ended.
        if( ! trustStore.exists() ) {
            throw new FileNotFoundException( "truststore file does not exist: " + trustStore.getAbsolutePath() );
        }

        return trustStore;
    }

    private KeyStore getTrustStore( String trustStorePath, String trustPassword )
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

        File trustStoreFile = getTrustStoreFile( trustStorePath );
        InputStream is = null;

        try {
            // Uses the JVM's default keystore type, so a store file in another format fails in
            // load.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Callers must pass a non-null password; createSSLContext reaches here only when both
            // path and password are non-null.
            char[] password = trustPassword.toCharArray();
            is = new BufferedInputStream(new FileInputStream(trustStoreFile));
            trustStore.load( is, password );
            return trustStore;

        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Creates an array of {@link TrustManager} from a key store
     *
     * @param trustStore
     * @return the array of {@link TrustManager}s
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     */
    protected TrustManager[] createTrustManagers(KeyStore trustStore)
            throws NoSuchAlgorithmException, KeyStoreException {
        // A null trust store makes init use the platform's default trust store;
        // createDefaultTrustManagers relies on this.
        TrustManagerFactory trustFactory = null;
        // When the FIPS settings are valid, a failure to get that factory returns null at once
        // rather than falling back to the default algorithm.
        if (fipsConfiguration.isValid()) {
            try {
                trustFactory = TrustManagerFactory.
                        getInstance(fipsConfiguration.TRUST_MANAGER_FACTORY_ALGORITHM,
                                fipsConfiguration.TRUST_MANAGER_FACTORY_PROVIDER);
            } catch (Exception e) {
                getFeedbackChannel().error(feedbackModule,
                        "Failed to create FIPS TrustManagerFactory: " + e.getMessage());
                getFeedbackChannel().debug(feedbackModule, "Failed to create FIPS TrustManagerFactory", e);
                return null;
            }
        }
        try {
            if (trustFactory == null) {  // no FIPS configuration, so use the default algorithm
                trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            }
            trustFactory.init(trustStore);
        } catch (Exception e) {
            getFeedbackChannel().error(feedbackModule, "Failed to initialize TrustManagerFactory: " + e.getMessage());
            getFeedbackChannel().debug(feedbackModule, "Failed to initialize TrustManagerFactory", e);
            // Failures are logged and reported as null instead of thrown, so each caller decides
            // what null means.
            return null;
        }
        return trustFactory.getTrustManagers();
    }

    /**
     * A null result is passed on to SSLContext.init, which then installs the default trust
     * managers.
     */
    protected TrustManager[] createDefaultTrustManagers() {
        // Create trust managers backed by the platform's default trust store.
        try {
            return createTrustManagers( (KeyStore) null );
        } catch (Exception e) {
            getFeedbackChannel().error(feedbackModule, "Failed to create default TrustManagers: " + e.getMessage());
            getFeedbackChannel().debug(feedbackModule, "Failed to create default TrustManagers", e);
            return null;
        }
    }

    /**
     * Follows the same lookup as getTrustStoreFile: the store directory first for relative paths,
     * then the path as given, otherwise FileNotFoundException.
     */
    private File getKeyStoreFile( String keyStorePath ) throws FileNotFoundException {
        ExtendedFile keyStorePathFile = null;
        File keyStore = null;

        if( !ExtendedFile.isAbsolutePath( keyStorePath ) ) {
            String sslStorePath = getProperties().getIndexedProperty( fSSLStorePath, 0 );

            if( sslStorePath != null ) {
                keyStorePathFile = new ExtendedFile( new File( sslStorePath ), keyStorePath );
            }
        }

        if( keyStorePathFile != null && keyStorePathFile.exists() ) {
            keyStore=new File( keyStorePathFile.getAbsolutePath() );
        } else {
            keyStore = new File( keyStorePath );
        }

        if( ! keyStore.exists() ) {
            throw new FileNotFoundException( "keystore file does not exist: " + keyStore.getAbsolutePath() );
        }
        return keyStore;
    }

    /**
     * The same password is later reused to recover keys in createKeyManagers, so store and key
     * passwords must match.
     */
    private KeyStore getKeyStore( String keyStorePath, String keyPassword )
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        File keyStoreFile = getKeyStoreFile( keyStorePath );
        InputStream is = null;

        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            char[] password = keyPassword.toCharArray();
            is = new BufferedInputStream(new FileInputStream(keyStoreFile));
            keyStore.load( is, password );
            return keyStore;

        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * As with trust managers, a failure returns null. Here createSSLContext does not check for
     * null and hands it straight to SSLContext.init.
     */
    protected KeyManager[] createKeyManagers(KeyStore keyStore, String keyPassword)
            throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
        KeyManagerFactory keyFactory = null;
        // A valid FIPS configuration means its algorithm and provider are used; a failure to get
        // them returns null without trying the default.
        if (fipsConfiguration.isValid()) {
            try {
                keyFactory = KeyManagerFactory.
                        getInstance(fipsConfiguration.KEY_MANAGER_FACTORY_ALGORITHM,
                                fipsConfiguration.KEY_MANAGER_FACTORY_PROVIDER);
            } catch (Exception e) {
                getFeedbackChannel().error(feedbackModule,
                        "Failed to create FIPS KeyManagerFactory: " + e.getMessage());
                getFeedbackChannel().debug(feedbackModule, "Failed to create FIPS KeyManagerFactory", e);
                return null;
            }
        }
        try {
            if (keyFactory == null) {  // no FIPS configuration, so use the default algorithm
                keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            }
            // Throws if the keystore password cannot recover the private keys; that is caught
            // below and reported as null.
            keyFactory.init(keyStore, keyPassword.toCharArray());

        } catch (Exception e) {
            getFeedbackChannel().error(feedbackModule, "Failed to initialize KeyManagerFactory: " + e.getMessage());
            getFeedbackChannel().debug(feedbackModule, "Failed to initialize KeyManagerFactory", e);
            return null;
        }
        return keyFactory.getKeyManagers();
    }

    /**
     * Returns a list of cipher suites to be used, based on configured and
     * supported ciphers, e.g. removes ciphers from configured list that are
     * not supported by the java implementation.
     *
     * @param configuredCiphers
     * @param supportedCiphers
     * @param feedback
     * @return the configured ciphers that are supported
     */
    public String[] removeUnsupportedCiphers(String[] configuredCiphers, String[] supportedCiphers,
                                             IModuleFeedbackChannel feedback) {
        // Keeps the configured order and any duplicates. Example: configured [A, B, A] and
        // supported [A, C] give [A, A], and B is logged as unsupported. An empty configured list
        // gives an empty array.
        ArrayList<String> result = new ArrayList<String>();
        ArrayList<String> supported = new ArrayList<String>(supportedCiphers.length);
        Collections.addAll(supported, supportedCiphers);
        feedback.info("SSL socket factory supported ciphers are: " + supported);
        for (String cipher : configuredCiphers) {
            if (supported.contains(cipher)) {
                result.add(cipher);
            } else {
                feedback.info("SSL socket factory configured cipher " + cipher +
                        " is not supported by JVM");
            }
        }
        feedback.info("Setting SSL socket ciphers to: " + result);
        return result.toArray(new String[result.size()]);
    }

    /**
     * Steps run in a fixed order. The FIPS configuration comes first because the manager and
     * context helpers read it, and the ciphers are filtered last because that needs the built
     * context's supported suites.
     */
    protected SSLContext createSSLContext( IndexedProperties properties,
                                           IModuleFeedbackChannel feedback) throws KeyManagementException, NoSuchAlgorithmException,
            KeyStoreException, CertificateException, IOException, UnrecoverableKeyException {

        // set properties for FIPS-compliance
        this.fipsConfiguration = new FIPSConfiguration(properties, feedback);

        String key = null;

        if (fServerId == null) {
            key = "transport.tcp.ciphersuites";
        } else {
            key = "transport.tcp.ciphersuites." + fServerId;
        }

        // The list is split on comma or space per safeGetSeparatedProperty, and the three built-in
        // suites are passed as the fallback.
        String[] configuredCiphers = properties.safeGetSeparatedProperty(
                key, ", ", kDefaultCipherSuites );

        if (fServerId == null) {
            key = "transport.tcp.protocols";
        }
        else {
            key = "transport.tcp.protocols." + fServerId;
        }

        // The fallback is an empty array, not null.
        fProtocols = properties.safeGetSeparatedProperty(
                key, ", ", new String[0]);

        if (fServerId == null) {
            key = "transport.tcp.truststore";
        }
        else {
            key = "transport.tcp.truststore." + fServerId;
        }
        String trustStorePath = properties.getProperty(key);

        if (fServerId == null) {
            key = "transport.tcp.trustpassword";
        }
        else {
            key = "transport.tcp.trustpassword." + fServerId;
        }
        String trustPassword = properties.getPasswordProperty(key);

        // A path with a missing or empty password stops the build. A password without a path just
        // falls through to the default trust managers.
        if (StringUtils.isEmpty(trustStorePath) == false) {
            if (StringUtils.isEmpty(trustPassword)) {
                throw new IllegalArgumentException(
                        "trust store password property is missing " + key);
            }
        }

        TrustManager[] trustManagers = null;

        // An empty path string is not null, so it still takes this branch and is looked up as a
        // file.
        if (trustStorePath != null && trustPassword != null) {
            KeyStore trustStore = getTrustStore( trustStorePath, trustPassword );
            trustManagers = createTrustManagers( trustStore );
            // Trust manager failures are reported as null and turned into an exception here, so a
            // configured trust store never silently falls back to the defaults.
            if (trustManagers == null) {
                throw new KeyStoreException("Failed to create TrustManagers from trust store " + trustStorePath);
            }
        } else {
            // No truststore configured.  Use default trust manager which
            // relies on the platform's default trust store.
            trustManagers = createDefaultTrustManagers();
            feedback.verbose( "No trust store configured." +
                    "  Using default trust manager" );
        }

        if (fServerId == null) {
            key = "transport.tcp.keystore";
        }
        else {
            key = "transport.tcp.keystore." + fServerId;
        }
        String keyStorePath = properties.getProperty(key);
        if (fServerId == null) {
            key = "transport.tcp.keypassword";
        }
        else {
            key = "transport.tcp.keypassword." + fServerId;
        }
        String keyPassword = properties.getPasswordProperty(key);

        // The same rule applies to key stores: a path needs a non-empty password.
        if (StringUtils.isEmpty(keyStorePath) == false) {
            if (StringUtils.isEmpty(keyPassword)) {
                throw new IllegalArgumentException(
                        "key store password property is missing " + key);
            }
        }

        KeyManager[] keyManagers = null;

        // With no key store configured, keyManagers stays null and the context gets no client key
        // material from here.
        if (keyStorePath != null && keyPassword != null) {
            KeyStore keyStore = getKeyStore( keyStorePath, keyPassword );
            keyManagers = createKeyManagers( keyStore, keyPassword );
        }

        SSLContext context = createSSLContext( keyManagers, trustManagers );

        // Supported suites are taken from the context just built, so the FIPS provider's list is
        // used when one is active.
        String[] supportedCiphers =
                context.getSocketFactory().getSupportedCipherSuites();
        fCipherSuites = removeUnsupportedCiphers( configuredCiphers,
                supportedCiphers,
                feedback );
        return context;
    }

    /**
     * Works on a copy of the socket's parameters and writes them back only when hostname checking
     * could be enabled; false means the socket was left unchanged.
     */
    public static boolean enableHostnameValidation( SSLSocket socket ) {
        SSLParameters params = enableHostnameValidation( socket.getSSLParameters() );
        if( params!=null ) {
            socket.setSSLParameters( params );
            return true;
        }

        return false;
    }

    /**
     * The setter is found by reflection and set to "HTTPS", which makes the JSSE handshake check
     * the server name against the certificate. Null is returned if the method is missing or the
     * call fails. Null params are replaced with fresh SSLParameters, so callers may pass null to
     * get a new instance.
     */
    public static SSLParameters enableHostnameValidation( SSLParameters params ) {
        Method method;
        try {
            method = SSLParameters.class.getMethod( "setEndpointIdentificationAlgorithm", new Class[] { String.class } );
        }
        catch( NoSuchMethodException nsme ) {
            return null;

        }

        if( params==null ) {
            params = new SSLParameters();
        }
        try {
            method.invoke( params, new Object[] { "HTTPS" });
            return params;
        }
        catch( Exception e ) {
            return null;
        }
    }

    /**
     * Returns null, after logging, when FIPS lookup or init fails; otherwise it returns an
     * initialised context.
     */
    protected SSLContext createSSLContext( KeyManager[] keyManagers,
                                           TrustManager[] trustManagers)
            throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext returnContext = null;
        SecureRandom secureRandom = null;
        // Both the context and the SecureRandom come from the configured providers. A failure in
        // either abandons the build rather than falling back.
        if (fipsConfiguration.isValid()) {
            try {
                returnContext = SSLContext.getInstance(fipsConfiguration.SSL_CONTEXT_PROTOCOL,
                                                        fipsConfiguration.SSL_CONTEXT_PROVIDER);
                secureRandom = SecureRandom.getInstance(fipsConfiguration.SECURE_RANDOM_ALGORITHM,
                        fipsConfiguration.SECURE_RANDOM_PROVIDER);
            } catch (Exception e) {
                getFeedbackChannel().error(feedbackModule,
                        "Failed to create FIPS SSLContext: " + e.getMessage());
                getFeedbackChannel().debug(feedbackModule, "Failed to create FIPS SSLContext", e);
                return null;
            }
        }
        // Probes kSSLProtocols in order and stops at the first one available. If none is, protocol
        // keeps the last entry, and the getInstance call below throws NoSuchAlgorithmException.
        if (returnContext == null) {  // no FIPS configuration, so pick the first available protocol
            String protocol = null;
            for (int i = 0; i < KIsengardConstants.kSSLProtocols.length; ++i) {
                protocol = KIsengardConstants.kSSLProtocols[i];
                try {
                    SSLContext.getInstance( protocol );
                }
                catch( NoSuchAlgorithmException nsae ) {
                    continue;
                }
                break;
            }
            // The probe only tests availability, so the chosen protocol is fetched again here.
            returnContext = SSLContext.getInstance(protocol);
            // A null SecureRandom makes SSLContext.init use the platform default source of
            // randomness.
            secureRandom = null;
        }

        try {
            // Null key or trust manager arrays mean the installed defaults are used for that part.
            returnContext.init(keyManagers, trustManagers, secureRandom);

        } catch (Exception e) {
            getFeedbackChannel().error(feedbackModule, "Failed to initialize SSLContext: " + e.getMessage());
            getFeedbackChannel().debug(feedbackModule, "Failed to initialize SSLContext", e);
            return null;
        }

        return returnContext;
    }

}
