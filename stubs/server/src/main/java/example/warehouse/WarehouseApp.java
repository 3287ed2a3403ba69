/*
 * Stand-in for an application with a backend (the host of the intelligent instrumentation's run): a desk
 * takes an order every 100 ms and asks its warehouse for it over a socket (a line written, a line read back).
 */
package example.warehouse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class WarehouseApp {

	public static void main(String[] args) throws IOException, InterruptedException {
		ServerSocket warehouse = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread stock = new Thread(() -> {
			try (Socket socket = warehouse.accept(); Link link = new Link(socket)) {
				for (String order = link.receive(); order != null; order = link.receive()) {
					link.send("reserved " + order);
				}
			} catch (IOException e) {
				// the desk went away
			}
		}, "warehouse");
		stock.setDaemon(true);
		stock.start();
		Desk desk = new Desk(new Link(new Socket(InetAddress.getLoopbackAddress(), warehouse.getLocalPort())));
		for (int i = 1;; i++) {
			System.out.println("order " + i + ": " + desk.order(i % 5 + 1));
			Thread.sleep(100);
		}
	}
}

/**
 * Takes the orders.
 */
class Desk {

	private final Link fWarehouse;

	Desk(Link warehouse) {
		fWarehouse = warehouse;
	}

	public String order(int items) throws IOException {
		return fWarehouse.call(items + " items");
	}
}

/**
 * One line out, one line back.
 */
class Link implements AutoCloseable {

	private final Socket fSocket;
	private final PrintWriter fOut;
	private final BufferedReader fIn;

	Link(Socket socket) throws IOException {
		fSocket = socket;
		fOut = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
		fIn = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
	}

	public String call(String request) throws IOException {
		send(request);
		return receive();
	}

	public void send(String line) {
		fOut.println(line);
	}

	public String receive() throws IOException {
		return fIn.readLine();
	}

	public void close() throws IOException {
		fSocket.close();
	}
}
