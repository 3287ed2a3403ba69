package com.dorratra.introscope.spec.server.beans.jdbc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Provides meta information about a database table view: its name and description.
 * 
 */
public class TableViewInfo implements Externalizable {

	private static final long serialVersionUID = 5273301223893269744L;
	private String fViewName;
	private String fViewDescription;

	public TableViewInfo() {
	}

	/**
	 * Constructor.
	 * @param viewName The view name
	 * @param viewDescription The view description
	 */
	public TableViewInfo(final String viewName, final String viewDescription) {
		this.fViewName = viewName;
		this.fViewDescription = viewDescription;
	}

	/**
	 * Returns the description of this view.
	 * 
	 * @return a view description
	 */
	public String getViewDescription() {
		return this.fViewDescription;
	}

	/**
	 * Returns the name of this view.
	 * 
	 * @return a view name
	 */
	public String getViewName() {
		return this.fViewName;
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Both name and description must be non-null, because writeUTF cannot encode null.
		out.writeUTF(this.fViewName);
		out.writeUTF(this.fViewDescription);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads in the same order writeExternal writes.
		this.fViewName = in.readUTF();
		this.fViewDescription = in.readUTF();
	}
}
