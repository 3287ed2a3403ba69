package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;
import java.util.Map;

/**
 * 
 * ParameterValueTransactionTraceFilter is a transaction trace filter that is based upon a String parameter's value.  
 * 
 * The transaction will be matched based on a parameter name and parameter value (e.g. a query string might match component
 * name "page" and parameter name/value "id=1234").  
 * 
 */
public final class ParameterValueTransactionTraceFilter extends ATransactionTraceFilter implements IFailFastTransactionTraceFilter, Externalizable {
	private static final long serialVersionUID = 8983660570510856056l;

	public static final int kEqualsMatchType = 0;
    public static final int kStartsWithMatchType = 1;
    public static final int kEndsWithMatchType = 2;
    public static final int kContainsMatchType = 3;
    public static final int kExistsMatchType = 4;
    /**
     * Flag bit for negation in combined operation codes; the low four bits (0x0F) hold the match
     * type. Example: kContainsMatchType | kNot = 0x13 means "does not contain".
     */
    private static final int kNot = 0x10;

    private String fParameterName;
    private String fParameterValue;
    private int fOperationType;
    private boolean fNot;
    
    private Locale fLocale = Locale.getDefault();

    /**
     * Default constructor.
     */
    public ParameterValueTransactionTraceFilter() {
    	
    }

    /**
     * Create a ParameterValueTransactionTraceFilter with the specified operation, parameter name, and parameter value.
     * @param operationType
     *          type of operation should be matched against the parameter value. 
     * @param name
     *          parameter name to look for in each transaction. 
     * @param value
     *          parameter value for that parameter. 
     */
    public ParameterValueTransactionTraceFilter(int operationType, String name, String value) {
    	Assertion.wilyAssert(false);
        fParameterName = name;
        // This constructor takes a combined code and splits it: 0x10 gives equals with fNot true,
        // and 0x04 gives exists with fNot false.
        fOperationType = getOperationType(operationType);
        fNot = isNotOperation(operationType);
        // Storing "" instead of null for exists gives equals, hashCode and writeUTF a non-null
        // value.
        fParameterValue = fOperationType == kExistsMatchType? "" : value; // exists ignores the value
    }
    
    /**
     * Create a ParameterValueTransactionTraceFilter with the specified operation, parameter name, and parameter value.
     * @param operationType
     *          type of operation should be matched against the parameter value. 
     * @param not
     *          whether to invert the operation range type. 
     * @param name
     *          parameter name to look for in each transaction. 
     * @param value
     *          parameter value for that parameter. 
     */
    public ParameterValueTransactionTraceFilter(int operationType, boolean not, String name, String value) {
    	Assertion.wilyAssert(false);
        fParameterName = name;
        // This constructor stores operationType as given, so it must be a plain type from 0 to 4;
        // negation comes only from not.
        fOperationType = operationType;
        fNot = not;
        fParameterValue = fOperationType == ParameterValueTransactionTraceFilter.kExistsMatchType? "" : value; // exists ignores the value
    }

    public boolean shouldCollect(Map parameters)  {
    	Assertion.wilyAssert(false);
        boolean result = evaluateParameterNameValueOperation(parameters);
        
		return result;       
    }
    
    private boolean servletParameterMatches(TransactionComponentData data)
    {
        // A null component never matches, for negated operations too.
        if (data == null) return false;
        
        Map params = data.getParameters();
        
		if ( shouldCollect(params) ) 
		{
			return true;
		} 
			
		return false;
    }

    /**
     * Whether this filter intercepts the transaction in the passed TransactionComponentData.
     * @param root
     * 		  TransactionComponentData that represents the transaction. 
     * @return true if the transaction is intercepted by this filter; false otherwise.
     */
    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root) {
        return passesFilter(root);
    }
    
    /**
     * Looks at the root, then, only when not negated, at the first called component and at that
     * component's first called component. Other children and deeper levels are never examined.
     * Negated filters are decided on the root alone.
     */
    private boolean passesFilter(TransactionComponentData root) {
        boolean result = false;
        if (servletParameterMatches(root)) {
            result = true;
        } else if (!fNot) {
            TransactionComponentData child1 = null;
            if (root.getSubNodeCount() > 0) {
                child1 = root.getCalledComponent(0);
                if (child1 != null) {
                    if (servletParameterMatches(child1)) {
                        result = true;
                    } else {
                        TransactionComponentData child1of1 = null;
                        if (child1.getSubNodeCount() > 0) {
                            child1of1 = child1.getCalledComponent(0);
                            if (child1of1 != null) {
                                if (servletParameterMatches(child1of1)) {
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
        } // else if fNot we do not look at subcalls 
        
        return result;
    }

    /**
     * Full evaluation used by shouldCollect: always returns a definite answer. An unknown
     * operation type returns false.
     */
    private boolean evaluateParameterNameValueOperation(Map parameters) {
        if (fOperationType == kEqualsMatchType) {
            if (fNot) {
                // A missing or non-String value never equals fParameterValue, so "does not equal"
                // is true when the parameter is absent.
                return !fParameterValue.equals(parameters.get(fParameterName));
            } else {
                return fParameterValue.equals(parameters.get(fParameterName));
            } 
        } 
        else if (fOperationType == kContainsMatchType) {
            // Parameter values are cast to String; a value of another type throws
            // ClassCastException.
            String value = (String) parameters.get(fParameterName);
            if (value == null) {
                return fNot; // a missing value does not contain the text
            }
            
            if (fNot) {
                // An empty fParameterValue is found at index 0 of every string, so "contains ''"
                // matches every present value and "does not contain ''" matches none.
                return value.indexOf(fParameterValue) <= -1;
            } else {
                if (value.indexOf(fParameterValue) > -1) {
                    return true;
                } else {
                    return false;
                }
            }
        } 
        else if (fOperationType == kStartsWithMatchType) {
            String value = (String) parameters.get(fParameterName);
            if (value == null) {
                return false;
            }
            return value.startsWith(fParameterValue);
        } 
        else if (fOperationType == kEndsWithMatchType) {
            String value = (String) parameters.get(fParameterName);
            if (value == null) {
                return false;
            }
            return value.endsWith(fParameterValue);
        }
        else if (fOperationType == kExistsMatchType) {
            String value = (String) parameters.get(fParameterName);
            if (fNot) { 
            	return value == null;
            } else {
            	if (value != null) 
            		return true; 
            	else
            		return false;
            }
        }
        
        return false;
    }

    /**
     * Partial evaluation: TRUE or FALSE when conclusive, null otherwise.
     */
    private Boolean evaluateParameterNameValueOperationPartial(Map parameters) {
    	String value;
        Object param = parameters.get(fParameterName);
        boolean exists = (param != null);
        // An absent parameter ends as null for every type; the exists branch below returns null
        // for it too.
        if (!exists && fOperationType != kExistsMatchType)
        	return null;
        if (fOperationType == kEqualsMatchType) {
        	if (fParameterValue.equals(param)) {
            	if (fNot)
            		return Boolean.FALSE;
            	else
            		return Boolean.TRUE;
            }
        	else {
        		return null; 
        	}
        	
        } 
        else if (fOperationType == kContainsMatchType) {
            value = (String) param;
            if (value.indexOf(fParameterValue) > -1) {
            	if (fNot)
            		return Boolean.FALSE;
            	else
            		return Boolean.TRUE;
            }
            else {
            	return null;
            }
        } 
        else if (fOperationType == kStartsWithMatchType) {
        	value = (String) param;
            if (value.startsWith(fParameterValue)) {
            	if (fNot)
            		return Boolean.FALSE;
            	else
            		return Boolean.TRUE;
            }
            else {
            	return null;
            }
        } 
        else if (fOperationType == kEndsWithMatchType) {
        	value = (String) param;
        	if (value.endsWith(fParameterValue)) {
            	if (fNot)
            		return Boolean.FALSE;
            	else
            		return Boolean.TRUE;
            }
            else {
            	return null;
            }
        }
        else if (fOperationType == kExistsMatchType) {
            if (exists) {
            	if (fNot) { 
            		return Boolean.FALSE;
            	} else {
                   		return Boolean.TRUE;
            	}
            }
            else {
            	if (!fNot)
                   		return null; // pass this level, will be false if there's no other
            		else
                   		return null; // can't be false at this level, will have to be false if there's no second level
            }
        }
        
        return null;
    }
    
    /**
     * Returned false if reached end of transaction without positive identification of a match
     */
    private boolean evaluateParameterNameValueOperationFinal() {
    	// Example: a "does not exist" filter whose parameter never appeared ends as true, and an
    	// "exists" filter ends as false.
    	if ( fNot ) return true;				// true because if found we would know this by now
    	else
    		return false;
    }    

    public static int getFilterType() {
        return 2;
    }

    /** Return the type of this filter.  
     * Type of this filter, which is 2 for this filter type.
     */
    public int ITransactionTraceFilter_getFilterType() {
        return getFilterType();
    }

    /** 
     * Return a localized description message to display in the status bar above the
     * transaction trace viewer table.
     * @param localizer
     *        string localizer. 
     * @return Localized description message to display in the status bar above the
     * 		   transaction trace viewer table.
     */
    public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer) {
                return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Generic_Filter_Description_Message", 
                                                        ITransactionTraceFilter_getLocalizedStatusMessage(localizer));
    }

    /**
     * Read from the DataInput to the transaction trace filter object.
     * @return Transaction trace filter with information from the stream.
     */
    public static ParameterValueTransactionTraceFilter read(DataInput in) throws IOException {
        ParameterValueTransactionTraceFilter filter = new ParameterValueTransactionTraceFilter();
        filter.readInternal(in);
        
        return filter;
    }
    
    /**
     * @return operation type.
     */
    public int getOperationType() {
        return fOperationType;
    }
    
    /**
     * @return parametername.
     */
    public String getParameterName() {
        return fParameterName;
    }
    
    /** 
     * Return a value of the parameter.
     */
    public String getParameterValue() {
        return fParameterValue;
    }

    /** 
     * Return the hash code for this object.
     * The hash code for this object.
     */    
    public int hashCode() {
        // Uses only name and value, both of which must be non-null. Filters that differ only in
        // operation share a hash, and equals still tells them apart.
        return fParameterName.hashCode() ^ fParameterValue.hashCode();
    }
    
    /** 
     * Check whether this object is equal to another object.
     * True if the objects are equal, else False.
     * 
     * @param obj
    *                    The object to be compared with this object. 
     */    
    public boolean equals(Object obj) {
        if (obj instanceof ParameterValueTransactionTraceFilter) {
            ParameterValueTransactionTraceFilter filter = (ParameterValueTransactionTraceFilter) obj;
            return ((fOperationType == filter.fOperationType) &&
                    (fNot == filter.fNot) &&
                    (fParameterName.equals(filter.fParameterName)) && 
                    (fParameterValue.equals(filter.fParameterValue)));            
        }
        
        return false;
    }
    
    /** 
     * Writes this object's state.
     * @param out
     *        The stream 
     */
    @Override
    public void ITransactionTraceFilter_write(DataOutput out) throws IOException {
        writeInternal(out);
    }
    
    final public void writeExternal(ObjectOutput out) throws IOException {
        writeInternal(out);
    }
    
    final public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        readInternal(in);
    }
    
    /** 
     * Writes this object's state.
     * @param out        
     * 		  The stream
     */
    public void writeInternal(DataOutput out) throws IOException {
        // Field order and types here must match readInternal exactly: int, boolean, UTF name, UTF
        // value. writeUTF rejects null and strings over 65535 encoded bytes. fLocale is not
        // written.
        out.writeInt(fOperationType);
        out.writeBoolean(fNot);
        out.writeUTF(fParameterName);
        out.writeUTF(fParameterValue);
    }

    private void readInternal(DataInput in) throws IOException {
        // The stored type is already split from the not flag, so it is read back without masking.
        fOperationType = in.readInt();
        fNot = in.readBoolean();
        fParameterName = in.readUTF();
        fParameterValue = in.readUTF();
    }
    
    /** 
     * Return the string that represents this filter.
     * String that represents this filter.
     */
    public String toString() {
    	return "[parametername = " + fParameterName+",parametervalue=" + fParameterValue + ",operator=" + fOperationType +",not=" +fNot+"]";
    }
    
    /**
     * Return the localized display name of a parameter.
     * @param localizer
     * 		  string localizer
     * @param name
     * 		  name
     * @param locale
     * 		  locale
     */
	public static String getLocalizedParameterName(IStringLocalizer localizer, String name, Locale locale) {
		// Known prefixes are stripped and the rest becomes the format argument; for example,
		// "httprequest.header.Accept" passes "Accept".
		if (name.startsWith("httprequest.attribute.")) {// NOT LOCALIZED
			return localizer.IStringLocalizer_getFormattedLocalizedString(locale, "Transaction_Trace_Request_Attribute_Parameter_Label",
							name.substring("httprequest.attribute.".length()));
		} else if (name.startsWith("httprequest.parameter.")) {// NOT LOCALIZED
			return localizer.IStringLocalizer_getFormattedLocalizedString(locale, "Transaction_Trace_Request_Parameter_Parameter_Label",
							name.substring("httprequest.parameter.".length()));
		} else if (name.startsWith("httprequest.header.")) {// NOT LOCALIZED
			return localizer.IStringLocalizer_getFormattedLocalizedString(locale, "Transaction_Trace_Request_Header_Parameter_Label",
							name.substring("httprequest.header.".length()));
		} else if (name.startsWith("httpsession.attribute.")) {// NOT LOCALIZED
			return localizer.IStringLocalizer_getFormattedLocalizedString(locale, "Transaction_Trace_Session_Attribute_Parameter_Label",
							name.substring("httpsession.attribute.".length()));
		} else if (name.equals("User ID")) {// NOT LOCALIZED
			return localizer.IStringLocalizer_getLocalizedString(locale, "Transaction_Trace_User_ID_Parameter_Label");
		} else if (name.equals("Session ID")) {// NOT LOCALIZED
			return localizer.IStringLocalizer_getLocalizedString(locale, "Transaction_Trace_Session_ID_Parameter_Label");
		} else if (name.startsWith("Cor")) { // strip the "Cor" prefix
			name = name.substring("Cor".length());
		}
		// Builds the lookup key with spaces turned into underscores: "Session Count" gives
		// "Transaction_Trace_Session_Count_Parameter_Label". The extra 40 covers the 34 fixed
		// characters.
		StringBuilder paramNameKey = new StringBuilder(name.length() + 40);
		paramNameKey.append("Transaction_Trace_");
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == ' ')
				c = '_';
			paramNameKey.append(c);
		}
		paramNameKey.append("_Parameter_Label");

		String label = localizer.IStringLocalizer_getLocalizedString(locale, paramNameKey.toString());
		// A null label, or one equal to the key ignoring case, means no entry exists, so the raw
		// name, without any "Cor" prefix, is shown.
		if (label != null && ! label.equalsIgnoreCase(paramNameKey.toString()))
			return label;
		return name;
	}

    

    /** 
     * Return the localized display name of a parameter in English.
     * @param localizer
    *        string localizer.
    * @param name
    *        name.
     */
    public static String getLocalizedParameterName(IStringLocalizer localizer, String name) {
        // Always uses Locale.ENGLISH.
        return getLocalizedParameterName(localizer, name, Locale.ENGLISH);
    }
    
    /** 
     * Return the localized status message for display in the status bar.
     * @param localizer
    *        string localizer. 
     * @return Localized status message with the filter details.
     */
    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer) {
        String name = getLocalizedParameterName(localizer, fParameterName);
        // Recombines type and not flag so that the negated operator text can be chosen.
        String operation = getLocalizedOperationName(localizer, getOperationType(fOperationType, fNot));
        String value = fParameterValue == null ? "" : fParameterValue;
        String text = localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Status_Bar_Parameter_Filter_Message", new String[] { name, operation, value });
        
        return text;
    }
    
    /**
     * Return the localized status message for display in the status bar.
     * @param localizer
    *        string localizer.
     * @param locale
    *        locale.
     * @return Localized status message with the filter details.
     */
    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale) {
    	fLocale = locale;
        String name = getLocalizedParameterName(localizer, fParameterName);
        String operation = getLocalizedOperationName(localizer, getOperationType(fOperationType, fNot));
        String value = fParameterValue == null ? "" : fParameterValue;
        String text = localizer.IStringLocalizer_getFormattedLocalizedString(locale, "Transaction_Trace_Status_Bar_Parameter_Filter_Message", new String[] { name, operation, value });
        
        return text;
    }

    /** 
     * Return the operation type without the not flag.
     * @param operation
    *        operation, possibly combined with the not flag. 
     */
    public static int getOperationType(int operation) {
        // Example: 0x13 & 0x0F = 3 (contains), dropping the not flag.
        return operation & 0x0F; 
    }
    

    private static boolean isNotOperation(int operation) {
    	if ( (operation & kNot)  == kNot) return true;
    	return false;
    }

    /** 
     * Return the operation combined with the not flag when 'not' is true.
     * @param operation
    *        operation type. 
     * @param not
    *        whether the not condition is part of this filter's operation. 
     */
    public static int getOperationType(int operation, boolean not) {
    	// Inverse of the split: kExistsMatchType with not gives 0x14.
    	if (  not == false) return operation;
    	else return operation | kNot;
    }
    
    /** 
     * Get the string formatted localized name of the operation for display in the UI.
     */
	
    public static String getLocalizedOperationName(IStringLocalizer localizer, int operation, Locale locale) {
    	int operationType = getOperationType(operation);
        if (kEndsWithMatchType == operationType) {
            return localizer.IStringLocalizer_getLocalizedString(locale, "Transaction_Trace_Parameter_Operator_Ends_With_Text");
        }  else if (kStartsWithMatchType == operationType) {
            return localizer.IStringLocalizer_getLocalizedString(locale, "Transaction_Trace_Parameter_Operator_Starts_With_Text");
       } else if (operationType == kEqualsMatchType) {
        	if (isNotOperation(operation)) 
        		return localizer.IStringLocalizer_getLocalizedString(locale, "Transaction_Trace_Parameter_Operator_Does_Not_Equal_Text");
        	else
        		return localizer.IStringLocalizer_getLocalizedString(locale, "Transaction_Trace_Parameter_Operator_Equals_Text");
            } else if  (kContainsMatchType == operationType) {
            	if (isNotOperation(operation))
            		return localizer.IStringLocalizer_getLocalizedString(locale, "Transaction_Trace_Parameter_Operator_Does_Not_Contain_Text");
            	else
            		return localizer.IStringLocalizer_getLocalizedString(locale, "Transaction_Trace_Parameter_Operator_Contains_Text");
            } else if  (kExistsMatchType == operationType) {
            	if (isNotOperation(operation))
            		return localizer.IStringLocalizer_getLocalizedString(locale, "Transaction_Trace_Parameter_Operator_Does_Not_Exist_Text");
            	else
            		return localizer.IStringLocalizer_getLocalizedString(locale, "Transaction_Trace_Parameter_Operator_Exists_Text");
           }
        
        // Unknown type codes give an empty operator name.
        return ""; 
    }
    
    public static String getLocalizedOperationName(IStringLocalizer localizer, int operation) {
    	int operationType = getOperationType(operation);
        if (kEndsWithMatchType == operationType) {
            return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Ends_With_Text");
        }  else if (kStartsWithMatchType == operationType) {
            return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Starts_With_Text");
       } else if (operationType == kEqualsMatchType) {
        	if (isNotOperation(operation)) 
        		return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Does_Not_Equal_Text");
        	else
        		return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Equals_Text");
            } else if  (kContainsMatchType == operationType) {
            	if (isNotOperation(operation))
            		return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Does_Not_Contain_Text");
            	else
            		return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Contains_Text");
            } else if  (kExistsMatchType == operationType) {
            	if (isNotOperation(operation))
            		return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Does_Not_Exist_Text");
            	else
            		return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Exists_Text");
           }
        
        return ""; 
    }

    /**
     * Always a head filter, so OrTransactionTraceFilter evaluates it through shouldCollectHead and
     * shouldCollectFinal, and its tail checks skip it.
     */
    public boolean isHeadFilter() {
    	return true;
    }

    public Boolean shouldCollectHead(Map parameters) {
		// Returns TRUE, FALSE or null, as produced by evaluateParameterNameValueOperationPartial.
		return evaluateParameterNameValueOperationPartial(parameters);
	}

	public boolean shouldCollectFinal() {
		return evaluateParameterNameValueOperationFinal();
	}
	
    
}
