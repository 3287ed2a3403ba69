/*
 * Common base of the drawing builders. Each subclass fixes a type string, takes a name, and
 * supplies two hooks that apply geometric and graphical attributes from a string-keyed map. The
 * subclasses' build methods call the geometric hook first and then the graphical one on a newly
 * added object.
 */
package com.dorratra.introscope.ui.tomsawyer.drawing;

import com.tomsawyer.graph.TSGraphObject;

import java.util.Map;

abstract public class ADrawingObjectBuilder<T extends TSGraphObject>
{
	private String fType;
	private String fName;

	public ADrawingObjectBuilder(String type, String name)
	{
		fType = type;
		fName = name;
	}

	public String getType()
	{
		return fType;
	}

	public void setType(String type)
	{
		fType = type;
	}

	public String getName()
	{
		return fName;
	}

	public void setName(String name)
	{
		fName = name;
	}

	public abstract T assignGeometricAttributes(T object, Map<String, Object> attributeMap);

	public abstract T assingGraphicalAttributes(T object, Map<String, Object> attributeMap);
}
