/*
 * Example host application of the Jakarta servlet extensions: an embedded Tomcat 10 (Jakarta Servlet 5)
 * with the web application "/shop" and its servlets. Tomcat's own API is called by reflection (the example module
 * compiles against Tomcat 7's); it prints "listening on <port>" once started and stops at the end of its standard
 * input. Not part of the product.
 */
package example.tomcat10;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

public class Tomcat10App {

	public static void main(String[] args) throws Exception {
		File base = Files.createTempDirectory("tomcat10").toFile();
		Class<?> tomcatClass = Class.forName("org.apache.catalina.startup.Tomcat");
		Object tomcat = tomcatClass.getConstructor().newInstance();
		tomcatClass.getMethod("setBaseDir", String.class).invoke(tomcat, base.getPath());
		tomcatClass.getMethod("setPort", int.class).invoke(tomcat, args.length > 0 ? Integer.parseInt(args[0]) : 0);
		Object connector = tomcatClass.getMethod("getConnector").invoke(tomcat);
		connector.getClass().getMethod("setProperty", String.class, String.class).invoke(connector, "address", "127.0.0.1");

		Object shop = tomcatClass.getMethod("addContext", String.class, String.class).invoke(tomcat, "/shop", base.getPath());
		Class<?> contextClass = Class.forName("org.apache.catalina.Context");
		Method addServlet = tomcatClass.getMethod("addServlet", contextClass, String.class, String.class);
		Method addMapping = contextClass.getMethod("addServletMappingDecoded", String.class, String.class);
		for (String servlet : new String[] { "Page", "Async" }) {
			Object wrapper = addServlet.invoke(null, shop, servlet, ShopServlets.class.getName() + "$" + servlet + "Servlet");
			wrapper.getClass().getMethod("setAsyncSupported", boolean.class).invoke(wrapper, true);
			addMapping.invoke(shop, "/" + servlet.toLowerCase(), servlet);
		}
		tomcatClass.getMethod("start").invoke(tomcat);
		System.out.println("listening on " + connector.getClass().getMethod("getLocalPort").invoke(connector));

		while (System.in.read() >= 0) {
			// runs until its input ends
		}
		tomcatClass.getMethod("stop").invoke(tomcat);
		System.exit(0);
	}
}
