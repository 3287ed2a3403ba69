package com.dorratra.introscope.agent.webappsupport.tomcat.constants;

/**
 * Names shared by the Tomcat tracers and name formatters: the placeholders their metric names
 * carry in the directives, the Tomcat members they look for, and the starts of their error
 * messages.
 */
public final class KTomcatMonitoringConstants {

  private KTomcatMonitoringConstants() {
  }

  /**
   * The constructor's method name, as a probe reports it.
   */
  public static final String kInitMethodName = "<init>";

  /**
   * Replaced by the web application's context name, e.g. "Tomcat|Sessions|{contextname}:Count".
   */
  public static final String kContextName = "{contextname}";

  public static final String kStandardSessionClassName = "org.apache.catalina.session.StandardSession";

  /**
   * Replaced by the name of the connector's thread pool.
   */
  public static final String kThreadPoolName = "{threadpoolname}";

  /**
   * Replaced by the JDBC URL of a DBCP connection pool.
   */
  public static final String kDriverURL = "{driverurl}";

  public static final String kErrorFormatMessage = "Failed to format the metric name: ";

  public static final String kErrorMethodInvoke = "Failed to invoke the Tomcat method: ";
}
