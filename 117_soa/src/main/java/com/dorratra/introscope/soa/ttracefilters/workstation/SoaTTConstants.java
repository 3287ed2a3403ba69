/*
 * Holds the shared constants of the SOA transaction trace filter UI. These are localized labels
 * for the filterable fields, resolved once through Messages when the class loads; the keys used to
 * store dialog and user settings; the names of filter attributes; and fixed message texts. The
 * filter panel reads these keys when saving and restoring its state, and it logs
 * kMissingFieldProperty when no field list is configured.
 */
package com.dorratra.introscope.soa.ttracefilters.workstation;

import com.dorratra.introscope.soa.tracefilters.workstation.properties.Messages;

/**
 * Abstract with only static members, so it serves purely as a holder and is never instantiated.
 */
public abstract class SoaTTConstants {
    /**
     * Passed by the panel's no-argument validate to its constrained overload.
     */
    public static final int kValidationNoConstraints = 0;
    
    // fields for the transaction trace filter SIP panel
    public static final String TTNamespace = Messages.getString("SoaTTFilter.TTNamespace");
    public static final String TTOperationName = Messages.getString("SoaTTFilter.TTOperationName");
    public static final String TTBusinessProcess = Messages.getString("SoaTTFilter.TTBusinessProcess");
    public static final String TTBusinessService = Messages.getString("SoaTTFilter.TTBusinessService");
    public static final String TTBusinessStateMachine = Messages.getString("SoaTTFilter.TTBusinessStateMachine");
    public static final String TTProxyService = Messages.getString("SoaTTFilter.TTProxyService");
    public static final String TTMessageServer = Messages.getString("SoaTTFilter.TTMessageServer");
    public static final String TTMediationFlow = Messages.getString("SoaTTFilter.TTMediationFlow");
    public static final String TTMediationFlowOperation = Messages.getString("SoaTTFilter.TTMediationFlowOperation");
    public static final String TTFlowService = Messages.getString("SoaTTFilter.TTFlowService");
    public static final String TTAdapterNode = Messages.getString("SoaTTFilter.TTAdapterNode");
    public static final String TTJavaService = Messages.getString("SoaTTFilter.TTJavaService");
    public static final String TTXSLTService = Messages.getString("SoaTTFilter.TTXSLTService");
    
    /**
     * Static fields initialize in textual order, so this array must stay after the labels it
     * lists.
     */
    public static final String[] TTFields = {
        TTAdapterNode, TTBusinessProcess, TTBusinessService, TTBusinessStateMachine,  
        TTMediationFlow, TTMediationFlowOperation, TTMessageServer, TTNamespace, 
        TTOperationName, TTProxyService
    };

    public static final String SipCallId = "SIPCallId";
    public static final String SipRequestCseq = "servicename";
        
    // Key values in dialog properties lookup
    public static final String kWindowPrefix = "TTSessionDialog";
    /**
     * The panel appends this to kWindowPrefix to form "TTSessionDialog.SipValueText", the key
     * under which the value text field saves and restores itself.
     */
    public static final String kSipNameTextFieldPrefix = ".SipNameText";
    public static final String kSipValueTextFieldPrefix = ".SipValueText";
    /**
     * Combined with kWindowPrefix, these give keys such as "TTSessionDialog.SipField". The panel
     * uses kSipField and kSipOperator as user property names.
     */
    public static final String kSipField = kWindowPrefix + ".SipField";
    public static final String kSipOperator = kWindowPrefix + ".SipOperator";
    public static final String kSipValue = kWindowPrefix + ".SipValue";
    public static final String kSipIgnoreCase = kWindowPrefix + ".SipIgnoreCase";
    public static final String kFiltersList = kWindowPrefix + ".SipFiltersList";

    
    // Actual numeric attribute values within the Filter Attribute Map
    public static final int kNumFilterAttributes = 7; // the number of attributes
    /**
     * The seven attribute names below match kNumFilterAttributes; keep the two in step when adding
     * or removing one.
     */
    public static final String kFilterAttributePersistanceDelim = ":";
    public static final String kFilterAttributeType = "Type";
    public static final String kFilterAttributeIdentifier = "Identifier";
    public static final String kFilterAttributeFieldName = "FieldName";
    public static final String kFilterAttributeOperation = "Operation";
    public static final String kFilterAttributeFieldValue = "FieldValue";
    public static final String kFilterAttributeCaseSensitive = "CaseSensitive";
    public static final String kFilterAttributeComponentFilters = "ComponentFilters";

    
    // Validation exception messages
    public static final String kITTSessionDialogPleaseEnterAPrefix = "ITTSessionDialogPleaseEnterAPrefix";
    /**
     * The panel passes this message key and text to ValidationException when the value field is
     * enabled but empty.
     */
    public static final String kITTSessionDialogValueForSelectedField = "value for the selected field";

    
    // warning and error messages
    public static final String kMissingFieldProperty = "PROPERTY 'introscope.workstation.transactiontrace.soafilterfields' " +
                                                       "MISSING from workstation properties file.  Using default fields."; 
    public static final String kFilterNotSelected = "Please select a filter";

}
