package com.dorratra.introscope.epagent;

import com.dorratra.introscope.agent.epa.IXMLHandler;
import com.dorratra.introscope.epagent.api.DataRecorder;
import com.dorratra.introscope.epagent.api.DataRecorderFactory;
import com.dorratra.introscope.epagent.api.EventRecorder;
import com.dorratra.introscope.epagent.api.EventRecorderFactory;
import com.dorratra.introscope.epagent.api.IllegalMetricNameException;
import com.dorratra.introscope.epagent.api.IllegalMetricTypeException;
import com.dorratra.introscope.epagent.api.IllegalValueException;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Metrics go to a table shared by every instance. Events go to recorders from
 * EventRecorderFactory. XML with any other root element goes to a handler registered under that
 * root name.
 */
public class EPAPluginProcessor implements IPluginProcessor, IStaleMetricsProcessor {
    public Module                     fModule;
    public IModuleFeedbackChannel     fFeedback;
    public IStringLocalizer           fLocalizer;
    private IndexedProperties         fProperties;
    private EPAConfig                 fConfig;
    /**
     * Plain text data, either a metric as <code>name=value</code> or an event as
     * <code>event: key1=value1&key2=value2</code>.
     */
    private static final int                      kSimpleDataStream    = 1;
    /**
     * XML data, e.g. <code>&lt;metric type="IntCounter" name="..." value="123"/&gt;</code>
     */
    private static final int                      kXMLDataStream 	  = 2;
    
    
    private static final String                  kEventPrefix         = "event";
    private static final String                  kEventPrefixDelimiter= ":";
    
    private static final String                  kMETRIC_XML_TAG      = "metric";
    private static final String         		 kNAME_XML_ATTR 	  = "name";
    private static final String                  kVALUE_XML_ATTR      = "value";
    private static final String                  kTYPE_XML_ATTR       = "type";
    
    private static final String                  kEVENT_XML_TAG       = "event";
    private static final String                  kTIMESTAMP_XML_ATTR  = "startTime";
    private static final String                  kOFFSET_XML_ATTR     = "offset";
    private static final String                  kDURATION_XML_ATTR   = "duration";
    private static final String                  kRESOURCE_XML_ATTR   = "resource";
    private static final String                  kPARAM_XML_TAG   	  = "param";
    private static final String                  kCALLED_COMPONENT_XML_TAG   	  = "calledComponent";
    
    /**
     * Apache Xerces Feature - Disallow documents containing <!DOCTYPE
     */
    private static final String kDISALLOW_DOC_TPE = "http://apache.org/xml/features/disallow-doctype-decl";
    
    /**
     * Apache Xerces, when used with DocumentBuilder.parse(...), will process external general entities 
     * specified in ( internal subset ) of the docType. To disable this set this feature to false.
     */
    private static final String kGENERAL_EXTERNAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";
    
    /**
     * Apache Xerces, when used with DocumentBuilder.parse(...), will process external parameter entities 
     * specified in ( internal subset ) of the docType. To disable this set this feature to false.
     */
    private static final String kPARAMETER_EXTERNAL_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";
    
    /**
     * fMetricTable is used as a cache of previously-created metrics.
     */
    private static final Map                     fMetricTable         = Collections.synchronizedMap(new HashMap());
    /**
     * Static, so each new instance's constructor resets case sensitivity for all instances and for
     * the shared metric table.
     */
    private static boolean					     fMetricCaseSensitive;
    
    // Don't allow waiting for an XML handler to take more than 30 seconds
    private static final long INITALIZATION_WAIT 		= 1000l; // wait for only 1 second
    /**
     * Together with INITALIZATION_WAIT this caps the wait for a handler at about 30 × 1000 ms = 30
     * s per unknown root name.
     */
    private static final int INITALIZATION_RETRY 		= 30; // retry for 30 immediate times

    // Replacement character add to the string when the the characters do not form a valid
    // UTF-8 encoded char.
    private static final char REPLACEMENT_CHAR = (char) 65533;
    /**
     * Holds the attributes of one event or calledComponent element. The effective start is
     * startTime + offset, so attribute order does not matter: startTime=1000 and offset=50 give
     * 1050 either way.
     */
    private static class AttributeInfo {

        String resource      = null;
        private long startTime   = 0;
        private long offset      = 0;
        long duration   = 0;

        AttributeInfo(long inStartTime) {
            startTime  = inStartTime;
            offset     = 0;
            duration   = 0;
        }
        
        void setStartTime(long initialTimestamp) {
            startTime = initialTimestamp;
        }
        
        void setOffset(long timeOffset) {
            offset = timeOffset;
        }
        
        long getStartTime() {
            return startTime + offset;
        }
    }
    
    /**
     * Cached under a root name whose handler never arrived in time, so later documents with that
     * root are rejected at once instead of waiting again.
     */
    private static class MissingXMLHandlerPlaceholder implements IXMLHandler {
        @Override
        public void handleData(String inData) {
            // Marks a root element without a registered handler; intentionally does nothing.
        }
    }
    
    private static class SortedNodes {
        List attrs;
        List params;
        List calledComponents;
    }

    public DocumentBuilder docBuilder;
    /**
     * fXMLDataHandlers is used as a cache of IXMLHandlers that can process XML
     * data, keyed by root element name.
     */
    public Map               fXMLDataHandlers;

    public DateFormat                            fDateFormat;
    /**
     * Monitor used to wait for and signal the registration of XML data handlers.
     */
    public Object lockRegister = new Object();
    
    /**
     * initializeDocumentBuilder runs last because it reports parser setup errors through
     * fFeedback.
     */
    public EPAPluginProcessor(IndexedProperties inProperties, IModuleFeedbackChannel inFeedback, IStringLocalizer inLocalizer, EPAConfig inConfig) {
        fProperties = inProperties;
        fFeedback = inFeedback;
        fLocalizer = inLocalizer;
        fModule = new Module("EPAPluginProcessor");
        fConfig = inConfig;
        fMetricCaseSensitive = fConfig.getMetricCaseSensitive();
        initializeDocumentBuilder();
    }
    
    // Implement IPluginProcessor
    
    @Override
    public Object parseResults(String inSource, String inData) {
        // Every recognised parse failure is reported through fFeedback and the method returns
        // null. Callers get null rather than an exception.
        try {
            int formatType = getType(inData);
            switch (formatType) {
                case kSimpleDataStream:
                    return parseSimpleResults(inData);
                case kXMLDataStream:
                    return parseXMLResults(inData);
                default:
                    // Not reached, because getType only returns the two values handled above.
                    break;
            }
        } catch (IllegalDataFormatException ex) {
            String s = fLocalizer.IStringLocalizer_getFormattedLocalizedString("invalid_metric_data_2P", inSource, ex.getMessage());
            fFeedback.error(fModule, s);
        } catch (IllegalValueException ex) {
            String s = fLocalizer.IStringLocalizer_getFormattedLocalizedString("invalid_metric_value_2P", inSource, ex.getMessage());
            fFeedback.error(fModule, s);
        } catch (IllegalMetricNameException ex) {
            String s = fLocalizer.IStringLocalizer_getFormattedLocalizedString("invalid_metric_name_2P", inSource, ex.getMessage());
            fFeedback.error(fModule, s);
        } catch (IllegalMetricTypeException ex) {
            String s = fLocalizer.IStringLocalizer_getFormattedLocalizedString("invalid_metric_type_2P", inSource, ex.getMessage());
            fFeedback.error(fModule, s);
        }
        return null;
    }


    // Return the data type, given the data passed to enqueueCustomMetricData()
    private int getType(String inString) {
        // One angle bracket at either end is enough to choose XML, so "a=<b>" is parsed as XML,
        // not as a metric.
        if (inString != null && inString.length() > 0 && (inString.charAt(0) == '<' || inString.charAt(inString.length() - 1) == '>')) {
            return kXMLDataStream;
        } else {
            return kSimpleDataStream;
        }
    }


    // Parse sequence from enqueueCustomMetricData()
    
    private Object parseSimpleResults(String inString) throws IllegalValueException, IllegalDataFormatException, IllegalMetricNameException, IllegalMetricTypeException {
        // A single U+FFFD anywhere rejects the whole string.
        if (!getIfDataValid(inString)) {
            throw new IllegalDataFormatException("Bad data, string " + inString + " contains invalid characters");
        }
        int eventDataStart = getEventDataStartIndex(inString);
        if (eventDataStart == -1) {
            return parseSimpleMetricResults(inString);
        } else {
            return parseSimpleEventResults(inString, eventDataStart);
        }
    }

    /*
     * Checks for the existence of the event prefix at the beginning of inString.  If
     * found, returns a non-negative index to the beginning of parameter data.  Otherwise,
     * returns -1.
     */
    private int getEventDataStartIndex(String inString) {
        // The prefix must be non-empty and is compared after trimming and lower-casing. "Event :x"
        // counts as an event, ":x" does not.
        int delimIndex = inString.indexOf(kEventPrefixDelimiter);
        if (delimIndex > 0) {
            String maybeEventPrefix = inString.substring(0, delimIndex).trim().toLowerCase(); 
            if (maybeEventPrefix.equals(kEventPrefix)) {
                // Skips whitespace after the colon. For "event: type=x" the colon is at 5 and the
                // result is 7.
                do {
                    delimIndex++;
                } while (delimIndex < inString.length() && Character.isWhitespace(inString.charAt(delimIndex)));
                return delimIndex;
            }
        }
        return -1;
    }
    
    // Check for characters in the string that indicate a SocketAppender
    // custom metric sent too much data.
    private boolean getIfDataValid(String inString) {
        return (inString.indexOf(REPLACEMENT_CHAR) == -1);
    }

    /**
     * Parses '&'-separated key=value pairs. The "type" pair also selects the recorder: "event:
     * type=login&user=bob" gives {type=login, user=bob} with type login. For a duplicate key the
     * last value wins.
     */
    EventRecorder parseSimpleEventResults(String inputString, int parameterStartIndex) throws IllegalDataFormatException
    {
		// parses URL-encoded key=value pairs separated by '&'
		String decoded = inputString;
        try {
            // The whole input is decoded, but parameterStartIndex was measured on the undecoded
            // string.
            decoded = URLDecoder.decode(inputString);
        } catch (Exception ex) {
            // if we cannot decode then leave the string as is
        }
        Map eventData = new HashMap(); 
        int startIndex = parameterStartIndex;
        // do caching of length
        int endString = decoded.length();
        int endIndex = decoded.indexOf('&', startIndex);
        if (endIndex == -1) {
            endIndex = endString;
        }
        String eventType = null;
        boolean timeToFinish = false;
        do {
            int equalsIndex = decoded.indexOf('=', startIndex);
            // error checking
            if (equalsIndex == -1 || equalsIndex >= endIndex) {
                throw new IllegalDataFormatException("Bad event data format: missing '='");
            }
            String key = decoded.substring(startIndex, equalsIndex);
            String value = decoded.substring(equalsIndex + 1, endIndex);
            eventData.put(key, value);
            if (key.equals(kTYPE_XML_ATTR)) {
                eventType = value;
            }
            // Moves past the '&'. Reaching the end of the string ends the loop.
            startIndex = endIndex + 1;
            if (startIndex < endString) {
                endIndex = decoded.indexOf('&', startIndex);
                if (endIndex == -1) {
                    endIndex = endString;
                }
            } else {
                // finished entire string so prepare to exit the loop
                timeToFinish = true;
            }
        } while (timeToFinish != true);
        if (eventType == null) {
            throw new IllegalDataFormatException("Missing event type");
        }
        EventRecorder recorder = EventRecorderFactory.getEventRecorder(eventType);
        recorder.addEventData(eventData);
        return recorder;
    }


    /**
     * The name is trimmed and the value is not. "cpu=42" and "n=-5" become IntCounter. "state=up",
     * "a= 5" and "x=" (empty value) become StringEvent, because parseLong rejects them.
     */
    private DataRecorder parseSimpleMetricResults(String inString) throws IllegalValueException, IllegalDataFormatException, IllegalMetricNameException, IllegalMetricTypeException {
        int length = inString.length();
        // The string has to be in the form key=value
        int index = inString.indexOf('=');
        // No '=' means something is wrong.
        if (index == -1) {
            throw new IllegalDataFormatException(inString);
        }
        //  Extract the metric name and value
        String name = inString.substring(0, index).trim();
        String value = "";
        // Numeric values default to IntCounter, anything else becomes a StringEvent.

        String type = "IntCounter";

        if (index < length) {
            value = inString.substring(index + 1);
        }

        try {
            Long.parseLong(value);                   
        } catch (NumberFormatException nfe) {
            type = "StringEvent";
        }
        DataRecorder recorder = findOrCreateMetric(name, type);
        recorder.recordValue(value);
        // Last-update time is stored under the bare name, not under the name+type key used by
        // fMetricTable.
        allMetrics.put(name, System.currentTimeMillis());
        return recorder;
    }

    

    /**
     * Given the specified data, a map entry is created when it doesn't already
     * exist or has been removed.
     * 
     * @param inName
     *            - name to use for the data
     * @param inType
     *            - type of recorder to create
     * @return Returns the existing or newly created recorder
     */
    @Override
	public DataRecorder findOrCreateMetric(String inName, String inType) throws IllegalMetricNameException, IllegalMetricTypeException {
        // Lookup and creation run under one lock, so concurrent callers with the same key share
        // one recorder.
        synchronized (fMetricTable) {
            String key = null;
            if(fMetricCaseSensitive) {
                key = inName + '_' + inType;
            } else {
                // With case-insensitive metrics, "CPU" with "IntCounter" becomes the key
                // "cpu_intcounter", so it matches "cpu" with "intcounter".
                key = (inName + '_' + inType).toLowerCase();
            }
            DataRecorder result = (DataRecorder) fMetricTable.get(key);
            // A recorder flagged as removed is replaced, so the next value starts a fresh metric
            // under the same key.
            if (null == result || result.isRemoved() ) {
                // This metric either doesn't exist or has been flagged as
                // needing to be replaced, so create a new one.
                DataRecorder newRecorder = DataRecorderFactory.createDataRecorderForType(inType, inName);    
                result = newRecorder;
                fMetricTable.put(key, result);
            }
            return result;
        }
    }

    /**
     * Parse the given XML and records the metric value into the appropriate
     * metric.
     * 
     * @param inString
     *            the XML string
     */
    Object parseXMLResults(String inString) throws IllegalValueException, IllegalDataFormatException, IllegalMetricNameException, IllegalMetricTypeException {
    	try {
         	String strName = null;
        	String strValue = null;
        	String strType = null;
        	
        	Element docRoot = getXMLDocRoot(inString);
        
        	// Metrics and events are handled here; other root elements go to registered handlers.
            Node metric = (Node) docRoot;
            // Only element roots are accepted. Anything else is rejected as bad format.
            if (metric.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
                throw new IllegalDataFormatException(inString);
            }
            
            // Parse the root element's name
            if (metric.getNodeName().equals(kMETRIC_XML_TAG)) {
                // Copy the element names
                strName = ((Element)metric).getAttribute(kNAME_XML_ATTR);
                strValue = ((Element)metric).getAttribute(kVALUE_XML_ATTR);
                strType = ((Element)metric).getAttribute(kTYPE_XML_ATTR);
                
                if (strName == null || strValue == null || strType == null) {
                    throw new IllegalDataFormatException(inString);
                }

                DataRecorder result = findOrCreateMetric(strName, strType);
                result.recordValue(strValue);
                allMetrics.put(strName, System.currentTimeMillis());
                return result;

            } else if (metric.getNodeName().equals(kEVENT_XML_TAG)) {
                // The event's resource attribute becomes the event type. The current time is the
                // default start when no startTime attribute is given.
                TransactionComponentData data = buildComponentData(metric, System.currentTimeMillis());
                if (data == null) {
                    throw new IllegalDataFormatException(inString);
                }
                String eventType = data.getResource();
                EventRecorder recorder = EventRecorderFactory.getEventRecorder(eventType);
                recorder.addEvent(data);
                return recorder;
            } else {
            	 parseWithRegXMLHandler(docRoot, inString);
            }
    	} catch (DOMException dex) {
    		// DOM, SAX and I/O failures are all rethrown as the one format exception that
    		// parseResults reports.
    		throw new IllegalDataFormatException(inString, dex);
    	} catch (SAXException saxe) {
    		throw new IllegalDataFormatException(inString, saxe);
    	} catch (IOException ioe) {
    		throw new IllegalDataFormatException(inString, ioe);
    	}
        return null;
    }

    /**
     * Parse the input string and extracts the doc element if parsable.
     * 
     * @param inputString the XML string
     * @return the document element, or null if no parser is available
     */
    Element getXMLDocRoot(String inputString) throws IllegalDataFormatException, SAXException, IOException {
        Element docRoot = null;
        if (docBuilder != null) {
            // A DocumentBuilder is not thread-safe, so the single shared parser is used by one
            // thread at a time.
            synchronized (docBuilder) {
                // The string is turned into bytes with the platform default charset before
                // parsing.
                Document doc = docBuilder.parse(new ByteArrayInputStream(inputString.getBytes()));
                if(doc == null) {
                    return null;
                } 
                docRoot = doc.getDocumentElement();
            }
        }
        return docRoot;
    }
    
    /*
     * Parse one event or calledComponent XML element
     */
    TransactionComponentData buildComponentData( Node node, long inInitialTimeStamp) throws IllegalDataFormatException {
        // Any exception, including a missing resource, is sent to fFeedback and null is returned.
        TransactionComponentData result = null;
        try {
            SortedNodes sn = sortNodeInfo(node);
            AttributeInfo ai = getAttributeInfo(sn.attrs, inInitialTimeStamp);
            if (ai == null) {
                throw new IllegalDataFormatException("No resource element in stream");
            }
            Map parms = getParams(sn.params);
            if (parms == null) {
                parms = TransactionComponentData.kNoParameters;
            }
            // Children start from this element's effective start. With parent startTime=1000 and
            // offset=50, a child with only offset=20 starts at 1070.
            TransactionComponentData[] calledComps = getCalledComponents(sn.calledComponents, ai.getStartTime());
            if (calledComps == null) {
                calledComps = TransactionComponentData.kNoCalledComponents;
            }
            result = new TransactionComponentData(ai.resource, ai.getStartTime(), ai.duration, parms, calledComps);
        } catch( Exception e ) {
            fFeedback.error( e );
        }
        return result;
    }
    

	/*
	 * Parses the document and looks for a matching root tag in list of registered event recorders
	 */
	private void parseWithRegXMLHandler(Element docRoot, String inputString) throws IllegalDataFormatException {
		// Parse the root element name and see if a IXMLHandler exists
		// if one not found then the data is rejected
		if (docRoot.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
			String docRootName = docRoot.getNodeName();
			// The Hashtable synchronizes each get and put individually. Only the wait below uses
			// lockRegister.
			IXMLHandler handler = (IXMLHandler) fXMLDataHandlers.get(docRootName);

			if (handler == null) {
				 // Wait synchronous for specified period of time or when extension registers with plugin
				for (int i = 0; handler == null && i < INITALIZATION_RETRY; i++, 
						 handler = (IXMLHandler) fXMLDataHandlers.get(docRootName)) {
					synchronized (lockRegister) {
						try {
							fFeedback.verbose(i + " Waiting " + INITALIZATION_WAIT + "ms for initialization of extension able to handle " + docRootName);
							// Wakes early when registerXMLDataHandlerInternal calls notifyAll. An
							// interrupt only ends the current wait, and the retries go on.
							lockRegister.wait(INITALIZATION_WAIT);
						} catch (InterruptedException e) {
							// log no exception
						}
					}
					
				}

				 // Put a place holder now so we come here fast
				if (handler == null) {
					// The local handler stays null here, so this first document is rejected by the
					// throw at the end of the method.
					fXMLDataHandlers.put(docRootName, new MissingXMLHandlerPlaceholder());
				}			
			}
			
			// reject if the handler class is the placeholder else invoke handler
			if (handler != null) {
				if (handler instanceof MissingXMLHandlerPlaceholder) {
					throw new IllegalDataFormatException(inputString);
				} else {
					handler.handleData(inputString);
					return;
				}
			}
		}
		// Reached for a non-element root or after the wait times out.
		throw new IllegalDataFormatException(inputString);
	}

    /**
     * sortNodeInfo always supplies a list, so an element without params gets an empty map here.
     * For a duplicate param name the last value wins.
     */
    private Map getParams(List params) throws IllegalDataFormatException {
        Map result = null;
        if (params != null) {
            result = new HashMap();
            for (Iterator it = params.iterator(); it.hasNext();) {
                Node currParamNode = (Node)it.next();
                NamedNodeMap parmAttrs = currParamNode.getAttributes();
                Node pName = parmAttrs.getNamedItem(kNAME_XML_ATTR);
                Node pValue = parmAttrs.getNamedItem(kVALUE_XML_ATTR);
                if (pName == null || pValue == null) {
                    throw new IllegalDataFormatException("Badly-formed param node");
                }
                result.put(pName.getNodeValue(), pValue.getNodeValue());
            }
        }
        return result;
    }
    
    /**
     * Returns null when there are no children, so the caller substitutes kNoCalledComponents.
     * Nesting is handled by recursing through buildComponentData.
     */
    private TransactionComponentData[] getCalledComponents(List children, long ts) throws IllegalDataFormatException {
        TransactionComponentData[] result = null;
        if (children != null) {
            List calledComps = new ArrayList();
            for (Iterator it = children.iterator(); it.hasNext();) {
                Node currCalledCompNode = (Node)it.next();
                TransactionComponentData childDescription = buildComponentData(currCalledCompNode, ts);
                calledComps.add(childDescription);
            }
        
           if (calledComps.size() > 0) {
               result = new TransactionComponentData[calledComps.size()];
               result = (TransactionComponentData[]) calledComps.toArray(result);
           }
        }
            
        return result;
    }

    private SortedNodes sortNodeInfo(Node parent) {
        SortedNodes result = new SortedNodes();
        List attrs = new ArrayList(3);
        List params = new ArrayList();
        List calledComponents = new ArrayList();
        result.attrs = attrs;
        result.params = params;
        result.calledComponents = calledComponents;
        
        // Only direct children are examined. Text, comments and elements other than param or
        // calledComponent are ignored.
        NodeList childList = parent.getChildNodes();
        int nChildren = childList.getLength();
        for (int i = 0; i < nChildren; i++) {
            Node childNode = childList.item(i);
            short childType = childNode.getNodeType();
            switch (childType) {
                case org.w3c.dom.Node.ELEMENT_NODE:
                    if (childNode.getNodeName().equals(kPARAM_XML_TAG)) {
                        params.add(childNode);
                    } else if  (childNode.getNodeName().equals(kCALLED_COMPONENT_XML_TAG)) {
                        calledComponents.add(childNode);
                    }
                    break;
                default:
                    break;
            }
        }
        // All attributes are kept. getAttributeInfo picks out the ones it knows.
        NamedNodeMap nodeAttrs = parent.getAttributes();
        if (attrs != null) {
            for (int i = 0; i < nodeAttrs.getLength(); i++) {
                attrs.add(nodeAttrs.item(i));
            }
        }
        
        return result;
    }

    
    private AttributeInfo getAttributeInfo(List attrs, long inInitialStartTime) {
        AttributeInfo result = null;
        AttributeInfo workingCopy = new AttributeInfo(inInitialStartTime);
        if (attrs != null) {
            for (Iterator iterator = attrs.iterator(); iterator.hasNext();) {
                Node attr = (Node)iterator.next();
                // Without a resource attribute the whole element is treated as invalid, because
                // null is returned below.
                if (attr.getNodeName().equals(kRESOURCE_XML_ATTR)){
                    workingCopy.resource = attr.getNodeValue();
                } else if (attr.getNodeName().equals(kTIMESTAMP_XML_ATTR)) {
                    String nodeVal = attr.getNodeValue();
                    try {
                        // startTime may be a date in the default locale format or epoch
                        // milliseconds. If neither parses, the inherited start time stays.
                        Date realTimestamp;
                        synchronized (fDateFormat) {
                            realTimestamp = fDateFormat.parse(nodeVal);
                        }
                        workingCopy.setStartTime(realTimestamp.getTime());
                    } catch (ParseException pe) {
                        try {
                            long timeInMillis = Long.parseLong(nodeVal);
                            workingCopy.setStartTime(timeInMillis);
                        } catch (NumberFormatException nfe) {
                            // log no exception
                        }
                    }
                } else if (attr.getNodeName().equals(kOFFSET_XML_ATTR)) {
                    // An offset or duration that is not a number is ignored, leaving 0.
                    try {
                        long offset = Long.parseLong(attr.getNodeValue());
                        workingCopy.setOffset(offset);
                    } catch (NumberFormatException nfe) {
                     // log no exception
                    }
                } else if (attr.getNodeName().equals(kDURATION_XML_ATTR)) {
                    try {
                        long realDuration = Long.parseLong(attr.getNodeValue());
                        workingCopy.duration = realDuration;
                    } catch(NumberFormatException nfe) {
                        // log no exception
                    }
                }
            }
        }
        if (workingCopy.resource != null) {
            result = workingCopy;
        }
        return result;
    }

    /**
     *  Helper method used to create an XML Parser to parse all our XML incoming to the agent 
     **/
    private void initializeDocumentBuilder() {
        try {
             DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
             
             /**
              * The following code overrides default parse behavior and disables 
              * the processing of DOCTYPE and External Entities 
              */
             documentBuilderFactory.setFeature(kDISALLOW_DOC_TPE, true);
             documentBuilderFactory.setFeature(kGENERAL_EXTERNAL_ENTITIES, false);
             documentBuilderFactory.setFeature(kPARAMETER_EXTERNAL_ENTITIES, false);
             documentBuilderFactory.setXIncludeAware(false);
             documentBuilderFactory.setExpandEntityReferences(false);
             docBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
           // If any feature is unsupported, docBuilder stays null and getXMLDocRoot returns null
           // for all XML input.
           fFeedback.error(e);                
        }
        // Created outside the try so handler registration and date parsing still work when parser
        // setup fails.
        fXMLDataHandlers = new Hashtable();
        fDateFormat = DateFormat.getDateInstance();
    }
    
    /**
     * Registers a handler for XML data with the given root element name and
     * wakes up any parsing waiting for it.
     * 
     * @param elementName Name of event recorder i.e root element name in XML
     * @param handler the handler for that root element
     */
    public void registerXMLDataHandlerInternal( String elementName, IXMLHandler handler ) {
    	// Overwrites any placeholder, so a handler registered after a timeout takes effect for
    	// later documents.
    	synchronized (lockRegister) {
    		fXMLDataHandlers.put(elementName, handler);
    		lockRegister.notifyAll();
    	}
    }

	@Override
	public IndexedProperties getProperties() {
		return fProperties;
	}

	@Override
	public IModuleFeedbackChannel getFeedback() {
		return fFeedback;
	}

	@Override
	public IStringLocalizer getLocalizer() {
		return fLocalizer;
	}

	@Override
	public EPAConfig getConfig() {
		return fConfig;
	}
}
