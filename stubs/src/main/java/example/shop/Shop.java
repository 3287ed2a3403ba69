/*
 * Stand-in for the application that the Java agent instruments (the host): an order of a few items
 * takes 10 ms per item.
 */
package example.shop;

public class Shop {

	public long checkout(int items) throws InterruptedException {
		long total = 0;
		for (int i = 0; i < items; i++) {
			total += price(i);
		}
		Thread.sleep(10L * items);
		return total;
	}

	long price(int item) {
		return 100 + item;
	}
}
