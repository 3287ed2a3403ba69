/*
 * Example application (host): the ledger adds up what the payments took.
 */
package example.payments;

public class Ledger {

	private long fTotal;

	public synchronized long record(long cents) {
		fTotal += cents;
		return fTotal;
	}
}
