/*
 * Stand-in for an application's order desk that logs through slf4j (the host of the log correlation tracers).
 */
package example.logs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderDesk {

	private static final Logger sLog = LoggerFactory.getLogger(OrderDesk.class);

	private int fPlaced;

	/**
	 * Places one order and logs it.
	 */
	public void place(String order) {
		fPlaced++;
		sLog.info("order {} placed ({} so far)", order, fPlaced);
	}
}
