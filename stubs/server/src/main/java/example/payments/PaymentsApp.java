/*
 * Example application (host) of the agent's dynamic instrumentation and inheritance run: every
 * 100 ms it takes a card payment and a gift card payment and records both in the ledger, the given
 * number of rounds (without an argument, until it is stopped).
 */
package example.payments;

public class PaymentsApp {

	public static void main(String[] args) throws InterruptedException {
		Payment[] payments = { new CardPayment(), new GiftCardPayment() };
		Ledger ledger = new Ledger();
		long rounds = args.length > 0 ? Long.parseLong(args[0]) : Long.MAX_VALUE;
		for (long i = 0; i < rounds; i++) {
			for (Payment payment : payments) {
				ledger.record(payment.pay(500));
			}
			if (i % 50 == 0) {
				System.out.println("round " + i + ": " + ledger.record(0));
			}
			Thread.sleep(100);
		}
	}
}
