/*
 * Stand-in for the application that the Java agent instruments (the host): it checks out an order
 * every 200 ms, the given number of times (without an argument, until it is stopped). The agent's
 * core/config/example.pbd traces Shop's methods.
 */
package example.shop;

public class ShopApp {

	public static void main(String[] args) throws InterruptedException {
		long rounds = args.length > 0 ? Long.parseLong(args[0]) : Long.MAX_VALUE;
		Shop shop = new Shop();
		for (long i = 0; i < rounds; i++) {
			long total = shop.checkout((int) (i % 5) + 1);
			System.out.println("order " + (i + 1) + ": " + total);
			Thread.sleep(200);
		}
	}
}
