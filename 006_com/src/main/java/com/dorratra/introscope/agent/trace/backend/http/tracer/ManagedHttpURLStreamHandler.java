/*
 * Makes the proxy-taking openConnection return the traced ManagedHttpURLConnection, while the
 * one-argument openConnection defers to the JDK handler; the constructor resets the inherited
 * proxy settings.
 */
package com.dorratra.introscope.agent.trace.backend.http.tracer;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import sun.net.www.protocol.http.Handler;

public class ManagedHttpURLStreamHandler extends Handler {

  public ManagedHttpURLStreamHandler(URLStreamHandler handler) {
  	proxy = null;
  	proxyPort = -1;
  }
  
 @Override
 protected URLConnection openConnection (URL u) throws IOException {
 	return super.openConnection(u);
 }

 protected URLConnection openConnection (URL u, Proxy p) throws IOException {
 	return new ManagedHttpURLConnection(u, p);
 }
}
