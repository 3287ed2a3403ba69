/*
 * Stand-in for the application that the Java agent instruments (the host): an order of a few items
 * takes 10 ms per item, to pack them; an order of no items fails.
 */
package example.shop;

public class Shop {

	public long checkout(int items) throws InterruptedException {
		if (items < 1) {
			throw new IllegalArgumentException("An order of " + items + " items");
		}
		long total = 0;
		for (int i = 0; i < items; i++) {
			total += price(i);
		}
		pack(items);
		return total;
	}

	void pack(int items) throws InterruptedException {
		Thread.sleep(10L * items);
	}

	long price(int item) {
		return 100 + item;
	}
}
