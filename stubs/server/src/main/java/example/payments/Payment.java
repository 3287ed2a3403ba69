/*
 * Example application (host) of the agent's dynamic instrumentation and inheritance run: a payment
 * takes a millisecond per 100 cents.
 */
package example.payments;

public class Payment {

	public long pay(int cents) throws InterruptedException {
		Thread.sleep(cents / 100);
		return cents;
	}
}
