/*
 * Adds correlation headers to a traced HTTP servlet response. On the outermost startTrace it finds
 * or generates a correlation GUID and writes it to one header. It also records the GUID as a root
 * parameter and in a thread-local map. It then builds a second payload with the servlet name,
 * server IP and agent identity, stores it in the InvocationData, and writes it to a second header.
 * The outermost finishTrace fetches that payload, adds elapsed time and the backends gathered by
 * DecoratorBackendFeature, and writes the second header again. Request and response are reached
 * only through reflected methods, and each header write is skipped once the response is committed.
 */
package com.dorratra.introscope.agent.servletheaderdecorator;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.servletheaderdecorator.common.GUIDUtilsReflected;
import com.dorratra.introscope.agent.trace.HttpServletTracer.MutableInteger;
import com.dorratra.introscope.agent.servletheaderdecorator.common.PPSimpleTracer;
import com.dorratra.introscope.agent.servletheaderdecorator.common.SimpleMethodCache;
import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Decorate the servlet response with the x-wily-info header (correlation GUID)
 * and the x-wily-servlet header (servlet name, server IP, agent names,
 * response time and backends called).
 */
public class ServletHeaderDecorator extends PPSimpleTracer
{
	private final static boolean g_kbDebugMsg = false;	
	
	/**
	 * Key under which startTrace stores the servlet payload in the InvocationData, so finishTrace
	 * can fetch and complete the same object.
	 */
	private static final String kstTranInfoParamName = "com.dorratra.decorator.traninfo";  	
	
	/**
	 * Property names read from the agent's indexed properties by init_enabled and init_security.
	 */
	static final String kstAgentProfileProperty_Enabled = "introscope.agent.decorator.enabled";
	static final String kstAgentProfileProperty_Security = "introscope.agent.decorator.security";
	
	// indexes of classes and methods to be looked up by reflection
	public static final int kiMethod_getAttribute = 0;
	public static final int kiMethod_setAttribute = 1;	
	public static final int kiMethod_IAgent_getName = 2;
	public static final int kiMethod_IAgent_getHostProcessAgentTriplet = 3;	
	public static final int kiMethod_setHeader = 4;
	public static final int kiMethod_isCommitted = 5;	

	static final String kstDecoratorSecurity_Clear = "clear";
	static final String kstDecoratorSecurity_Base64 = "base64";
	static final String kstDecoratorSecurity_Encrypt1 = "encrypted";
	static final String kstDecoratorSecurity_Obfuscated = "obfuscated";

	// Methods on HttpServletRequest, HttpServletResponse and IAgent
	public static final String[] methodNames = 
	{
			"getAttribute",
			"setAttribute",
			"IAgent_getName",
			"IAgent_getHostProcessAgentTriplet",
			"setHeader",
			"isCommitted",
	};

	/**
	 * Parallel to methodNames: entry i gives the class name passed to the method cache for method
	 * i, so each kiMethod_ index must match the position in both arrays.
	 */
	public static final String[] overrideClassName =
	{
			"javax.servlet.http.HttpServletRequest",
			"javax.servlet.http.HttpServletRequest",
			null,
			null,
			"javax.servlet.http.HttpServletResponse",
			"javax.servlet.http.HttpServletResponse",
	};

	private static boolean g_bInitialized = false;

	/**
	 * Global switch checked by both trace methods. It is cleared when the security property is
	 * invalid or unreadable.
	 */
	private static boolean g_bEnabled = true;
	
	/**
	 * Encoding handed to the servlet payload. It starts at 2, the same mode the default encrypted
	 * setting maps to.
	 */
	private static int g_iSecurityMode = 2;

	static
	{
		m_methodCache = new SimpleMethodCache(methodNames.length, methodNames, overrideClassName);
	}

	// status of IAgent method 'getName'
	private static int g_iGetAgentNameState = 0;

	// ThreadLocal to manage nested startTraces - we only want to add the payload ends
	// when the highest startTrace call is finished
	private static ThreadLocal stackDepthLocal = new ThreadLocal(){
		// Each thread gets its own counter. startTrace increments it and finishTrace decrements
		// it, so only the outermost pair does the work.
		public Object initialValue() { return new MutableInteger(); } };
		
	public static final String kstTracerName = "ServletHeaderDecorator";
  
  public ServletHeaderDecorator(IAgent agent,
                                AttributeListing attributes, 
                                ProbeIdentification probeId,
                                Object info)
    throws AgentNotAvailableException
  {
    super(agent, attributes, probeId, info);
  }

	/**
	 * returns tracer name
	 */
	public String getTracerName()
	{
		return kstTracerName;
	}
	
	/**
	 * Security is read only if the enabled property left the decorator on.
	 */
	private void init(IAgent agent)
	{
		init_enabled(agent);
		if (!g_bEnabled)
			return;

		init_security(agent);
	}

	private void init_enabled(IAgent agent)
	{
		try
		{
			String enabledString;
			enabledString = agent.IAgent_getIndexedProperties().getProperty(kstAgentProfileProperty_Enabled);

			// A missing or empty property keeps the current setting. Otherwise Boolean.valueOf
			// yields true only for "true" in any case, so "yes" disables the decorator.
			if (enabledString == null || enabledString.length() == 0)
			{
				return;
			}

			g_bEnabled = Boolean.valueOf(enabledString).booleanValue();
		}
		catch (Exception e)
		{
			// On failure the previous enabled setting stays in force.
			agent.IAgent_safeReportError("Decorator: " + getTracerName() + ": Could not check for global Decorator shutoff", e);
		}
	
	}

	/**
	 * Example agent profile entries
	 * enabled=true
	 * security=clear
	 * security=obfuscated
	 * security=encrypted
	 */
	private void init_security(IAgent agent)
	{
		try
		{
			String securityString;
			// The property defaults to encrypted, so an absent entry selects mode 2.
			securityString = agent.IAgent_getIndexedProperties().getProperty(kstAgentProfileProperty_Security, kstDecoratorSecurity_Encrypt1);

			if (securityString == null || securityString.length() == 0)
			{
				return;
			}

			if (securityString.equals(kstDecoratorSecurity_Clear))
			{
				g_iSecurityMode = 0;
				return;
			}
			else if (securityString.equals(kstDecoratorSecurity_Obfuscated))
			{
				g_iSecurityMode = 1;
				return;
			}
			else if (securityString.equals(kstDecoratorSecurity_Base64))
			{
				g_iSecurityMode = 3;
				return;
			}
			else if (securityString.equals(kstDecoratorSecurity_Encrypt1))
			{
				g_iSecurityMode = 2;
				return;
			}
				
			// ELSE

			agent.IAgent_safeReportError("Decorator: " + getTracerName() + ": Invalid Decorator security mode. Disabling Decorator.", null);
			// An unrecognised value turns the decorator off for later traces rather than falling
			// back to some mode.
			g_bEnabled = false;
		}
		catch (Exception e)
		{
			agent.IAgent_safeReportError("Decorator: " + getTracerName() + ": Could not get Decorator security mode. Disabling Decorator.", e);
			g_bEnabled = false;
		}
	}

	// return what kind of reentrancy this tracer supports
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	/* (non-API)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#isShutoff()
	 * This tracer does not ever shut off and=> we always return false.
	 */
	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}	

	public void ITracer_startTrace(int iIndex,
																 InvocationData data)
	{
		if (!g_bInitialized)
		{
			init(getAgent());
		}

		// could have been turned off in init
		if (g_bEnabled == false)
			return;

		MutableInteger stackDepth = (MutableInteger)stackDepthLocal.get();
		stackDepth.inc();
		// A nested traced call on the same thread raises the depth to 2 and returns here. Only the
		// outermost call decorates.
		if (stackDepth.getValue() > 1)
			return;

		// finishTrace measures elapsed time from this stamp.
		data.storeWallClockStartTime();

		// Argument 1 of the traced method is used as the response and argument 0 as the request.
		Object response = getParameter(data, 1);

		TranInfoPayload infoPayload = new TranInfoPayload();

		Object request = getParameter(data, 0);

		//retrieve request (or response) from previous decoration
		//or generate a new one and save it on the request and the response
		String guidString = GUIDUtilsReflected.findOrGenerateAndSetGuidWithReflection(request, response, data);

		// The GUID fills slot 0 of the info payload. Unlike the servlet payload, no encoding is
		// set on this payload.
		infoPayload.addParameter(0, guidString);

		// Failures here are logged and the method goes on, so a failed info header does not stop
		// the servlet header.
		try {
			setResponseHeader(response, infoPayload, data, "x-wily-info");
	
			//save the correlation ID as a root parameter
			ComponentTracer trc = getAgent().IAgent_getComponentTracer();
			IBlameStack stk = data.getStack(trc, false);
			trc.addRootParameter(stk, "CorGUID", guidString);
		
			BTThreadLocalAdministrator.getInstance().insert("CorGUID", guidString);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			getAgent().IAgent_getModuleFeedback().error("SHD: " + getTracerName() + ": error in setting WilyInfo header", t);
		}
		
		//separate payload for the x-wily-servlet header
		TranInfoPayload servletPayload = new TranInfoPayload();

		servletPayload.setEncoding(g_iSecurityMode);

    ProbeIdentification pid = data.getProbeInformation().getProbeIdentification();
    String servletName = pid.getRuntimeSimpleClassName();
    servletPayload.addParameter(3, servletName);

    // record the IP address of this server
		try {
			// serverIp is cached on this tracer instance after the first successful lookup. On
			// UnknownHostException slot 1 is left out, and the lookup is tried again on the next
			// request.
			if (serverIp == null)
				serverIp = InetAddress.getLocalHost().getHostAddress();
	
			servletPayload.addParameter(1, serverIp);
		} catch (UnknownHostException e) {
			getAgent().IAgent_getModuleFeedback().error("SHD: " + getTracerName() + ": Could not figure out my own IP", e);
		}


		// The agent is probed once per class. State 2 means the triplet method exists, 1 means
		// only getName exists, and -1 means neither, in which case the switch below adds nothing.
		if (g_iGetAgentNameState == 0)
		{
			boolean present_getTriplet = isMethodPresent(getAgent(), kiMethod_IAgent_getHostProcessAgentTriplet, kEmptyClassArray);
			boolean present_getName = isMethodPresent(getAgent(), kiMethod_IAgent_getName, kEmptyClassArray);
			if (present_getTriplet)
			{
				g_iGetAgentNameState = 2;
			}
			else if (present_getName)
			{
				g_iGetAgentNameState = 1;
			}
			else
			{
				g_iGetAgentNameState = -1;
			}	
		}

		switch(g_iGetAgentNameState)
		{
			case 1:
				{
					String agentName = (String)getObjectResult(getAgent(), null, kiMethod_IAgent_getName);
					if (agentName != null && agentName.length() > 0)
					{
						servletPayload.addParameter(2, agentName);
					}
				}
				break;

			case 2:
				{
					// Triplet elements 0, 1 and 2 go to slots 9, 10 and 2. Null or empty elements
					// are skipped, and a null array adds nothing.
					String[] hostProcessAgentTriplet = (String[])getObjectResult(getAgent(), null, kiMethod_IAgent_getHostProcessAgentTriplet);
					if (hostProcessAgentTriplet == null)
						break;

					if (hostProcessAgentTriplet[0] != null && hostProcessAgentTriplet[0].length() > 0)
						servletPayload.addParameter(9, hostProcessAgentTriplet[0]);

					if (hostProcessAgentTriplet[1] != null && hostProcessAgentTriplet[1].length() > 0)
						servletPayload.addParameter(10, hostProcessAgentTriplet[1]);

					if (hostProcessAgentTriplet[2] != null && hostProcessAgentTriplet[2].length() > 0)
						servletPayload.addParameter(2, hostProcessAgentTriplet[2]);
				}
				break;
		}


		// Stored before the header write, so finishTrace still finds the payload if that write
		// fails.
		data.put(kstTranInfoParamName, servletPayload);

		try {
			setResponseHeader(response, servletPayload, data, "x-wily-servlet");
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			getAgent().IAgent_getModuleFeedback().error("SHD: " + getTracerName() + ": error in setting WilyServlet header (startTrace)", t);
		}
	}

	public void ITracer_finishTrace(int iIndex,
						InvocationData data)
	{
		if (g_bEnabled == false)
			return;

		MutableInteger stackDepth = (MutableInteger)stackDepthLocal.get();
		stackDepth.dec();
		// Only when the depth returns to 0, at the outermost finish, is the payload completed.
		if (stackDepth.getValue() > 0)
			return;

		Object response = getParameter(data, 1);
		
		TranInfoPayload payload = (TranInfoPayload)data.get(kstTranInfoParamName);
		// Without the payload stored by startTrace there is nothing to complete, so the header is
		// left as it was.
		if (payload == null)
		{
			getAgent().IAgent_getModuleFeedback().error("SHD: " + getTracerName() + ": cannot fetch TranInfoPayload from invocationData.  This means startTrace and finishTrace aren't communicating properly.");
			return;
		}

		// Wall-clock time since storeWallClockStartTime in startTrace, placed in slot 4.
		String servletResponseTime = String.valueOf(data.getWallClockElapsedTimeAsInt());
		payload.addParameter(4, servletResponseTime);

		addBackends(payload);
		
		try {
			// setHeader replaces the value written in startTrace, now with slots 4 and 8 added,
			// unless the response was committed in between.
			setResponseHeader(response, payload, data, "x-wily-servlet");
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			getAgent().IAgent_getModuleFeedback().error("SHD: " + getTracerName() + ": error in setting WilyServlet header (finishTrace)", t);
		}
	}	
	
	
	/**
	 * Checks the latest blame frame once more, then joins the tracked backends as host:port
	 * separated by commas in set order into slot 8. For example, db:5432 and cache:6379 give
	 * "cache:6379,db:5432". With no backends the slot gets an empty string.
	 */
	private void addBackends(TranInfoPayload payload)
	{
		StringBuilder backendListBuf = new StringBuilder();
	
		DecoratorBackendFeature decoFeature = DecoratorBackendFeatureFactory.getFeatureForCurrentThread();
		decoFeature.recordBackend();

		
		TreeSet backendSet = decoFeature.getTrackedBackends();
		
		if (backendSet != null)
		{
			Iterator iter = backendSet.iterator();
			boolean firstFlag = true;
			while (iter.hasNext())
			{
				if (firstFlag)
					firstFlag = false;
				else
					backendListBuf.append(',');
			
				TrackedBackendInfo curElem = (TrackedBackendInfo)iter.next();
				backendListBuf.append(curElem.getHost());
				backendListBuf.append(':');
				backendListBuf.append(curElem.getPort());
			}
		}
		
		payload.addParameter(8, backendListBuf.toString());
	}
	
	
	/**
	 * Per-instance cache of this server's IP address, filled lazily by startTrace.
	 */
	String serverIp = null;

	/**
	 * sets the header on the response unless the response is already committed
	 */
	private void setResponseHeader(Object response, TranInfoPayload payload, InvocationData data, String headerName) throws Exception
	{
		// Reflective arguments for setHeader(String, String). The value is filled inside the try,
		// so failures while producing the payload string reach the handlers below.
		Object argArray[];
		Class  argClassArray[];

		argArray = new Object[2];
		argClassArray = new Class[2]; 
		argArray[0] = headerName;
		argClassArray[0] = String.class;

		argClassArray[1] = String.class;
    
		Object isCommittedArgArray[];
		Class isCommittedClassArray[];
		isCommittedArgArray = new Object[0];
		isCommittedClassArray = new Class[0];

		try
		{
			// Set up with the payload
			argArray[1] = payload.toPayloadString();

			// Only set it if the response isn't committed yet
			Boolean isCommittedResult = invokeReturnsBoolean(response, data, kiMethod_isCommitted, isCommittedArgArray, isCommittedClassArray);
			
			// The header is set only when isCommitted reports false, since a committed response no
			// longer takes headers.
			if (isCommittedResult==false)
			{
				invokeReturnsVoid(response, data, kiMethod_setHeader, argArray, argClassArray);
			}
		} catch (InvalidKeyException e) {
			AgentShim.handleError(getTracerName() + ": Invalid key.", e);
		} catch (UnsupportedEncodingException e) {
			AgentShim.handleError(getTracerName() + ": Unsupported encoding.", e);
		} catch (NoSuchAlgorithmException e) {
			AgentShim.handleError(getTracerName() + ": No such algorithm.  Your JCE provider does not support the required algorithms.  Try clear text mode.", e);
		} catch (InvalidParameterSpecException e) {
			AgentShim.handleError(getTracerName() + ": Invalid parameter spec.", e);
		} catch (InvalidAlgorithmParameterException e) {
			AgentShim.handleError(getTracerName() + ": Invalid algorithm parameter.", e);
		} catch (Exception e) {
			// The javax.crypto exceptions are matched by class name instead of catch clauses, so
			// this class never names those types. Anything unmatched is rethrown, and both callers
			// catch and report it.
			String exceptionName = e.getClass().getName();
			if (exceptionName.equals("javax.crypto.BadPaddingException")) {
				AgentShim.handleError(getTracerName() + ": Bad padding.", e);
			} else if (exceptionName.equals("javax.crypto.IllegalBlockSizeException")) {
				AgentShim.handleError(getTracerName() + ": Illegal block size.", e);
			} else if (exceptionName.equals("javax.crypto.NoSuchPaddingException")) {
				AgentShim.handleError(getTracerName() + ": No such padding.  Your JCE provider does not support the required padding.  Try clear text mode.", e);
			} else {
				throw e;
			}
		}
	}
}
