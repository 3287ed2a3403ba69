/*
 * Carries one calculator's name, removal flag, last-modified time and lines across an externalized
 * stream. Senders build it with createAddedEvent or createRemovedEvent. Receivers rebuild it
 * through the ObjectInput constructor, which must read the fields in exactly the order
 * writeExternal writes them.
 */
package com.dorratra.introscope.spec.server.beans.javascriptcalculator;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps informations about a single JavaScript Calculator in one object.
 */
public class JavaScriptCalculatorEvent implements IConstructorExternalizable {

	/**
	 * True only for events built by createRemovedEvent, which also sets fLastModified to 0 and
	 * leaves fLines empty.
	 */
	private final boolean fIsRemoved;

	private final String fName;
	private final long fLastModified;
	private final List fLines;

	/**
	 * Reads the name, the removed flag, the time and then the list, mirroring writeExternal; the
	 * list is copied into a new ArrayList.
	 */
	public JavaScriptCalculatorEvent(ObjectInput in) throws IOException, ClassNotFoundException {
		fName = in.readUTF();
		fIsRemoved = in.readBoolean();
		fLastModified = in.readLong();
		fLines = new ArrayList((List) in.readObject());
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show through getLines.
	 */
	private JavaScriptCalculatorEvent(String name, long lastModified, List lines) {
		fName = name;
		fIsRemoved = false;
		fLastModified = lastModified;
		fLines = lines;
	}

	private JavaScriptCalculatorEvent(String name) {
		fName = name;
		fIsRemoved = true;
		fLastModified = 0;
		fLines = new ArrayList();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(fName);
		out.writeBoolean(fIsRemoved);
		out.writeLong(fLastModified);
		out.writeObject(fLines);
	}

	public String getName() {
		return fName;
	}

	public boolean isRemoved() {
		return fIsRemoved;
	}

	public List getLines() {
		return fLines;
	}

	public long getLastModified() {
		return fLastModified;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getName());
		sb.append(", Name=");
		sb.append(fName);
		sb.append(", Last Modified=");
		sb.append(fLastModified);
		return sb.toString();
	}

	public static JavaScriptCalculatorEvent createAddedEvent(String name, long lastModified, List lines) {
		return new JavaScriptCalculatorEvent(name, lastModified, lines);
	}

	public static JavaScriptCalculatorEvent createRemovedEvent(String name) {
		return new JavaScriptCalculatorEvent(name);
	}
}
