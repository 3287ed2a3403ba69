package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.UnimplementedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps cross process data (correlation id, sequence id, propagation flags and
 * optional parameters) shared between processes.
 */
public class SharedCrossProcessData implements ISharedCrossProcessData {
	
	private static IAgent fAgent;
	
	/**
	 * Keys used for cross process data and for the optional parameter map.
	 */
    public static final String kCrossProcessDataKey = "CorCrossProcessData";
    public static final String kCrossProcessSeqNoKey = "SeqNoCrossProcessData";
    public static final String kTransactionPropagationFlag = "TransactionPropagationFlag";
    public static final String kOutgoingSeqeunceId = "OutgoingSeqNo";
    
    public static final String kCallerName = "CallerName";
    public static final String kCallerNodeType = "CallerNodeType";
    public static final String kDependencyPropagationFlag = "DependencyPropagationFlag";
    public static final String kTxnTraceId = "TxnTraceId";
    public static final String kCallerTxnTraceTd = "CallerTxnTraceId";
    public static final String kFrontendTxnTraceTd = "FrontendTxnTraceId";

    public static final String kNonBlockingThreadTxnKey = "NBThreadTxn";
    public static final String kCallerTimestampKey = "CallerTimestamp";
    
    public static final String kLogicalCaller = "LogicalCaller";
    public static final String kLogicalCallerNodeType = "LogicalCallerNodeType";
    
    public static final String kIsAutoTraced = "IsAutoTraced";
    
    public static final String kIsOpenTracingDownStream = "isOpenTracingDownstreamTrace";
    public static final String kUpstreamGUIDCache = "UpstreamGUIDCache";
    
    

	/**
	 * implement this interface to register callbacks / function to be called
	 * when you generate / consume the cross process on outgoing event or proxy
	 * events like httpclient, jms, wbsvc.
	 * 
	 * You can call addParamOut here to add parameters
	 * 
	 * 
	 */
	public static interface ICrossProcessDataCallBack {
		public void prepareOptionalParameters(SharedCrossProcessData data);
	};
	
	/**
	 * At most 6 callbacks are kept. Further ones are dropped, and this is logged only when an
	 * agent is passed. Null is ignored.
	 */
	public static void addCrossProcessDataCallback(ICrossProcessDataCallBack cbo, IAgent agent) {
		// limit the number of registered callbacks
		if (cbo != null) {
			if (kCrossProcessDataCallBacks.size() < 6) {
				if (agent!=null) {
					agent.IAgent_getModuleFeedback().debug("Adding callback to cross process cache: size is "+kCrossProcessDataCallBacks.size());
				}

				kCrossProcessDataCallBacks.add(cbo);
			} else {
				if (agent!=null) {
					agent.IAgent_getModuleFeedback().debug("Cannot add callback to cross process cache: size is "+kCrossProcessDataCallBacks.size());
				}
			}
		}
	}
	
	public static void addCrossProcessDataCallback(ICrossProcessDataCallBack cbo) {
		addCrossProcessDataCallback(cbo, null);
	}
  
    
	/** onIncomingCrossProcessAssociation interface */
	public static interface IOnCorrelationIncomingCallBack {
		public void doOnCorrelation(SharedCrossProcessData data);
	};
	
	public static void addOnCorrelationIncomingCallback(IOnCorrelationIncomingCallBack cbo, IAgent agent) {
		// limit the number of registered callbacks
		if (cbo != null) {
			// At most 5 incoming callbacks are kept. Extra ones are dropped in the same way as for
			// cross process callbacks.
			if (kOnCorrelationCallBacks.size() < 5) {
				if (agent!=null) {
					agent.IAgent_getModuleFeedback().debug("Adding correlation incoming callback to cross process cache: size is "+kOnCorrelationCallBacks.size());
				}

				kOnCorrelationCallBacks.add(cbo);
			} else {
				if (agent!=null) {
					agent.IAgent_getModuleFeedback().debug("Cannot add correlation incoming callback to cross process cache: size is "+kOnCorrelationCallBacks.size());
				}
			}
		}
	}
	
	public static interface IPostCrossProcessCallBack {
		public void postCrossProcessCleanup(SharedCrossProcessData data);
	};

	/**
	 * Post callbacks have no limit, unlike the other two lists.
	 */
	public static void addPostCrossProcessCallback(IPostCrossProcessCallBack cb) {
		if (null != cb) {
			kPostCrossProcessCallBacks.add(cb);
		}
	}
       
    
	/**
	 * Registered callbacks notified of cross process events.
	 */
	private static final List<ICrossProcessDataCallBack> kCrossProcessDataCallBacks = new CopyOnWriteArrayList<ICrossProcessDataCallBack>();
    /**
     * Copy-on-write lists let registration run concurrently with iteration, since iterators see a
     * snapshot taken when they are created.
     */
    private static final List<IPostCrossProcessCallBack> kPostCrossProcessCallBacks = new CopyOnWriteArrayList<IPostCrossProcessCallBack>();
	private static final List<IOnCorrelationIncomingCallBack> kOnCorrelationCallBacks = new CopyOnWriteArrayList<IOnCorrelationIncomingCallBack>();

	
	/**
	 * Create new helper instance
	 * 
	 * @param correlationId
	 * @param internalSequenceID
	 * @param propagationFlag
	 * @return
	 */
	public static SharedCrossProcessData createNewInstance(String correlationId, SequenceId internalSequenceID, int propagationFlag) {
		SharedCrossProcessData corData = new SharedCrossProcessData();
		corData.setCorrelationID(correlationId);
		corData.fInternalSequenceID = internalSequenceID;
		corData.setPropagationFlag(propagationFlag);
		// Only the outgoing map is created here. The incoming map is created lazily by the
		// getters.
		corData.fOptionalParamsOut = new HashMap<String, Object>();
		return corData;
	}
	/**
	 * Convenience method to create a new instance with empty optional
	 * parameter maps.
	 * 
	 * @param correlationId
	 * @param internalSequenceIDStr
	 * @param propagationFlag
	 * @return
	 */
	public static SharedCrossProcessData createNewInstance(String correlationId, String internalSequenceIDStr, int propagationFlag) {
		SharedCrossProcessData corData = new SharedCrossProcessData();
		corData.setCorrelationID(correlationId);
		corData.createSeqID(internalSequenceIDStr);
		corData.setPropagationFlag(propagationFlag);
		corData.fOptionalParamsOut = new HashMap<String, Object>();
		corData.fOptionalParamsIn = new HashMap<String, Object>();
		return corData;
	}
	
	/**
	 * Helper method to create a CrossProcess helper instance from another
	 * instance; the sequence id and the optional parameters are copied too.
	 * @param other
	 * @return
	 */
	public static SharedCrossProcessData createNewInstance(SharedCrossProcessData other) {
		SharedCrossProcessData corData = new SharedCrossProcessData();
		corData.setCorrelationID(other.getCorrelationID());
		corData.createSeqID(other.getSeqID());
		corData.setPropagationFlag(other.getPropagationFlag());
		corData.fOptionalParamsIn = new HashMap<String, Object>();
		// The source's maps are copied, so later changes to either instance do not affect the
		// other.
		if (other.fOptionalParamsIn != null){
			corData.fOptionalParamsIn.putAll(other.fOptionalParamsIn);
		}
		corData.fOptionalParamsOut = new HashMap<String, Object>();
		if (other.fOptionalParamsOut != null){
			corData.fOptionalParamsOut.putAll(other.fOptionalParamsOut);

		}
		return corData;
	}

	/** instance fields */
	private boolean fCorrelationIdRemotelyGen = false;
	private boolean fFirstInProcessFlag = true;
	private boolean fIsCrossThreadId = false;
	private int fPropagationFlag = 0;
	/**
	 * Null means no incoming flag has been seen, which differs from an explicit 0.
	 */
	private Integer fIncomingPropagationFlag = null;
	private int fDepPropagationFlag  = 0;
	private String fOutgoingCallerNodeId = "";
	private String fIncomingCalledByNodeId = "";
	private String fOutgoingCallerNodeType = "";
	private String fIncomingCalledByNodeType = "";
	private int fCorrelationCount = 0;
	private Map<String, Object> fOptionalParamsIn;
	private Map<String, Object> fOptionalParamsOut;

	private volatile int fComponentCount;
	private volatile String fComponentIdPrefix = null;
	private volatile boolean allowedIncreaseComponentIdFlag = true;
	private volatile boolean snapshotGenerated = false;
	
	public void markNextCrossProcessCallAsNonBlocking(){
		addParamOut(kNonBlockingThreadTxnKey, "true");
	}

	/**
	 * This returns the count before the increment, while decrementCorrelationCount() returns it
	 * after. For example, from 0, increment returns 0 and a following decrement returns 0.
	 */
	public int incrementCorrelationCount(){
		return fCorrelationCount++;		
	}	
	
	public int decrementCorrelationCount(){
		return --fCorrelationCount;
	}
	
	public void allowedIncreaseComponentId(){
		allowedIncreaseComponentIdFlag = true;
	}
	
	public boolean isSnapshotGenerated() {
		return snapshotGenerated;
	}

	public void setSnapshotGenerated(boolean snapshotGenerated) {
		this.snapshotGenerated = snapshotGenerated;
	}

	/**
	 * A locally generated id is set only when none is present, and it does not mark the id as
	 * remote. A non-local id follows the rules of setCorrelationID(String).
	 */
	public void setCorrelationID(String corID, boolean locallyGen){
		if(locallyGen){
			if(fCorrelationId == null){
				fCorrelationId = corID;
			}
			else{
				if(fAgent.IAgent_getModuleFeedback().isDebugEnabled()){
					fAgent.IAgent_getModuleFeedback().debug("SharedCrossProcessData  setCorrelationID : attempt to override correlationID  locally generated one with another existing GUID ");
				}
			}
		}
		else{
			setCorrelationID(corID);
		}
	}

	@Override
	public void setCorrelationID(String corID) {
		if (fCorrelationId == null) {
			fCorrelationId = corID;
			fCorrelationIdRemotelyGen = true;

		} else if (fCorrelationIdRemotelyGen) {
			if (fCorrelationId != null && corID.equals(fCorrelationId)) {
				try {
					IAgent agent = AgentShim.getAgent();
					agent.IAgent_getModuleFeedback().debug("SharedCrossProcessData correlationId already set, but the same");
				} catch (AgentNotAvailableException e) {
					e.printStackTrace();
				}
				
			} else {
				Assertion.wilyAssert(false);
			}
		} else {// locally generated id: replace it with the remotely generated one
			fCorrelationIdRemotelyGen = true;
			fCorrelationId = corID;
		}
	}
	
	/**
	 * This always marks the id as remote. It returns true only when an existing id was replaced.
	 */
	public boolean overrideCorrelationId(String corId){
		{
			fCorrelationIdRemotelyGen = true;
			if (fCorrelationId == null) {
				fCorrelationId = corId;
				return false;
			}
			else{
				fCorrelationId = corId;
				return true;
			}
		}
	}

	@Override
	public String getCorrelationID() {
		return fCorrelationId;
	}

	/**
	 * add value to the new optional parameters,
	 * replacing any previous value for the key
	 * @param key
	 * @param value
	 */
	public void addParamOut(String key, String value){
		if(fOptionalParamsOut == null){
			fOptionalParamsOut = new HashMap<String, Object>();
		}
		fOptionalParamsOut.put(key, value);
	}
	
	/**
	 * add value to the new optional parameters,
	 * replacing any previous value for the key
	 * @param key
	 * @param value
	 */
	public void addParamOut(String key, List<String> value){
		if(fOptionalParamsOut == null){
			fOptionalParamsOut = new HashMap<String, Object>();
		}
		fOptionalParamsOut.put(key, value);
	}

	public void addParamOut(String key, CrossCorrelationStringParameterProvider value){
		if(fOptionalParamsOut == null){
			fOptionalParamsOut = new HashMap<String, Object>();
		}
		fOptionalParamsOut.put(key, value);
	}

	public void addParamOut(String key, CrossCorrelationListParameterProvider value){
		if(fOptionalParamsOut == null){
			fOptionalParamsOut = new HashMap<String, Object>();
		}
		fOptionalParamsOut.put(key, value);
	}

	/**
	 * Get an outgoing String param, resolving a string provider if one was added
	 */
	@SuppressWarnings("unchecked")
	public String getStringParamOut(String key){
		// A missing map is created here so that later addParamOut() calls find it. The result for
		// this call is null.
		if(fOptionalParamsOut == null){
			fOptionalParamsOut = new HashMap<String, Object>();
			return null;
		}
		Object result =  fOptionalParamsOut.get(key);
		if (result instanceof String)
			return (String) result;
		// A provider is resolved once and its value cached under the key, so getParam() runs at
		// most once per key while the value stays in the map.
		if (result instanceof CrossCorrelationStringParameterProvider) {
			// resolved lazily and cached in place of the provider
			String param = ((CrossCorrelationStringParameterProvider)result).getParam(key);
			fOptionalParamsOut.put(key, param);
            return param;
		}
		return null;
	}
    
	/**
	 * Like {@link #getStringParamOut(String)} but for getting either String or List with future extensions possible.
	 */
	@SuppressWarnings("unchecked")
	public Object getObjectParamOut(String key){
		if(fOptionalParamsOut == null){
			fOptionalParamsOut = new HashMap<String, Object>();
			return null;
		}
		Object result =  fOptionalParamsOut.get(key);
		if (result instanceof CrossCorrelationStringParameterProvider) {
			// resolved lazily and cached in place of the provider
			String param = ((CrossCorrelationStringParameterProvider)result).getParam(key);
			fOptionalParamsOut.put(key, param);
			return param;
		}
		if (result instanceof CrossCorrelationListParameterProvider) {
			// resolved lazily and cached in place of the provider
			List<String> param = ((CrossCorrelationListParameterProvider)result).getParam(key);
			fOptionalParamsOut.put(key, param);
			return param;
		}
		return result; // null or the stored value
	}

	/**
	 * Get an outgoing List param, resolving a list provider if one was added
	 */
	@SuppressWarnings("unchecked")
	public List<String> getListParamOut(String key){
		if(fOptionalParamsOut == null){
			fOptionalParamsOut = new HashMap<String, Object>();
			return null;
		}
		Object result =  fOptionalParamsOut.get(key);
		// The cast is unchecked, so a List holding non-String elements is returned as is.
		if (result instanceof List)
			return (List<String>) result;
		if (result instanceof CrossCorrelationListParameterProvider) {
			// resolved lazily and cached in place of the provider
			List<String> param = ((CrossCorrelationListParameterProvider)result).getParam(key);
			fOptionalParamsOut.put(key, param);
            return param;
		}
		return null;
	}
	
	public String getStringParamIn(String key){
		if(fOptionalParamsIn == null){
			fOptionalParamsIn = new HashMap<String, Object>();
		}
		Object result =  fOptionalParamsIn.get(key);
		if (result instanceof String)
			return (String) result;
		return null;
	}	
	
	public List<String> getListParamIn(String key){
		if(fOptionalParamsIn == null){
			fOptionalParamsIn = new HashMap<String, Object>();
		}
		Object result =  fOptionalParamsIn.get(key);
		if (result == null)
			return null;
		if (result instanceof List)
			return (List<String>) result;
		return null;
	}	

	public void removeParamOut(String key){
		if(fOptionalParamsOut != null){
			fOptionalParamsOut.remove(key);
		}
	}

	/**
	 * This shares the other instance's incoming map rather than copying it.
	 */
	public void copyOptionalParamsIn(SharedCrossProcessData passedSharedData) {
		copyOptionalParamsIn(passedSharedData.fOptionalParamsIn);
	}

	/**
	 * The map itself is stored, not copied. Later changes, including clear(), affect every holder
	 * of that map.
	 */
	public void copyOptionalParamsIn(Map<String, Object> params) {
		fOptionalParamsIn = params;
	}
	
	public int getDependencyPropagationFlag() {
		return fDepPropagationFlag;
	}
	
	/**
	 * Only 1 is accepted. Once set, the flag stays 1 until clear().
	 */
	public void setDependencyPropagationFlag(int depFlag){
		if(depFlag == 1){
			fDepPropagationFlag = depFlag;
		}
	}
	
	public String getOutgoingCallerNodeId(){
		return fOutgoingCallerNodeId;
	}
	
	public void setOutgoingCallerNodeId(String callerNodeId){
		fOutgoingCallerNodeId = callerNodeId;
	}
	
	public String getOutgoingCallerNodeType(){
		return fOutgoingCallerNodeType;
	}
	
	public void setOutgoingCallerNodeType(String callerNodeType){
		fOutgoingCallerNodeType = callerNodeType;
	}

	public String getIncomingCalledByNodeId(){
		return fIncomingCalledByNodeId;
	}
	
	public void setIncomingCalledByNodeId(String nodeId){
		fIncomingCalledByNodeId = nodeId;
	}
	
	public String getIncomingCalledByNodeType(){
		return fIncomingCalledByNodeType;
	}
	
	public void setIncomingCalledByNodeType(String nodeType){
		 fIncomingCalledByNodeType =nodeType;
	}
	
	public int getPropagationFlag() {
		return fPropagationFlag;
	}

	/**
	 * set the correlation flag
	 * 
	 * @param propagationFlag
	 */
	public void setPropagationFlag(int propagationFlag) {
		if (fPropagationFlag == 1 && propagationFlag == 0) {
			Assertion.wilyAssert(false);
		}
		fPropagationFlag = propagationFlag;
	}
	
	/**
	 * The first value is always taken. After that only 1 can overwrite it, so once 1 it stays 1.
	 */
	public void setIncomingPropagationFlag(int propagationFlag){
		if(propagationFlag == 1 || fIncomingPropagationFlag == null){
			fIncomingPropagationFlag = propagationFlag;
		}
	}

	@Override
	public Boolean isMarkedForSympatheticCrossJVMTracing() {
		// A null result means no incoming propagation flag has been recorded yet.
		return fIncomingPropagationFlag == null ? null :
			(fIncomingPropagationFlag.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE);
	}
	
	@Override
	public void markForSympatheticCrossJVMTracing(ISharedCrossProcessData currentSharedData, IModuleFeedbackChannel logger) {
		throw new UnimplementedException("Please use setPropagationFlag API");
	}

	@Override
	public void createSeqID(){
		fInternalSequenceID = new SequenceId();
	}

	@Override
	public void createSeqID(String internalSequenceIDStr){
		// A null or empty id falls back to "1".
		if (internalSequenceIDStr == null || internalSequenceIDStr.isEmpty()) {
			internalSequenceIDStr = "1";
		}
		//If seq id is already set, then compare
		//with incoming seqId and use the greater one
		//
		SequenceId currentSeqId = getSeqID();
		if(currentSeqId == null){
			fInternalSequenceID = new SequenceId(internalSequenceIDStr);
		}
		else{
			SequenceId newSeqID = new SequenceId(internalSequenceIDStr);
			// The greater of the current and incoming ids wins, and an equal incoming id replaces
			// the current one.
			if(newSeqID.compareTo(currentSeqId) >= 0){
				fInternalSequenceID = newSeqID;
			}
		}		
	}
	
	@Override
	public SequenceId getSeqID(){
		return fInternalSequenceID;
	}


	public void createSeqID(SequenceId seqId){
		if (seqId == null) {
			fInternalSequenceID = new SequenceId();
		}
		else {
			// The argument is wrapped in a new SequenceId instead of keeping the caller's
			// reference. A null argument produces a fresh id.
			fInternalSequenceID = new SequenceId(seqId);
		}
	}


	/**
	 * increments the outgoing sequenceId part prior to it be used for outgoing traffic
	 */
	public void incrementSequenceId(){
		if(fInternalSequenceID != null){
			fInternalSequenceID.incrementOutgoingLevel();
		}
	}

	/**
	 * To update seqID prior it be used for outgoing traffic
	 * @param feedback
	 */
	private SequenceId safeUpdateSeqIDforOutgoingProcess(IModuleFeedbackChannel feedback) {
		// Every call advances the outgoing level, so it should be called once per outgoing
		// request. A missing id is created first and then advanced.
		if (fInternalSequenceID != null){
			fInternalSequenceID.incrementOutgoingLevel();
		}
		else{
			createSeqID();
			fInternalSequenceID.incrementOutgoingLevel();
			feedback.debug("SharedCrossProcessData: updateSeqIDforOutgoingProcess" +
					" there was no pre-existing SequenceId, creating a new one");
		}
		return fInternalSequenceID;
	}

	/**
	 * to retrieve seqID during outgoing traffic
	 */
	@Override
	public SequenceId retrieveSeqIDforOutgoingProcess(IModuleFeedbackChannel feedback){
		return safeUpdateSeqIDforOutgoingProcess(feedback);
	}

	/**
	 * Writes the correlation id, the outgoing sequence id and the propagation
	 * flag to the stream, each string prefixed by its length.
	 */
	public static void writeStream(ByteArrayOutputStream stream, SharedCrossProcessData data) throws IOException {
		// Each length goes out as a single byte, because write(int) keeps only the low 8 bits.
		// Strings therefore must stay under 256 characters. The length counts chars, so it matches
		// the byte count only when getBytes() yields one byte per char.
		stream.write(data.getCorrelationID().length());
		stream.write(data.getCorrelationID().getBytes());
		SequenceId seq = data.getSeqID();
		// With no sequence id, only the correlation id and one trailing flag byte are written.
		// readStream() then consumes that flag byte while skipping and returns sequence id "1"
		// with flag 0.
		if (seq != null) {
			String seqId = seq.getSequenceIdOutgoingFormat();
			if (seqId != null) {
				// The layout is length, flag, length, bytes. readStream() skips the first two of
				// these bytes and reads the second length.
				stream.write(seqId.length());
				stream.write(data.getPropagationFlag());
				stream.write(seqId.length());
				stream.write(seqId.getBytes());
			}
		}
		stream.write(data.getPropagationFlag());
	}

	/**
	 * Reads data written by {@link #writeStream(ByteArrayOutputStream, SharedCrossProcessData)}.
	 * 
	 * @return null if the stream is empty; an instance with sequence id "1" and
	 *         no propagation if no sequence id is present
	 */
	public static SharedCrossProcessData readStream(ByteArrayInputStream stream) throws IOException {
		// read() returns -1 at end of stream. An empty stream therefore yields null rather than an
		// exception.
		int stringLen = stream.read();
		if (stringLen < 0) {
			return null;
		}
		byte[] coridBytes = new byte[stringLen];
		if (stream.read(coridBytes, 0, stringLen) != stringLen) {
			throw new IOException("Corrupted correlation ID in trace data");
		}
		// skip the leading sequence id length and propagation flag
		stream.read();
		stream.read();
		stringLen = stream.read();
		if (stringLen < 0) {
			return createNewInstance(new String(coridBytes), "1", 0);
		}
		byte[] seqidBytes = new byte[stringLen];
		if (stream.read(seqidBytes, 0, stringLen) != stringLen) {
			throw new IOException("Corrupted correlation ID in trace data");
		}
		// A missing trailing flag byte is treated as 0, meaning no propagation.
		int propFlag = stream.read();
		if (propFlag < 0) {
			propFlag = 0;
		}
		return createNewInstance(new String(coridBytes), new String(seqidBytes), propFlag);
	}

	/**
	 * Serializable form of the cross process data sent to other processes.
	 */
	public static class SerializableSharedCrossProcessData implements Serializable{
		String seqId;
		String corid; 
		int propFlag;
		Map<String, Object> optionalParams;
		private static final long serialVersionUID = 77692763496594148L;
		
		SerializableSharedCrossProcessData(String corrID, String sequenceId, int pFlag, Map<String, Object> params){
			corid = corrID;
			seqId = sequenceId;
			propFlag = pFlag;
			optionalParams = prepareForSerialization(params);						
		}

		public String getCorId() {
			return corid;
		}
		
		/**
		 * This mutates the passed map in place, replacing each provider with its resolved value.
		 * Entries with a null key or value are skipped, and a null map is returned unchanged.
		 */
		private static Map<String, Object> prepareForSerialization(
				Map<String, Object> params) {
			
			if (params == null){
				return params;
			}
			
			for (Map.Entry<String, Object> e : params.entrySet()) {
				String key = e.getKey();
				Object value = e.getValue();
				if (key == null || value == null)
					continue;
				if (value instanceof CrossCorrelationStringParameterProvider) {
					e.setValue(((CrossCorrelationStringParameterProvider)value).getParam(key));
				} else if (value instanceof CrossCorrelationListParameterProvider) {
					e.setValue(((CrossCorrelationListParameterProvider)value).getParam(key));
				}
			}

			return params;
		}

	}

	/** 
	 * Synchronizes this SharedCrossProcessData with the values
	 * provided by the passed in serializable data
	 */
	public void syncCache(SerializableSharedCrossProcessData serializableData){
		
		// The fields are assigned directly, so this bypasses the conflict assertion in
		// setCorrelationID(). A null incoming id leaves the remote marker unchanged.
		fCorrelationId = serializableData.corid;
		if (fCorrelationId != null){
			fCorrelationIdRemotelyGen = true;
		}
		// set the sequence id from the incoming serializable data's outgoing sequence id
		createSeqID(serializableData.seqId);
		fPropagationFlag = serializableData.propFlag;
		fIncomingPropagationFlag = serializableData.propFlag;
		copyOptionalParamsIn(serializableData.optionalParams);
		// Incoming callbacks run last, so they see the fully synced state.
		markIncomingCorrelation();
	}

	public void doPostCrossProcessCleanup() {
		Iterator<IPostCrossProcessCallBack> callBacks = kPostCrossProcessCallBacks.iterator();
		while (callBacks.hasNext()) {
			IPostCrossProcessCallBack cbo = callBacks.next();
			cbo.postCrossProcessCleanup(this);
		}
	}

	/**
	 * Returns a Serializable representation of this SharedCrossProcessData
	 * Suitable for transport in a socket stream, ready to be reconstituted remotely.
	 */
	public SerializableSharedCrossProcessData getOutgoingSerializableInstance(){
		
		setIsCrossThreadId(false);
		{
			
			// Callbacks run before the component id is added, so a callback cannot replace "Caller
			// Component ID".
			Iterator<ICrossProcessDataCallBack> callBacks = kCrossProcessDataCallBacks.iterator();
			while (callBacks.hasNext()) {
				ICrossProcessDataCallBack cbo = callBacks.next();
				cbo.prepareOptionalParameters(this);
			}
		
			{
				// component id: a generated prefix plus a 4 digit hex component counter
					if (fComponentIdPrefix == null) {
						// The prefix is generated once and kept until setComponentCount() resets
						// it to null. The substring needs the short key to be at least 12
						// characters long.
						fComponentIdPrefix = GUIDGenerator.getInstance().generateShortKey().substring(0, 12);
					}
					int componentNum;
					// The counter advances once and then this flag is cleared below. Later
					// outgoing calls reuse the same component id until
					// allowedIncreaseComponentId() or clear() re-arms it.
					if(allowedIncreaseComponentIdFlag){
					    fComponentCount++;
					    componentNum = fComponentCount;
					}
					else{componentNum = fComponentCount;}

					int compNum = componentNum;

					// Only the low 16 bits of the counter are used, padded to 4 hex digits, so ids
					// repeat every 65536 components. For example, count 65537 gives suffix "0001",
					// and count 26 gives "001a".
					String componentId = fComponentIdPrefix	+ GUIDGenerator.toHex(compNum & 0xFFFF, 4);
					allowedIncreaseComponentIdFlag = false;

					//optional params may get changed by the callbacks, so add caller component ID after them
					addParamOut("Caller Component ID", componentId);
			}	
			
			// The copy matters because the serializable constructor resolves providers in place in
			// the map it is given. Passing the copy keeps fOptionalParamsOut holding the providers
			// themselves.
			Map<String, Object> paramsout = new HashMap<String, Object>(fOptionalParamsOut);

			if (fInternalSequenceID == null) {
				createSeqID();
			}

			// The flag sent comes from the component tracer at this moment, not from
			// fPropagationFlag.
			SerializableSharedCrossProcessData serObj = new SerializableSharedCrossProcessData(fCorrelationId, fInternalSequenceID.getCurrentOutgoingSequenceId(), 
					fAgent.IAgent_getComponentTracer().shouldCurrentTraceBePropagated() ? 1 : 0, 
					paramsout);

			return serObj;
		}
	}
	
	public void markIncomingCorrelation(){
		{
			Iterator<IOnCorrelationIncomingCallBack> callBacks = kOnCorrelationCallBacks.iterator();
			while (callBacks.hasNext()) {
				IOnCorrelationIncomingCallBack cbo = callBacks.next();
				cbo.doOnCorrelation(this);
			}
		}
	}
	
	/**
	 * i.e. returns an XPD
	 */
	public SharedCrossProcessData getOutgoingNonSerializedInstance() {
		Iterator<ICrossProcessDataCallBack> callBacks = kCrossProcessDataCallBacks.iterator();
		while (callBacks.hasNext()) {
			ICrossProcessDataCallBack cbo = callBacks.next();
			cbo.prepareOptionalParameters(this);
		}
	
		// Propagation is decided by the component tracer, not by this instance's flag.
		int propagateFlag = fAgent.IAgent_getComponentTracer().shouldCurrentTraceBePropagated() ? 1 : 0;

		// The new instance holds the same SequenceId object as this one, not a copy. The outgoing
		// parameters become the new instance's incoming ones.
		SharedCrossProcessData obj =  createNewInstance(fCorrelationId, fInternalSequenceID, propagateFlag);
		obj.fOptionalParamsIn = (new HashMap<String, Object>(fOptionalParamsOut));
		return obj;
	}

	public SharedCrossProcessData() {
		super();
		// lets cache the agent instance to speed things up
		if (fAgent == null) {
			try {
				fAgent = AgentShim.getAgent();
			} catch (AgentNotAvailableException e) {
				/* do nothing just dont have an agent available */
			}
		}
	}

	public boolean isFirstInProcessFlag() {
		return fFirstInProcessFlag;
	}
	
	public void setFirstInProcessFlag(boolean firstInProcessFlag) {
		fFirstInProcessFlag = firstInProcessFlag;
	}

	public boolean isCrossThreadId() {
		return fIsCrossThreadId;
	}
	
	public void setIsCrossThreadId(boolean val) {
		fIsCrossThreadId = val;
	}

	public void clear(){
		fInternalSequenceID = null;
		fCorrelationId = null;
		fCorrelationIdRemotelyGen = false;
		fFirstInProcessFlag = true;
		fIsCrossThreadId = false;
		fPropagationFlag = 0;
		fIncomingPropagationFlag = null;
		fDepPropagationFlag = 0;
		fOutgoingCallerNodeId = "";
		fIncomingCalledByNodeId = "";
		fOutgoingCallerNodeType = "";
		fIncomingCalledByNodeType = "";
		fCorrelationCount = 0;
		allowedIncreaseComponentIdFlag = true;
		snapshotGenerated = false;
		
		if(fOptionalParamsIn != null){
			fOptionalParamsIn.clear();
		}
		
		if(fOptionalParamsOut != null){
			fOptionalParamsOut.clear();
		}
		// This also resets the component id prefix, so the next outgoing call generates a new one.
		setComponentCount(0);
	}
	
	private String fCorrelationId;
	private SequenceId fInternalSequenceID;
	
	// key built from app names, btcId, caller agent and caller method name
	public String getCorrelationBlameKey() {
		// App names may arrive either as a list or as a single string under the same key.
		List<String> appNames = getListParamIn("AppMapAppNames");
		if (appNames == null) {
			String appName = getStringParamIn("AppMapAppNames");
			if (appName != null) {
				appNames = new ArrayList<String>(1);
				appNames.add(appName);
			}
		}
		String appNamesStr = appNames == null ? null : appNames.toString();
		String btcStr = getStringParamIn("AppMapBtcId");
		String methodName = getStringParamIn("AppMapCallerMethodName");
		String callerAgent = getStringParamIn("AppMapCallerAgent");
		// Null is returned only when all four incoming parameters are absent.
		if (appNamesStr == null && btcStr == null && methodName == null && callerAgent == null)
			return null;

		return new WilyStringBuilder(128).
			append(appNamesStr).
			append(btcStr).
			append(callerAgent).
			append(methodName).
			toString();
		}
	
	public boolean hasRemotelyGeneratedCorrelationId() {
		return fCorrelationIdRemotelyGen;
	}
	
	public void setComponentCount(int componentCount) {
		this.fComponentCount = componentCount;
		fComponentIdPrefix = null;
	}
}
