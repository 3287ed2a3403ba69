/*
 * Converts realm property values to and from display strings according to the property's Type.
 */
package com.dorratra.introscope.spec.server.beans.usermgmt;

class BasicRealmProperty extends RealmProperty
{
	private static final long serialVersionUID = 1L;
	
	@Deprecated
	public BasicRealmProperty(){
		super();
	}
	
	protected BasicRealmProperty(final String id, final String label, final Type type, 
					boolean isRequired, boolean isMultiValues, String defaultValue)
	{
		super(id, label, type, isRequired, isMultiValues, defaultValue);
	}

	@Override
	public Object fromDisplayString(String string) throws UserException {
		// For LONG, text such as "12a" makes Long.valueOf throw NumberFormatException. For
		// BOOLEAN, Boolean.valueOf never throws and gives false for anything except "true" in any
		// case.
		switch (getType()) {
		case LONG:
			return Long.valueOf(string);
		case BOOLEAN:
			return Boolean.valueOf(string);
		default:
			return string;
		}
	}

	/**
	 * Formats val via {@link String#valueOf(Object)}.
	 */
	@Override
	public String toDisplayString(Object val) {
		// null maps to "", which fromDisplayString rejects for LONG.
		return val == null? "" : String.valueOf(val);
	}
}
