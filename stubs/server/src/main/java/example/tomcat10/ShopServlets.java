/*
 * The Jakarta servlets of the example web application "/shop" (Tomcat10App): an HTML page and an asynchronous request
 * completed on another thread. Not part of the product.
 */
package example.tomcat10;

import java.io.IOException;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public final class ShopServlets {

	private ShopServlets() {
	}

	public static class PageServlet extends HttpServlet {
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.setContentType("text/html");
			response.getWriter().println("<html><head><title>Shop</title></head><body><h1>Shop</h1><p>Welcome</p></body></html>");
		}
	}

	public static class AsyncServlet extends HttpServlet {
		protected void doGet(HttpServletRequest request, HttpServletResponse response) {
			final AsyncContext async = request.startAsync();
			async.start(() -> {
				try {
					Thread.sleep(300);
					async.getResponse().setContentType("text/plain");
					async.getResponse().getWriter().print("done");
				} catch (Exception e) {
					e.printStackTrace();
				}
				async.complete();
			});
		}
	}
}
