/*
 * Describes the error body returned for a rejected HTTP request: a top-level message and numeric
 * code, optional exception detail, valid and invalid metric counts, and a capped list of
 * per-metric errors. Request-level failures are built from the exception or from an explicit
 * message and code. Metric failures are then added one at a time through addMetricError, which
 * lazily creates the list. The nested MetricError turns each metric failure into its own code and
 * message, tagged with the metric's position in the submitted batch.
 */
package com.dorratra.introscope.epagent.http;

import com.google.gson.JsonParseException;
import com.dorratra.introscope.epagent.api.IllegalMetricNameException;
import com.dorratra.introscope.epagent.api.IllegalMetricTypeException;
import com.dorratra.introscope.epagent.api.IllegalValueException;
import com.dorratra.introscope.epagent.api.MetricClampExceededException;

import java.util.ArrayList;
import java.util.List;

public class HttpServerError {
	/**
	 * Request-level message paired with code 1000, which the exception constructor uses for every
	 * exception that is not a JSON parse error.
	 */
	public static final String INVALID_REQUEST_MSG = "Invalid Request.  A valid request must have a Content-Type header.  The only supported value is application/json.  A valid request must have a valid json payload containing a metrics object.  A valid request may have a Content-Encoding header.  Supported encodings are gzip, x-gzip, and identity.  A valid request may specify a charset in the Content-Type header.  The specified charset must be supported by the installed java implementation";
	public static final int INVALID_REQUEST_CODE = 1000;
	public static final String INVALID_JSON_MSG = "Invalid JSON";
	public static final int INVALID_JSON_CODE = 1001;
	public static final String INVALID_METRICS_MSG = "One or more metric specifications were invalid";
	public static final int INVALID_METRICS_CODE = 1010;
	public static final String INVALID_METRIC_NAME_MSG = "Invalid metric name";
	public static final int INVALID_METRIC_NAME_CODE = 1011;
	public static final String INVALID_METRIC_TYPE_MSG = "Invalid metric type";
	public static final int INVALID_METRIC_TYPE_CODE = 1012;
	public static final String INVALID_METRIC_VALUE_MSG = "Invalid metric value";
	public static final int INVALID_METRIC_VALUE_CODE = 1013;
	public static final String METRIC_CLAMP_EXCEEDED_MSG = "Metric clamp exceeded";
	public static final int METRIC_CLAMP_EXCEEDED_CODE = 1014;
	/**
	 * Upper bound on stored per-metric errors; failures past this count are dropped from the list
	 * but can still be reflected in the invalid count.
	 */
	public static final int MAX_METRIC_ERROR_COUNT = 100;
    private String errorMessage;
    private Integer errorCode;
    /**
     * Boxed so it stays null until a positive count is set; getInvalidCount turns that null into
     * 0.
     */
    private Integer invalidCount;
    private int validCount;
    private String errorDetail;
    private List<MetricError> metricErrors;

    public HttpServerError() {}
    /**
     * The exception's message always becomes errorDetail; only the exception type picks between
     * the JSON code 1001 and the generic request code 1000.
     */
    public HttpServerError(Exception ex){
    	errorDetail = ex.getMessage();
    	if(ex instanceof JsonParseException) 
    	{
    		errorMessage = INVALID_JSON_MSG;
    		errorCode = INVALID_JSON_CODE;
    	}
    	else
    	{
    		errorMessage = INVALID_REQUEST_MSG;
    		errorCode = INVALID_REQUEST_CODE;
    	}
    }
    public HttpServerError(String inmsg, int incode){
        errorMessage = inmsg;
        errorCode = incode;
    }
    /**
     * Both public adders create the list on first use, so getMetricErrors returns null until at
     * least one metric error has been added.
     */
    public void addMetricError(String name, Exception ex, int index) {
    	if(metricErrors == null) {
    		metricErrors = new ArrayList<MetricError>();
    	}
    	addMetricError(new MetricError(name, ex, index));
    }
    public void addMetricError(String name, int errorCode, String errorMsg, int index) {
    	if(metricErrors == null) {
    		metricErrors = new ArrayList<MetricError>();
    	}
    	addMetricError(new MetricError(name, errorCode, errorMsg, index));
    }
    /**
     * Single place that enforces the cap: with 150 failing metrics only the first 100 are kept,
     * and the rest are silently discarded.
     */
    private void addMetricError(MetricError me) {
    	if(metricErrors.size() < MAX_METRIC_ERROR_COUNT) {
    		metricErrors.add(me);
    	}
    }
    /**
     * Returns this so calls can be chained, for example setValidCount(3).setInvalidCount(2).
     */
    public HttpServerError setValidCount(int count) {
    	validCount = count;
    	return this;
    }
    public HttpServerError setInvalidCount(int count) {
    	// Zero or negative counts are ignored, which leaves invalidCount null.
    	if(count > 0) invalidCount = count;
    	return this;
    }
    public int getValidCount() { return validCount; }
    public int getInvalidCount() { return invalidCount == null ? 0 : invalidCount.intValue(); }
    public String getErrorMessage() { return errorMessage; }
    public int getErrorCode() { return errorCode; }
    public String getErrorDetail() { return errorDetail; }
    public List<MetricError> getMetricErrors() { return metricErrors; }

	public static class MetricError
	{
    	private String metricName;
    	private int metricErrorCode;
    	private String metricErrorMsg;
    	private int metricErrorIndex;
    	public MetricError() {}
	    /**
	     * Maps the exception to a metric-level code by checking its type in order: name 1011, type
	     * 1012, value 1013, clamp 1014; the first matching type wins.
	     */
	    public MetricError(String inname, Exception ex, int index){
	    	metricName = inname;
	    	metricErrorIndex = index;
    		if(ex instanceof IllegalMetricNameException) {
    			metricErrorMsg = INVALID_METRIC_NAME_MSG;
    			metricErrorCode = INVALID_METRIC_NAME_CODE;
    		}
    		else if(ex instanceof IllegalMetricTypeException) {
    			metricErrorMsg = INVALID_METRIC_TYPE_MSG;
    			metricErrorCode = INVALID_METRIC_TYPE_CODE;
    		}
    		else if(ex instanceof IllegalValueException) {
    			metricErrorMsg = INVALID_METRIC_VALUE_MSG;
    			metricErrorCode = INVALID_METRIC_VALUE_CODE;
    		}
    		else if(ex instanceof MetricClampExceededException) {
    			metricErrorMsg = METRIC_CLAMP_EXCEEDED_MSG;
    			metricErrorCode = METRIC_CLAMP_EXCEEDED_CODE;
    		}
    		else {
    			// Any other exception keeps its own toString text as the message and falls back to
    			// the generic code 1010.
    			metricErrorMsg = ex.toString();
    			metricErrorCode = INVALID_METRICS_CODE;
    		}
	    }
	    public MetricError(String name, int errorCode, String errorMsg, int index){
	    	metricName = name;
	    	metricErrorCode = errorCode;
	    	metricErrorMsg = errorMsg;
	    	metricErrorIndex = index;
	    }
        public int getMetricErrorIndex() { return metricErrorIndex; }
        public String getMetricName() { return metricName; }
        public int getMetricErrorCode() { return metricErrorCode; }
        public String getMetricErrorMsg() { return metricErrorMsg; }
	}
}
