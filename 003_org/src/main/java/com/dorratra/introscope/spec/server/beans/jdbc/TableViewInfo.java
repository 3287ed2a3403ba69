/*
 * Holds a view's name and description as an Externalizable value written as two UTF strings. The
 * no-argument constructor gives an empty instance that readExternal then fills.
 */
package com.dorratra.introscope.spec.server.beans.jdbc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This is similar to the those used in DatabaseMetaData
 * but must be tailored a little for the specification here.
 * 
 */
public class TableViewInfo implements Externalizable{
	
	private static final long serialVersionUID = 5273301223893269744L;
	
	private String fViewName;
	private String fViewDescription;

	public TableViewInfo(){
		
	}
	
	public TableViewInfo(String viewName, String viewDescription){
		fViewName	      = viewName;
		fViewDescription  = viewDescription;
	}


	public String getViewDescription() {
		return fViewDescription;
	}

	public String getViewName() {
		return fViewName;
	}
	
	/**
	 * Both fields must be non-null here, since writeUTF rejects null; readExternal reads them back
	 * name first, then description.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(fViewName);
		out.writeUTF(fViewDescription);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fViewName = in.readUTF();
		fViewDescription = in.readUTF();
	}
}
