package com.dorratra.introscope.soa.ttracefilters.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.spec.server.transactiontrace.ParameterValueTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The SOA trace filter's rules: a transaction passes where any of its components has the field with a matching value,
 * in or out of case; the filter reaches the agent serialized with its settings.
 */
public class SoaTransactionTraceFilterTest {

	private static SoaTransactionTraceFilter filter(int operation, String value, String caseSensitivity) {
		Map<String, Object> settings = new HashMap<String, Object>();
		settings.put("fieldname", "servicename");
		settings.put("operation", operation);
		settings.put("value", value);
		if (caseSensitivity != null) {
			settings.put("casesensitivity", caseSensitivity);
		}
		return new SoaTransactionTraceFilter(settings);
	}

	/**
	 * A servlet that calls a component that calls the "OrderService" one.
	 */
	private static TransactionComponentData transaction() {
		TransactionComponentData root = new TransactionComponentData("Servlets|Shop", 0, 10);
		TransactionComponentData call = new TransactionComponentData("Backends|Calls", 1, 8);
		call.addSubNode(new TransactionComponentData("Services|Order", 2, 5, Collections.singletonMap("servicename", "OrderService")));
		root.addSubNode(call);
		return root;
	}

	@Test
	public void aComponentAnywhereInTheTransactionMatchesInOrOutOfCase() {
		assertTrue(filter(ParameterValueTransactionTraceFilter.kStartsWithMatchType, "Order", null).ITransactionTraceFilter_passesFilter(transaction()));
		assertFalse(filter(ParameterValueTransactionTraceFilter.kEqualsMatchType, "orderservice", "true").ITransactionTraceFilter_passesFilter(transaction()));
		assertTrue(filter(ParameterValueTransactionTraceFilter.kEqualsMatchType, "orderservice", "false").ITransactionTraceFilter_passesFilter(transaction()));
		// as the console's panel gives the case: the index of its choice, 1 "don't ignore case", 0 "ignore case"
		assertFalse(filter(ParameterValueTransactionTraceFilter.kEqualsMatchType, "orderservice", "1").ITransactionTraceFilter_passesFilter(transaction()));
		assertTrue(filter(ParameterValueTransactionTraceFilter.kEqualsMatchType, "orderservice", "0").ITransactionTraceFilter_passesFilter(transaction()));
		assertTrue(filter(ParameterValueTransactionTraceFilter.kExistsMatchType, "", null).ITransactionTraceFilter_passesFilter(transaction()));
		assertFalse(filter(ParameterValueTransactionTraceFilter.kContainsMatchType, "Payment", null).ITransactionTraceFilter_passesFilter(transaction()));
	}

	@Test
	public void theDoesNotOperationsPassWhereNoComponentMatchesAndNumbersCompare() {
		// 5 does not equal, 6 does not contain, 7 does not exist: one matching component anywhere keeps the transaction out
		assertFalse(filter(5, "OrderService", null).ITransactionTraceFilter_passesFilter(transaction()));
		assertTrue(filter(5, "orderservice", "1").ITransactionTraceFilter_passesFilter(transaction()));
		assertFalse(filter(6, "service", "0").ITransactionTraceFilter_passesFilter(transaction()));
		assertFalse(filter(7, "", null).ITransactionTraceFilter_passesFilter(transaction()));
		assertTrue(filter(7, "", null).ITransactionTraceFilter_passesFilter(new TransactionComponentData("Servlets|Shop", 0, 10)));
		// 8 greater than, 9 less than, on the field's number; a field that is no number matches neither
		TransactionComponentData slow = new TransactionComponentData("Services|Order", 0, 5, Collections.singletonMap("servicename", "120"));
		assertTrue(filter(8, "100", null).ITransactionTraceFilter_passesFilter(slow));
		assertFalse(filter(9, "100", null).ITransactionTraceFilter_passesFilter(slow));
		assertFalse(filter(8, "100", null).ITransactionTraceFilter_passesFilter(transaction()));
	}

	@Test
	public void aDoesNotOperationLeavesTheDecisionToTheFinishedTransaction() {
		// the head component has the field that "does not equal" negates: only the whole transaction decides
		Map<String, String> head = Collections.singletonMap("servicename", "OrderService");
		assertNull(filter(5, "OrderService", null).shouldCollectHead(head));
		assertEquals(Boolean.TRUE, filter(ParameterValueTransactionTraceFilter.kEqualsMatchType, "OrderService", null).shouldCollectHead(head));
	}

	@Test
	public void theSettingsTravelWithTheFilter() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// as the console's saved filters give the operation: as text
			Map<String, Object> settings = new HashMap<String, Object>();
			settings.put("fieldname", "servicename");
			settings.put("operation", "3");
			settings.put("value", "SERVICE");
			settings.put("casesensitivity", "false");
			out.writeObject(new SoaTransactionTraceFilter(settings));
		}
		SoaTransactionTraceFilter read;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read = (SoaTransactionTraceFilter) in.readObject();
		}
		assertEquals(ParameterValueTransactionTraceFilter.kContainsMatchType, read.getOperationType());
		assertFalse(read.getCaseSensitive());
		assertTrue(read.ITransactionTraceFilter_passesFilter(transaction()));
	}
}
