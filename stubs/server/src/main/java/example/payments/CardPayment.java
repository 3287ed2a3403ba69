/*
 * Example application (host): a card payment adds a fee of 2 cents to a payment.
 */
package example.payments;

public class CardPayment extends Payment {

	public long pay(int cents) throws InterruptedException {
		return super.pay(cents) + 2;
	}
}
