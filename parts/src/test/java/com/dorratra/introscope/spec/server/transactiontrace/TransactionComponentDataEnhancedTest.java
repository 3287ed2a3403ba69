/*
 * Writes a three-node component tree with writeInternal and reads it into an empty object with
 * readInternal. It checks that the two trees are equal, that the first child keeps its resource,
 * and that children come back as the enhanced type.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class TransactionComponentDataEnhancedTest
{
	@Test
	public void readInternalReadsTheTreeThatWriteInternalWrote() throws Exception
	{
		// Start and duration differ in every node, so a field read into the wrong node or slot
		// changes the tree.
		TransactionComponentDataEnhanced query = TransactionComponentDataEnhanced.createMicroSecTransactionComponentData("Backends|Orders DB", 1500, 2000, new TransactionComponentDataEnhanced[0]);
		TransactionComponentDataEnhanced render = TransactionComponentDataEnhanced.createMicroSecTransactionComponentData("JSP|orders", 4000, 500, new TransactionComponentDataEnhanced[0]);
		TransactionComponentDataEnhanced root = TransactionComponentDataEnhanced.createMicroSecTransactionComponentData("Servlets|Orders", 1000, 5000, new TransactionComponentDataEnhanced[] { query, render });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		root.writeInternal(new DataOutputStream(bytes));

		// readInternal fills an instance from the no-argument constructor rather than returning a
		// new one.
		TransactionComponentDataEnhanced read = new TransactionComponentDataEnhanced();
		read.readInternal(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(root, read);
		assertEquals("Backends|Orders DB", read.getCalledComponent(0).getResource());
		// Checks the child's runtime type, which the equality above may not cover.
		assertTrue(read.getCalledComponent(1) instanceof TransactionComponentDataEnhanced);
	}
}
