package com.dorratra.introscope.spec.server.beans.event2;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.util.StringUtils;

/** Class that represents a key by which an event might be correlated to any other event.
 *  Each event can have 0 or more keys.
 */
public final class CorrelationKey {
	// Prefix to indicate that the field is a correlation key.
	public final static String kCorrelationKeyPrefix = "Cor"; //$NON-NLS-1$
	
	// Convenience utility method that determines whether a particular field is a correlation key by examining its name.
	public static boolean isCorrelationKey(String name, String value) {
		if (name != null && value != null && name.startsWith(kCorrelationKeyPrefix)) {
			return true;
		} else {
			return false;
		}			
	}
	
    private final String fFieldName;
    private final String fFieldValue;
	
	public CorrelationKey(String fieldName, String fieldValue) {
		if (isCorrelationKey(fieldName, fieldValue)) {
			fFieldName = fieldName;
			fFieldValue = fieldValue;
		} else {
			if (fieldName == null) {
				throw new NullPointerException(Messages.getString("CorrelationKey.NullFieldNameError_Log")); //$NON-NLS-1$
			} else if (fieldValue == null) {
				throw new NullPointerException(Messages.getString("CorrelationKey.NullFieldValueError_Log")); //$NON-NLS-1$
			} else {
				throw new IllegalArgumentException(Messages.getString("CorrelationKey.CorrelationKeyError_Log", kCorrelationKeyPrefix)); //$NON-NLS-1$
			}
		}
	}
	
    public String getFieldName() {
    	return fFieldName;
    }
    
    public String getFieldValue() {
    	return fFieldValue;
    }
    
    // Returns the field name/value pair in query format (ex: Cor.name:"1234-5678").
    public String getQueryTerm() {
    	StringBuffer buf = new StringBuffer();
        String fieldValue = StringUtils.stripQuerySpecialChars(getFieldValue(), '?');
        buf.append(getFieldName()).append(':').append('"').append(fieldValue).append('"');
    	return buf.toString();
    }
    
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof CorrelationKey) {
            CorrelationKey otherKey = (CorrelationKey)o;
            return otherKey.getFieldName().equals(getFieldName()) && otherKey.getFieldValue().equals(getFieldValue());
        } else {
            return false;
        }
    }

    public int hashCode() {
        return getFieldName().hashCode() ^ getFieldValue().hashCode();
    }
    
    public String toString() {
    	StringBuilder builder = new StringBuilder();
        builder.append("correlation key").append("; name=").append(getFieldName()).append(", value=").append(getFieldValue()); //$NON-NLS-1$ //$NON-NLS-2$
        return builder.toString();
    }
}
