/*
 * Example host application of the Play extension: a Play 2.8 application (Java API, compile-time dependency
 * injection) on its Akka HTTP server, started the way Play starts an application in production (ProdServerStart,
 * with the application's root folder "shop" as argument), with the shop's pages under "/shop": a page answered at
 * once, one answered after a pause on another thread, and one that fetches the first page through Play WS (the
 * application's WSClient) and answers with its status. It prints "listening on <port>" once started and stops
 * at the end of its standard input. Not part of the product.
 */
package example.play;

import play.Application;
import play.ApplicationLoader;
import play.BuiltInComponentsFromContext;
import play.core.server.ProdServerStart;
import play.core.server.RealServerProcess;
import play.core.server.Server;
import play.libs.ws.WSClient;
import play.libs.ws.ahc.AhcWSComponents;
import play.mvc.EssentialFilter;
import play.mvc.Results;
import play.routing.Router;
import play.routing.RoutingDsl;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class PlayApp {

	public static void main(String[] args) throws Exception {
		File root = new File(Files.createTempDirectory("play").toFile(), "shop");
		root.mkdir();
		System.setProperty("config.resource", "example/play/application.conf");
		System.setProperty("play.server.http.port", args.length > 0 ? args[0] : "0");
		Server server = (Server) ProdServerStart.start(new RealServerProcess(
				scala.jdk.javaapi.CollectionConverters.asScala(Collections.singletonList(root.getPath())).toList()));
		System.out.println("listening on " + server.httpPort().get());

		while (System.in.read() >= 0) {
			// runs until its input ends
		}
		server.stop();
		System.exit(0);
	}

	/** The application loader that play.application.loader names (application.conf). */
	public static class ShopLoader implements ApplicationLoader {

		public Application load(Context context) {
			return new ShopComponents(context).application();
		}
	}

	private static class ShopComponents extends BuiltInComponentsFromContext implements AhcWSComponents {

		ShopComponents(ApplicationLoader.Context context) {
			super(context);
		}

		public Router router() {
			WSClient ws = wsClient();
			return RoutingDsl.fromComponents(this)
					.GET("/shop/page").routingTo(request -> Results.ok("<html><body><h1>Shop</h1></body></html>").as("text/html"))
					.GET("/shop/async").routingAsync(request -> CompletableFuture.supplyAsync(() -> {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
						return Results.ok("done");
					}))
					.GET("/shop/remote").routingAsync(request -> ws.url("http://" + request.host() + "/shop/page").get()
							.thenApply(response -> Results.ok("page " + response.getStatus())))
					.build();
		}

		public List<EssentialFilter> httpFilters() {
			return Collections.emptyList();
		}
	}
}
