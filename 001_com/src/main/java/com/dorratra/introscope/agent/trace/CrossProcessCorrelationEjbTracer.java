/*
 * Sets up and tears down the cross-process correlation context around an EJB call. startTrace
 * looks up the platform helper and initializes it. If current cross-process data then exists, it
 * records that this instance acquired the context and, unless the data is marked first-in-process,
 * increments and propagates the sequence ID. finishTrace tears down only when this instance
 * acquired the context. On platform type 0, only the tracer that claimed the per-thread flag tears
 * down, so nested tracers on the same thread leave the context alone. When the helper lookup
 * throws NameNotFoundException, startTrace passes the call to the PbdCreator singleton, which
 * records the invoked object's class, superclass and interfaces and appends skip directives to a
 * jndierrorskip.pbd file.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transactiontrace.CrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;

import javax.naming.NameNotFoundException;

/**
 * <p>
 * This is a single instance tracer that initializes the cross process correlation context. It also
 * increments the sequence ID.
 * </p>
 *
 */
public class CrossProcessCorrelationEjbTracer extends ASingleInstanceTracerFactory 
{

	/**
	 * Per-thread flag for platform type 0, starting FALSE; TRUE means some tracer on this thread
	 * has claimed the context and is responsible for tearing it down.
	 */
	private static ThreadLocal weblogicCorrelationContext = new ThreadLocal() {
		
		protected Object initialValue()
		{
			return Boolean.FALSE;
		}};
	/**
	 * Per-thread record of the tracer that claimed weblogicCorrelationContext on this thread.
	 */
	private static ThreadLocal weblogicContextOwner = new ThreadLocal();
	/**
	 * fHasAcquiredCorrelationContext is set in startTrace and read in finishTrace on this instance.
	 */
	private boolean fHasAcquiredCorrelationContext = false;
	/**
	 * Static, so each constructor overwrites it with its agent's channel; PbdCreator also logs
	 * through it.
	 */
	private static IModuleFeedbackChannel fFeedback;
	/**
	 * Set only in startTrace's NameNotFoundException handler; dumpClassInfo and execute work
	 * through this reference.
	 */
	private static volatile PbdCreator fPbdCreator;

	public CrossProcessCorrelationEjbTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		fFeedback = agent.IAgent_getModuleFeedback();
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		// The helper is looked up again here rather than kept from startTrace.
		if (fHasAcquiredCorrelationContext)
		{
			//Grab a helper that corresponds to the current platform J2EE context.
			IPlatformCrossProcessDataHelper fCrossProcessDataHelper = null;
			try {
				fCrossProcessDataHelper = CrossProcessDataHelper.getInstance().getValidEjbCrossProcessHelper();
			}
			catch (NameNotFoundException nnfe){
				fFeedback.error(nnfe);
			}
			// if there is no helper then exit gracefully
			if(fCrossProcessDataHelper == null)
				return;
			// platform type 0 is WebLogic
			if(fCrossProcessDataHelper.getPlatformType()==0)
			{
				// Compares by identity, so only the exact tracer instance that set the flag in
				// startTrace tears down.
				if(weblogicContextOwner.get() == this)
				{
					fCrossProcessDataHelper.teardown(this.getModuleFeedback());
					// Clearing both the flag and the owner lets the next outermost tracer on this
					// thread claim the context afresh.
					weblogicCorrelationContext.set(Boolean.FALSE);
					weblogicContextOwner.set(null);
					if(fFeedback.isDebugEnabled()) fFeedback.debug("CorrelationTrace: weblogicContext calling teardown");
				}
				else
				{
					if(fFeedback.isDebugEnabled())
						fFeedback.debug("CorrelationTrace: weblogicContext Not calling teardown since this is not the first executed tracer");
				}
					
			}
			else
			{
				// On other platform types, teardown runs whenever this instance acquired the
				// context, with no ownership check.
				if(fFeedback.isDebugEnabled()) fFeedback.debug("CorrelationTrace: websphereContext calling teardown");
				fCrossProcessDataHelper.teardown(this.getModuleFeedback());
			}
		}
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		boolean shouldCurrentBePropagated = false;
		IPlatformCrossProcessDataHelper fCrossProcessDataHelper = null;
		
		// get source cross process data
		try {
			fCrossProcessDataHelper = CrossProcessDataHelper.getInstance().getValidEjbCrossProcessHelper();
		}
		catch (NameNotFoundException nnfe){
			fFeedback.debug("CorrelationTrace: NameNotFoundException occurs when calling getValidEjbCrossProcessHelper() in ITracer_startTrace.");
			// Obtains the singleton before dumpClassInfo is called, since dumpClassInfo works on
			// fPbdCreator.
			fPbdCreator = PbdCreator.getPbdCreatorInstance();
			fPbdCreator.dumpClassInfo(this.getAgent(), data);
		}

		if (fCrossProcessDataHelper != null)
		{
			//record the first time weblogic correlation has been used
			if(fCrossProcessDataHelper.getPlatformType()==0)
			{
				Object value;
				
				value = weblogicCorrelationContext.get();
				// Claims the context only if no tracer on this thread has done so already; inner
				// tracers on the thread leave the owner unchanged.
				if ((Boolean)value == false)
				{
					weblogicCorrelationContext.set(Boolean.TRUE);
					weblogicContextOwner.set(this);
				}
			}
			
			boolean initializationStatus = false;

			getAgent().IAgent_getComponentTracer().getCrossProcessDataCache();
			// Propagation is set unconditionally, so initialize runs whenever a helper was found.
			shouldCurrentBePropagated = true;

			if (shouldCurrentBePropagated)
			{
				if(fFeedback.isDebugEnabled()) 
					fFeedback.debug("CorrelationTrace: currentTrace is marked for propagation");
				initializationStatus = fCrossProcessDataHelper.initialize(this.getModuleFeedback());
				if(fFeedback.isDebugEnabled())
					fFeedback.debug("CorrelationTrace: initialize status was " + initializationStatus);
				
				if (initializationStatus)
				{
					SharedCrossProcessData cache = fCrossProcessDataHelper.getCurrentCrossProcessData(true, fFeedback);
					if (cache != null)
					{
						// Set before the sequence check, so finishTrace tears down even when the
						// data is first-in-process and no increment happens.
						fHasAcquiredCorrelationContext = true;
						if(fFeedback.isDebugEnabled()) 
							fFeedback.debug("CorrelationTracer: calling incrementAndpropagate");
						
						// Data marked first-in-process keeps its sequence ID; only other data is
						// incremented and propagated.
						if (!cache.isFirstInProcessFlag())
						{
							// increment the sequence ID
							fCrossProcessDataHelper.incrementAndPropagateSequenceId(this.getAgent().IAgent_getModuleFeedback());
						}
					}
				}
			}
		}
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kInstance;
	}

	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}

	/**
	 * Builds the jndierrorskip.pbd file from classes whose helper lookup failed. It collects names
	 * in dumpClassInfo, then appends directives through execute.
	 */
	public static class PbdCreator
	{
		private final String kForwardSlash = "//";
		private final String kBackSlash = "\\\\";
		private String path;
		private String superClassName = null;
		private ArrayList interfaceNameArray = new ArrayList();
		private String skipClassName = null;
		/**
		 * Counts calls to setSuperClassName whose superclass name was already in classSet, that
		 * is, repeated sightings of a superclass.
		 */
		private int classCounter;
		/**
		 * Once classCounter reaches this value, directives name the superclass and interfaces with
		 * inheritance flags instead of the concrete class. For example, the sixth call that
		 * reports the same superclass brings the counter to 5.
		 */
		private final int skipClassThreshold = 5;
		private HashSet classSet = new HashSet();
		/**
		 * Keys already written, in the form name + ":" + mode, so each name is appended at most
		 * once per mode.
		 */
		private HashSet writtenDirectives = new HashSet();
		private String skipPbdLocation = null;
		private Exception CannotCreateFileException;
		private static PbdCreator kInstance;


		/**
		 * A name seen for the first time only joins classSet; each repeat increments classCounter.
		 */
		public void setSuperClassName(String superClass)
		{
			this.superClassName = superClass;
			if(!classSet.add(superClassName))
				classCounter++;
		}

		public String getSuperClassName()
		{
			return superClassName;
		}
		public void setSkipClassName(String skipClass)
		{
			this.skipClassName = skipClass;
		}
		public String getSkipClassName()
		{
			return skipClassName;
		}
		/**
		 * Appends rather than replaces. dumpClassInfo clears the list before collecting each class.
		 */
		public void setInterfaceNameArray(String interfaceName)
		{
			this.interfaceNameArray.add(interfaceName);
		}

		public ArrayList getInterfaceNameArray()
		{
			return interfaceNameArray;
		}
		public void setSkipPbdLocation(IAgent agent)
		{
			this.skipPbdLocation = agent.IAgent_getIndexedProperties().getProperty("introscope.agent.skipjndierror.location",null);	
		}
		public String getSkipPbdLocation()
		{
			return skipPbdLocation;
		}
		private PbdCreator()
		{
		}

		/**
		 * Synchronizes on the class so that concurrent first calls cannot create two instances.
		 */
		public static PbdCreator getPbdCreatorInstance()
		{

			synchronized(PbdCreator.class)
			{
				if(kInstance == null)
				{
					kInstance = new PbdCreator();
				}
			}
			return kInstance;
		}

		/**
		 * Loads the invoked object's class by name through its own class loader without
		 * initializing it. A failure is logged and leaves clazz null, which skips collecting
		 * names. Even then, execute still runs and can reuse the names set by an earlier call.
		 */
		synchronized void dumpClassInfo (IAgent agent, InvocationData data)
		{
			Object obj;
			if(fPbdCreator != null)
			{
				fPbdCreator.setSkipPbdLocation(agent);
			}
			Module kModule = new Module("EJBPROBLEM");
			IModuleFeedbackChannel fFeedback = agent.IAgent_getModuleFeedback();

			obj = data.getInvocationObject();
			Class className = data.getInvocationObject().getClass();
			ClassLoader cl = className.getClassLoader();
			String cName = className.getName();
			Class clazz = null;
			try
			{
				clazz = Class.forName(cName, false, cl);
				if (clazz != null) {
					fFeedback.debug("clazz is " + clazz.getName());
				} else {
					if (cl != null) {
						fFeedback.debug("clazz is null and cannot be loaded by " + cl.toString());
					}
					clazz = Class.forName(cName, false, cl.getParent());
				}
				
				if (clazz == null) {
					if (cl != null && cl.getParent() != null) {
						fFeedback.debug("clazz is still null and cannot be loaded by " + cl.getParent().toString());
					}
					clazz = Class.forName(cName, false, ClassLoader.getSystemClassLoader());
				}
				
				if (clazz == null) {
					fFeedback.debug("clazz is still null and cannot be loaded by the System CL either: " + ClassLoader.getSystemClassLoader().toString());
				}
			}
			catch(ClassNotFoundException e)
			{
				e.printStackTrace();
				fFeedback.error(e);
			}
			catch(Throwable t)
			{
				fFeedback.error(t);
			}

			if((obj != null) && (clazz != null)) {
				if(fFeedback.isDebugEnabled(kModule)) fFeedback.debug(kModule, this.getClass().getName() + ": Preparing cross process space for "+className+ "(" + clazz.getName() + ")");

				//Get the interface names
				fPbdCreator.getInterfaceNameArray().clear();
				Class[] interfaces = clazz.getInterfaces();
				if(interfaces!=null && interfaces.length>0)
				{
					for(int i=0; i<interfaces.length; i++)
					{
						String interfaceName = interfaces[i].getName();
						fFeedback.debug(kModule, "Implements: " + interfaceName);
						fPbdCreator.setInterfaceNameArray(interfaceName);
					}
				}

				//Get the superclass name
				fPbdCreator.setSkipClassName(clazz.getName());
				Class superClass = clazz.getSuperclass();
				if(superClass != null)
				{
					fFeedback.debug(kModule, "Extends: " + superClass.getName());
					fPbdCreator.setSuperClassName(superClass.getName());
				}

			}
			
			// Any failure from execute, including a missing location, is reported as a warning
			// rather than thrown to the tracer.
			try{
				fPbdCreator.execute();}
			catch(Exception CannotCreateFile)
			{
				fFeedback.warn("Unable to create jndierrorskip.pbd, turn on DEBUG for more details");
				if(fFeedback.isDebugEnabled())
					fFeedback.debug(CannotCreateFile);
			}
		}

		/**
		 * Needs at least one class name and the agent property
		 * introscope.agent.skipjndierror.location. It builds the file path, creates the file if
		 * absent and appends directives. Every failure throws the same cached exception instance.
		 */
		public void execute() throws Exception
		{
			if(CannotCreateFileException == null)
			{
				CannotCreateFileException = new Exception("Unable to create jndierrorskip.pbd, turn on DEBUG for more details");
			}
			if(superClassName == null && skipClassName == null)
			{
				fFeedback.debug("No [super]classname was set for jndierrorskip.pbd");
				throw CannotCreateFileException;
			}
			if(skipPbdLocation != null)
			{
				this.path = addPathSeparatorAndAppend(skipPbdLocation);
				if(path==null || path.equals(""))
				{
					throw CannotCreateFileException;
				}
				File file = new File(path);
				if(!createFile(file))
				{
					fFeedback.info("Unable to create jndierrorskip.pbd. Please make sure path is correct.");
					file.delete();
					throw CannotCreateFileException;
				}

				writeToFile(file);
			}
			else
			{
				fFeedback.info("Skip jndi error pbd location not set in agent profile. Will not create jndierrorskip.pbd.");
				throw CannotCreateFileException;
			}
		}
		/**
		 * Appends the separator and the fixed file name; for example, "/opt/agent" on a system
		 * whose separator is "/" yields "/opt/agent/jndierrorskip.pbd".
		 */
		private String addPathSeparatorAndAppend(String location)
		{
			{
				if(location.indexOf(kBackSlash)!=-1)
				{
					location.replaceAll(kBackSlash, File.separator);
					return location + File.separator + "jndierrorskip.pbd";
				}
				else
				{
					location.replaceAll(kForwardSlash, File.separator);
					return location + File.separator + "jndierrorskip.pbd";
				}
			}
		}
		/**
		 * Returns true whether the file already existed or was just created; it returns false only
		 * when creation throws.
		 */
		private boolean createFile(File file) {
			try
			{
				if(!file.exists()){
					file.createNewFile();
				}
				return true;
			}
			catch(IOException ioe)
			{
				fFeedback.error(ioe);
				return false;
			}
			catch(SecurityException se)
			{
				fFeedback.error(se);
				return false;
			}
		}
		private void writeToFile(File file)
		{
			// Below the threshold only the concrete class is skipped. At or above it, the
			// superclass and then each interface get directives.
			if(classCounter >= skipClassThreshold)
			{
				printSkipClassDirectives(file, superClassName);
				for(int i = 0; i<interfaceNameArray.size(); i++)
				{
					printSkipClassDirectives(file, (String) interfaceNameArray.get(i));
				}
			}
			else
			{
				printSkipClassDirectives(file, skipClassName);				
			}
		}
		private void printSkipClassDirectives(File file, String classOrInterfaceName)
		{
			// The mode in the key keeps a name written below the threshold from blocking its later
			// inherited-flag directives, for example "com.x.Base:false" versus "com.x.Base:true".
			if(!writtenDirectives.add(classOrInterfaceName + ":" + (classCounter >= skipClassThreshold)))
				return;
			try
			{
				String platform_ebcdic = null;
				String ibm_system_encoding = null;
				
				// The system encoding property is used only when platform.notASCII is "true";
				// otherwise the writer uses the default charset.
				platform_ebcdic = System.getProperty("platform.notASCII");
				if (platform_ebcdic != null && platform_ebcdic.equals("true"))
				{
					ibm_system_encoding = System.getProperty("ibm.system.encoding");
				}
				
				OutputStreamWriter fw;
				
				if (ibm_system_encoding != null)
				{
					fw = new OutputStreamWriter(new FileOutputStream(file,true), ibm_system_encoding);
				}
				else
				{
					fw = new OutputStreamWriter(new FileOutputStream(file,true));
				}
				
				
				BufferedWriter bw = new BufferedWriter(fw);
				String skipClass, skipIfInheritedFromClassForFlag, skipIfInheritedFromClassForFlag2;
				// A non-empty file gets a blank line first, so each appended block is separated
				// from the previous one.
				if(file.length()!=0)
					bw.newLine();
				if(classCounter<skipClassThreshold){
					skipClass = "SkipClass: "+classOrInterfaceName;
					bw.write(skipClass);
					bw.newLine();}
				else{
					skipClass = "SkipClass: "+classOrInterfaceName;
					bw.write(skipClass);
					bw.newLine();
					// Adds two flag lines, EJB2StubTracing and EJB3StubTracing, so subclasses of
					// the name are skipped under each flag.
					skipIfInheritedFromClassForFlag = "SkipIfInheritedForFlag: " + classOrInterfaceName + " EJB2StubTracing";
					bw.write(skipIfInheritedFromClassForFlag);
					bw.newLine();
					skipIfInheritedFromClassForFlag2 = "SkipIfInheritedForFlag: "+ classOrInterfaceName + " EJB3StubTracing";
					bw.write(skipIfInheritedFromClassForFlag2);
					bw.newLine();}
				bw.flush();
				bw.close();
			}
			catch(IOException e)
			{
				fFeedback.error(e);
			}
		}
	}
}
