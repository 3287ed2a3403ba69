/*
 * Example host application of the servlet extensions: an embedded Tomcat 7 (Servlet 3.0)
 * with the web application "/shop" and its servlets. It prints "listening on <port>" once started
 * and stops at the end of its standard input. Not part of the product.
 */
package example.tomcat;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.dbcp.dbcp.BasicDataSource;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;

public class TomcatApp {

	public static void main(String[] args) throws Exception {
		File base = Files.createTempDirectory("tomcat").toFile();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(base.getPath());
		tomcat.setPort(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		tomcat.getConnector().setAttribute("address", "127.0.0.1");

		// the menu database behind a DBCP connection pool, as the shop reads it
		BasicDataSource menu = new BasicDataSource();
		menu.setDriverClassName("org.h2.Driver");
		menu.setUrl("jdbc:h2:mem:menu;DB_CLOSE_DELAY=-1");
		try (Connection connection = menu.getConnection(); Statement statement = connection.createStatement()) {
			statement.execute("create table menu (menudboid int primary key, menuname varchar(40))");
			statement.execute("insert into menu values (1, 'Start'), (2, 'Orders')");
		}

		Context shop = tomcat.addContext("/shop", base.getPath());
		Tomcat.addServlet(shop, "page", new ShopServlets.PageServlet());
		shop.addServletMapping("/page", "page");
		Tomcat.addServlet(shop, "menu", new ShopServlets.MenuServlet(menu));
		shop.addServletMapping("/menu", "menu");
		Tomcat.addServlet(shop, "call", new ShopServlets.CallServlet());
		shop.addServletMapping("/call", "call");
		Tomcat.addServlet(shop, "echo", new ShopServlets.EchoServlet());
		shop.addServletMapping("/echo", "echo");
		Tomcat.addServlet(shop, "async", new ShopServlets.AsyncServlet()).setAsyncSupported(true);
		shop.addServletMapping("/async", "async");
		tomcat.start();
		System.out.println("listening on " + tomcat.getConnector().getLocalPort());

		while (System.in.read() >= 0) {
			// runs until its input ends
		}
		tomcat.stop();
		System.exit(0);
	}
}
