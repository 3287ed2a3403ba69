/*
 * Holds a method's name, type descriptor and directive type, which defaults to "instrument" when
 * only the name and descriptor are given.
 */
package com.dorratra.introscope.probebuilder.intelligent.util;

public class MethodInfo {

	public String methodName;
	public String methodDesciptor;
	public MethodInfo(String methname, String desc,String type ) {
		this.methodName = methname;
		methodDesciptor = desc;
		directiveType = type;
	}
	
	public MethodInfo(String methname, String desc) {
		this(methname, desc, "instrument");
	}
	
	public String directiveType = null;
}
