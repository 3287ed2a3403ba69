/*
 * Example host application of the Spring WebFlux / Reactor Netty extension: a Reactor Netty HTTP server
 * (the server WebFlux runs on) with the shop's pages under "/shop": a page answered at once, and one answered after
 * a pause on another thread. It prints "listening on <port>" once started and stops at the end of its standard
 * input. Not part of the product.
 */
package example.webflux;

import java.time.Duration;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

public class ReactorNettyApp {

	public static void main(String[] args) throws Exception {
		DisposableServer server = HttpServer.create().host("127.0.0.1").port(args.length > 0 ? Integer.parseInt(args[0]) : 0)
				.route(shop -> shop
						.get("/shop/page", (request, response) -> response.header("Content-Type", "text/html")
								.sendString(Mono.just("<html><body><h1>Shop</h1></body></html>")))
						.get("/shop/async", (request, response) -> response.header("Content-Type", "text/plain")
								.sendString(Mono.just("done").delayElement(Duration.ofMillis(300)))))
				.bindNow();
		System.out.println("listening on " + server.port());

		while (System.in.read() >= 0) {
			// runs until its input ends
		}
		server.disposeNow();
		System.exit(0);
	}
}
