/*
 * Collects the type codes and resource keys that the SYSVIEW transaction-trace filters share.
 * Filter classes implement this interface so they can name the constants without qualifying them.
 * Parameter-name keys are resolved through Messages to find values in a trace node's parameter
 * map. Status-message keys are formatted with the filter's name, and the generic description key
 * wraps that status.
 */
package com.dorratra.introscope.ext.sysview.common;

public interface SysViewConstants
{	
	/**
	 * The type codes run from 180 to 189 and each belongs to one filter:
	 * ITransactionTraceFilter_getFilterType returns it and SYSVIEWFilterService registers it, so
	 * two filters given the same value would report the same type.
	 */
	static final int ProgramNameFilterType = 184;	
	static final int ServerNameFilterType = 183;
	static final int TransactionNameFilterType = 181;
	static final int WebServiceNameFilterType = 182;
	static final int TimeFilterType = 180;
    static final int JobNameFilterType = 185;
	static final int PSBNameFilterType = 186;
	static final int TransactionIDFilterType = 187;
	static final int TransactionProcessorFilterType = 188;
	static final int CommunicationMethodFilterType = 189;

	static final String kWindowPrefix = "SysViewTTSession";	
	
	static final String kProgramNameValueTextFieldPrefix = ".ProgramNameFieldValue";
	static final String kServerNameValueTextFieldPrefix = ".ServerNameFieldValue";
	static final String kTransactionNameValueTextFieldPrefix = ".TransactionNameFieldValue";
	static final String kWebServiceNameValueTextFieldPrefix = ".WebServiceNameFieldValue"; 
    static final String kTimeValueTextFieldPrefix = ".TimeFieldValue";
	static final String kJobNameValueTextFieldPrefix = ".JobNameFieldValue";
	static final String kPSBNameValueTextFieldPrefix = ".PSBNameFieldValue";
	static final String kTransactionIDValueTextFieldPrefix = ".TransactionIDFieldValue";
	static final String kTransactionProcessorValueTextFieldPrefix = ".TransactionProcessorFieldValue";
	static final String kCommunicationMethodValueTextFieldPrefix = ".CommunicationMethodFieldValue";

	/**
	 * ITransactionTraceFilter_getLocalizedDescription formats this key with the filter's status
	 * message as its argument, so a filter whose name is empty is described with an empty status.
	 */
	static final String kTransactionTraceGenericFilterDescriptionMessage = "Transaction_Trace_Generic_Filter_Description_Message";
	
	/**
	 * These constants are message keys, not parameter names: shouldCollect passes each through
	 * Messages.getString and uses the result to look up the node's parameter map. For example,
	 * PSBNameTracerFilter looks up the value for the resolved kTT_SysViewPSBNameParamName and
	 * passes only when that value is non-empty and equals its name ignoring case, so "abc" matches
	 * a filter named "ABC".
	 */
	static final String kTT_SysViewTransactionNameParamName = "TT_SysViewTransactionNameFilter_Key";
	static final String kTT_SysViewServerNameWithJobNameParamName = "TT_SysViewServerNameWithJobNameFilter_Key";
	static final String kTT_SysViewServerNameParamName = "TT_SysViewServerNameFilter_Key";
    static final String kTT_SysViewServerNameJobNameOnlyParamName = "TT_SysViewServerNameJobNameOnlyFilter_Key";
	static final String kTT_SysViewProgramNameParamName = "TT_SysViewProgramNameFilter_Key";  
	static final String kTT_SysViewWebServiceNameParamName = "TT_SysViewWebServiceNameFilter_Key";   
	static final String kTT_SysViewTimeParamName = "TT_SysViewTimeFilter_Key";
	/**
	 * JobNameTracerFilter tries these three job-name keys in this order (with dependent region,
	 * plain, dependent region only) and stops at the first that gives a non-null value. An empty
	 * string found under an earlier key still stops the search and makes the match fail.
	 */
	static final String kTT_SysViewJobNameWithDependentRegionParamName = "TT_SysViewJobNameWithDependentRegionFilter_Key";
	static final String kTT_SysViewJobNameParamName = "TT_SysViewJobNameFilter_Key";
	static final String kTT_SysViewJobNameDependentRegionOnlyParamName = "TT_SysViewJobNameDependentRegionOnlyFilter_Key";
	static final String kTT_SysViewPSBNameParamName = "TT_SysViewPSBNameFilter_Key";
	static final String kTT_SysViewTransactionIDParamName = "TT_SysViewTransactionIDFilter_Key";
	static final String kTT_SysViewTransactionProcessorParamName = "TT_SysViewTransactionProcessorFilter_Key";
	static final String kTT_SysViewCommunicationMethodParamName = "TT_SysViewCommunicationMethodFilter_Key";
	
	static final String kTransaction_Trace_Transaction_Name_Filter_Label = "Transaction_Trace_Transaction_Name_Filter_Label";
    static final String kTransaction_Trace_Server_Name_Filter_Label = "Transaction_Trace_Server_Name_Filter_Label";
    static final String kTransaction_Trace_Program_Name_Filter_Label = "Transaction_Trace_Program_Name_Filter_Label";
    static final String kTransaction_Trace_Web_Service_Name_Filter_Label = "Transaction_Trace_Web_Service_Name_Filter_Label";
    static final String kTransaction_Trace_Time_Filter_Label = "Transaction_Trace_Time_Filter_Label";
    static final String kTransaction_Trace_Time_Units_Label = "Transaction_Trace_Time_Units_Label";
    static final String kTransaction_Trace_Job_Name_Filter_Label = "Transaction_Trace_Job_Name_Filter_Label";
	static final String kTransaction_Trace_PSB_Name_Filter_Label = "Transaction_Trace_PSB_Name_Filter_Label";
	static final String kTransaction_Trace_Transaction_ID_Filter_Label = "Transaction_Trace_Transaction_ID_Filter_Label";
	static final String kTransaction_Trace_Transaction_Processor_Filter_Label = "Transaction_Trace_Transaction_Processor_Filter_Label";
	static final String kTransaction_Trace_Communication_Method_Filter_Label = "Transaction_Trace_Communication_Method_Filter_Label";
    
	/**
	 * Each status-message key takes one argument, the filter's name. The filters build the message
	 * with Messages.getString, using the Locale if one is passed, and return "" without formatting
	 * when the name is null or empty.
	 */
	static final String kTT_TransactionNameFilterStatusMessage = "SysviewFilter.TransactionNameFilterStatusMessage";     
	static final String kTT_ServerNameFilterStatusMessage = "SysviewFilter.ServerNameFilterStatusMessage";     
	static final String kTT_ProgramNameFilterStatusMessage = "SysviewFilter.ProgramNameFilterStatusMessage"; 
    static final String kTT_WebServiceNameFilterStatusMessage = "SysviewFilter.WebServiceNameFilterStatusMessage";    
    static final String kTT_TimeFilterStatusMessage = "SysviewFilter.TimeFilterStatusMessage";
	static final String kTT_JobNameFilterStatusMessage = "SysviewFilter.JobNameFilterStatusMessage";
	static final String kTT_PSBNameFilterStatusMessage = "SysviewFilter.PSBNameFilterStatusMessage";
	static final String kTT_TransactionIDFilterStatusMessage = "SysviewFilter.TransactionIDFilterStatusMessage";
	static final String kTT_TransactionProcessorFilterStatusMessage = "SysviewFilter.TransactionProcessorFilterStatusMessage";
	static final String kTT_CommunicationMethodFilterStatusMessage = "SysviewFilter.CommunicationMethodFilterStatusMessage";
    
	static final int kValidationNoConstraints = 0;

	static final String kITTSessionDialogValueForSelectedField_Transaction_Name = "Transaction_Name_Error_Message";
	static final String kITTSessionDialogValueForSelectedField_Server_Name = "Server_Name_Error_Message";
	static final String kITTSessionDialogValueForSelectedField_Program_Name = "Program_Name_Error_Message";
	static final String kITTSessionDialogValueForSelectedField_Web_Service_Name = "Web_Service_Name_Error_Message";
	static final String kITTSessionDialogValueForSelectedField_Time = "Time_Error_Message";
	static final String kITTSessionDialogValueForSelectedField_Job_Name = "Job_Name_Error_Message";
	static final String kITTSessionDialogValueForSelectedField_PSB_Name = "PSB_Name_Error_Message";
	static final String kITTSessionDialogValueForSelectedField_Transaction_ID = "Transaction_ID_Error_Message";
	static final String kITTSessionDialogValueForSelectedField_Transaction_Processor = "Transaction_Processor_Error_Message";
	static final String kITTSessionDialogValueForSelectedField_Communication_Method = "Communication_Method_Error_Message";
}
