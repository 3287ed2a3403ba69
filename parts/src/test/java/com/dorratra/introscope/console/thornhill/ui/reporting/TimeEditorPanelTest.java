/*
 * Checks that a document listener added to the time editor panel and then removed is not called
 * when the panel's model is replaced. Every insert, remove and change event counts toward one
 * counter.
 */
package com.dorratra.introscope.console.thornhill.ui.reporting;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.junit.Test;

/**
 * The report template editor's date and time field.
 */
public class TimeEditorPanelTest
{
	@Test
	public void aRemovedListenerHearsNoMoreEdits()
	{
		final AtomicInteger edits = new AtomicInteger();
		DocumentListener listener = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { edits.incrementAndGet(); }
			public void removeUpdate(DocumentEvent e) { edits.incrementAndGet(); }
			public void changedUpdate(DocumentEvent e) { edits.incrementAndGet(); }
		};
		TimeEditorPanel panel = new TimeEditorPanel(null);
		panel.setDateTimeSelectorListeners(listener);
		panel.removeDateTimeSelectorListeners(listener);
		panel.setModel(null);
		// Because all three callbacks share the counter, any event heard after removal would make
		// it non-zero.
		assertEquals(0, edits.get());
	}
}
