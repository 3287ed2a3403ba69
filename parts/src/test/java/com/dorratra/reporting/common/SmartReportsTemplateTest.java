/*
 * Exercises SmartReportsTemplate and its elements. It covers how an element inherits the report
 * element's time range until it opts out, the checks on duration and date range, the report
 * element pinned at index 0 during moves, and two ways of storing a template: writeTo/readFrom and
 * plain Java serialization. The report element exists from construction, so appended elements
 * start at index 1 and share it as their defaults.
 */
package com.dorratra.reporting.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorratra.reporting.common.elements.AElement;
import com.dorratra.reporting.common.elements.GraphElement;
import com.dorratra.reporting.common.elements.TableElement;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

/**
 * The report template model that the template editor and report generation rest on.
 */
public class SmartReportsTemplateTest
{
	@Test
	public void elementsTakeTheReportTimeRangeUntilTheyOverrideIt() throws Exception
	{
		SmartReportsTemplate template = new SmartReportsTemplate("t");
		GraphElement graph = new GraphElement();
		// An index of -1 appends, so the graph lands at index 1, behind the report element.
		template.insertElement(graph, "Graph", -1);
		template.getReportElement().setStartDate(new Date(1000));
		// The graph's effective start time is read through its defaults, so the report's new start
		// date shows up here as the same 1000 ms.
		assertEquals(Long.valueOf(1000), graph.getEffectiveAttribute(AElement.kStartTime).getEffectiveValue());

		// With the template range turned off, the graph keeps its own duration of 5, while the
		// report keeps its default of 30.
		graph.setAttributeNativeValue(AElement.kUseTemplateDefaultDateRange, "false");
		graph.setAttributeDisplayValue(AElement.kDuration, "5");
		assertEquals("5", graph.getString(AElement.kDuration));
		assertEquals("30", template.getReportElement().getString(AElement.kDuration));
		// Editing attributes marks the template dirty. A template freshly read back, in a later
		// test, is not dirty.
		assertTrue(template.isDirty());
	}

	@Test(expected = AttributeValidationException.class)
	public void aDurationMustBeAPositiveNumber() throws Exception
	{
		// A duration of 0 is refused in the display-value setter itself, before anything is
		// stored.
		new TableElement().setAttributeDisplayValue(AElement.kDuration, "0");
	}

	@Test(expected = AttributeValidationException.class)
	public void aCopiedElementChecksItsDurationToo() throws Exception
	{
		// The copy refuses 0 just as the original element does.
		new TableElement().copy().setAttributeDisplayValue(AElement.kDuration, "0");
	}

	@Test(expected = com.dorratra.util.datetime.DateFormatException.class)
	public void aRangeMustStartBeforeItEnds() throws Exception
	{
		ReportDefaultsElement report = new SmartReportsTemplate("t").getReportElement();
		report.setStartDate(new Date(2000));
		report.setEndDate(new Date(1000));
		// A start at 2000 ms with an end at 1000 ms is the rejected case.
		report.validateDateRange();
	}

	@Test
	public void theReportElementStaysFirst()
	{
		SmartReportsTemplate template = new SmartReportsTemplate("t");
		template.insertElement(new GraphElement(), "a", -1);
		template.insertElement(new TableElement(), "b", -1);
		// The second argument acts as an offset. Moving index 1 by -1 would reach index 0, the
		// report element's slot, so the move is refused.
		assertFalse(template.moveElements(new int[] { 1 }, -1));
		// Moving index 1 by +1 puts a at index 2 and shifts b to index 1.
		assertTrue(template.moveElements(new int[] { 1 }, 1));
		assertEquals("b", template.getElement(1).getTitle());
		// Moving index 2 by +1 would reach index 3, past the last element, so this move is
		// refused.
		assertFalse(template.moveElements(new int[] { 2 }, 1));
	}

	@Test
	public void aStoredTemplateReadsBackAndUnknownKindsWaitForTheirProvider() throws Exception
	{
		SmartReportsTemplate template = new SmartReportsTemplate("t");
		template.insertElement(new TableElement(), "Rows", -1);
		// The attribute is set by name, so the stored form has a non-default value to check after
		// reading.
		template.getElement(1).setAttributeDisplayValue("maxRows", "7");
		template.getReportElement().setUseTOC(false);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		template.writeTo(out);
		out.close();
		// a kind this side does not know (as an element class from a plug-in that is not loaded)
		byte[] stored = bytes.toByteArray();
		// ISO-8859-1 maps each byte to one char and back. Because the replacement name has the
		// same length, only those bytes change and the stream's length prefixes still fit.
		byte[] renamed = new String(stored, "ISO-8859-1").replace(TableElement.class.getName(), "com.dorratra.reporting.common.elements.TableElemenX")
				.getBytes("ISO-8859-1");

		// The unchanged bytes are read first. The table comes back as its own class, with its
		// attribute, the TOC flag and a clean state.
		SmartReportsTemplate read = SmartReportsTemplate.readFrom(new ObjectInputStream(new ByteArrayInputStream(stored)));
		assertEquals(TableElement.class, read.getElement(1).getClass());
		assertEquals("7", read.getElement(1).getString("maxRows"));
		assertEquals("false", read.getReportElement().getString(ReportDefaultsElement.kUseTOC));
		assertFalse(read.isDirty());

		// The renamed class cannot be loaded, so the element at index 1 is a placeholder that
		// still carries the title Rows.
		SmartReportsTemplate unknown = SmartReportsTemplate.readFrom(new ObjectInputStream(new ByteArrayInputStream(renamed)));
		AElement placeholder = unknown.getElement(1);
		assertEquals("Rows", placeholder.getTitle());
		// The provider offered is for TableElement, not for the renamed class, so substitution
		// leaves the same placeholder object in place.
		unknown.substitutePlaceholders(Collections.singletonList(new ReportElementProvider(TableElement.class, "")), new SystemOutFeedbackChannel("test"));
		assertSame(placeholder, unknown.getElement(1));
	}

	@Test
	public void aTemplateTravelsAsAnObject() throws Exception
	{
		SmartReportsTemplate template = new SmartReportsTemplate("t");
		template.insertElement(new GraphElement(), "Graph", -1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(template);
		out.close();
		// readObject goes through Java serialization rather than readFrom. The elements that come
		// back must still point at the read template's own report element.
		SmartReportsTemplate read = (SmartReportsTemplate) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(2, read.getElements().size());
		assertEquals("Graph", read.getElement(1).getTitle());
		assertSame(read.getReportElement(), read.getElement(1).getDefaults());
	}
}
