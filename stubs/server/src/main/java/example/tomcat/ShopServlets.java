/*
 * The servlets of the example web application "/shop" (TomcatApp): an HTML page, the menu read from
 * the database through the connection pool (by the menu servlet's component), a call to another servlet of the shop over an
 * HttpURLConnection, the echo of the correlation header that call carries, and an asynchronous
 * request completed on another thread. The call goes through the HttpURLConnection of an HTTP client library
 * (OkHttp's). Not part of the product.
 */
package example.tomcat;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.AsyncContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public final class ShopServlets {

	private ShopServlets() {
	}

	public static class PageServlet extends HttpServlet {
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
			out.println("<html><head><title>Shop</title></head><body><h1>Shop</h1><p>Welcome</p></body></html>");
		}
	}

	public static class MenuServlet extends HttpServlet {
		private final Menu fMenu;

		public MenuServlet(DataSource menu) {
			fMenu = new Menu(menu);
		}

		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
			response.setContentType("text/plain");
			try {
				fMenu.list(response.getWriter());
			} catch (SQLException e) {
				throw new ServletException(e);
			}
		}
	}

	/**
	 * The menu servlet's component (an object of its own, which the application map traces between the servlet and
	 * its query): the menu's rows, read from the database.
	 */
	public static class Menu {
		private final DataSource fDataSource;

		public Menu(DataSource dataSource) {
			fDataSource = dataSource;
		}

		public void list(PrintWriter out) throws SQLException {
			try (Connection connection = fDataSource.getConnection(); Statement statement = connection.createStatement();
					ResultSet rows = statement.executeQuery("select menudboid, menuname from menu order by menudboid")) {
				while (rows.next()) {
					out.println(rows.getInt(1) + " = " + rows.getString(2));
				}
			}
		}
	}

	public static class CallServlet extends HttpServlet {
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			URL echo = new URL("http://127.0.0.1:" + request.getLocalPort() + request.getContextPath() + "/echo");
			HttpURLConnection connection;
			try {
				// OkHttp's URL factory (okhttp-urlconnection 3.12, on the application's class path)
				Object factory = Class.forName("okhttp3.OkUrlFactory").getConstructor(Class.forName("okhttp3.OkHttpClient"))
						.newInstance(Class.forName("okhttp3.OkHttpClient").getConstructor().newInstance());
				connection = (HttpURLConnection) factory.getClass().getMethod("open", URL.class).invoke(factory, echo);
			} catch (ReflectiveOperationException e) {
				throw new IOException(e);
			}
			String answer;
			try (InputStream in = connection.getInputStream()) {
				answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			response.setContentType("text/plain");
			response.getWriter().print("echo: " + answer);
		}
	}

	public static class EchoServlet extends HttpServlet {
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.setContentType("text/plain");
			response.getWriter().print("CorID=" + request.getHeader("CorID"));
		}
	}

	public static class AsyncServlet extends HttpServlet {
		protected void doGet(HttpServletRequest request, HttpServletResponse response) {
			final AsyncContext async = request.startAsync();
			async.start(new Runnable() {
				public void run() {
					try {
						Thread.sleep(300);
						async.getResponse().setContentType("text/plain");
						async.getResponse().getWriter().print("done");
					} catch (Exception e) {
						e.printStackTrace();
					}
					async.complete();
				}
			});
		}
	}
}
