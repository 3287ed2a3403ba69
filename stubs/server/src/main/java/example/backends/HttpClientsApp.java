/*
 * Stand-in for an application that calls web services (the host of the HTTP backend tracers): it calls a
 * loopback HTTP server through the JDK's HttpURLConnection and Apache HttpClient 4, one call per line of standard
 * input ("<client> <path>", client = urlconnection or httpclient4), until the input ends. The server is the JDK's
 * com.sun.net.httpserver in this JVM, or the one whose base URL is the first argument.
 */
package example.backends;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpClientsApp {

	public static void main(String[] args) throws IOException {
		String base;
		if (args.length > 0) {
			base = args[0];
		} else {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", exchange -> {
				byte[] body = ("ok " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			server.start();
			base = "http://127.0.0.1:" + server.getAddress().getPort();
		}
		System.out.println("server " + base);
		org.apache.http.impl.client.CloseableHttpClient client4 = org.apache.http.impl.client.HttpClients.createDefault();
		BufferedReader calls = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = calls.readLine()) != null;) {
			String[] call = line.trim().split("\\s+");
			if (call.length < 2) {
				continue;
			}
			String url = base + call[1];
			int status;
			switch (call[0]) {
			case "urlconnection":
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				status = connection.getResponseCode();
				try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
					in.readAllBytes();
				}
				break;
			case "httpclient4":
				try (org.apache.http.client.methods.CloseableHttpResponse response =
						client4.execute(new org.apache.http.client.methods.HttpGet(url))) {
					status = response.getStatusLine().getStatusCode();
					org.apache.http.util.EntityUtils.consume(response.getEntity());
				}
				break;
			default:
				System.out.println("unknown client " + call[0]);
				continue;
			}
			System.out.println(call[0] + " " + call[1] + ": " + status);
		}
		client4.close();
		System.exit(0);
	}
}
