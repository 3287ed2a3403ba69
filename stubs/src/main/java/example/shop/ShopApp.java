/*
 * Stand-in for the application that the Java agent instruments (the host): it checks out an order
 * every 200 ms, the given number of times (without an argument, until it is stopped); with the
 * argument "-" it checks out one order per line of standard input (the line holds the number of
 * items; an order that fails is told) until the input ends, and its Shop class loads with the first
 * order. The agent's core/config/example.pbd traces Shop's methods.
 */
package example.shop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShopApp {

	public static void main(String[] args) throws InterruptedException, IOException {
		if (args.length > 0 && args[0].equals("-")) {
			BufferedReader orders = new BufferedReader(new InputStreamReader(System.in));
			Shop shop = null;
			int n = 0;
			for (String line; (line = orders.readLine()) != null;) {
				if (!line.trim().isEmpty()) {
					if (shop == null) {
						shop = new Shop();
					}
					try {
						System.out.println("order " + (++n) + ": " + shop.checkout(Integer.parseInt(line.trim())));
					} catch (IllegalArgumentException e) {
						System.out.println("order " + n + " failed: " + e.getMessage());
					}
				}
			}
			return;
		}
		Shop shop = new Shop();
		long rounds = args.length > 0 ? Long.parseLong(args[0]) : Long.MAX_VALUE;
		for (long i = 0; i < rounds; i++) {
			long total = shop.checkout((int) (i % 5) + 1);
			System.out.println("order " + (i + 1) + ": " + total);
			Thread.sleep(200);
		}
	}
}
