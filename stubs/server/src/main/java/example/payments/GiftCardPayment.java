/*
 * Example application (host): a gift card payment is a card payment without the fee; it inherits
 * from Payment through CardPayment.
 */
package example.payments;

public class GiftCardPayment extends CardPayment {

	public long pay(int cents) throws InterruptedException {
		Thread.sleep(cents / 100);
		return cents;
	}
}
