/*
 * Example host application of the Undertow extension: an Undertow server with the shop's pages under
 * "/shop": a page answered on the I/O thread, and one dispatched to a worker thread and answered after a pause. It
 * prints "listening on <port>" once started and stops at the end of its standard input. Not part of the product.
 */
package example.undertow;

import io.undertow.Undertow;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.PathHandler;
import io.undertow.util.Headers;

import java.net.InetSocketAddress;

public class UndertowApp {

	public static void main(String[] args) throws Exception {
		PathHandler shop = new PathHandler()
				.addExactPath("/shop/page", exchange -> answer(exchange, "text/html", "<html><body><h1>Shop</h1></body></html>"))
				.addExactPath("/shop/async", exchange -> exchange.dispatch(() -> {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					answer(exchange, "text/plain", "done");
				}));
		Undertow server = Undertow.builder().addHttpListener(args.length > 0 ? Integer.parseInt(args[0]) : 0, "127.0.0.1")
				.setHandler(shop).build();
		server.start();
		InetSocketAddress address = (InetSocketAddress) server.getListenerInfo().get(0).getAddress();
		System.out.println("listening on " + address.getPort());

		while (System.in.read() >= 0) {
			// runs until its input ends
		}
		server.stop();
		System.exit(0);
	}

	private static void answer(HttpServerExchange exchange, String contentType, String body) {
		exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, contentType);
		exchange.getResponseSender().send(body);
	}
}
