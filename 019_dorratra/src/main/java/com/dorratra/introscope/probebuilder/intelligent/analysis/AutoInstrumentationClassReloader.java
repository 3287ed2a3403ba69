/*
 * Redefines a batch of already loaded classes through java.lang.instrument. run delegates to
 * redefineClasses, which takes the Instrumentation object from the class-redefinition delegate of
 * the agent's dynamic instrumentation transformer. For each listed class it re-reads the class's
 * current bytes and redefines the class with them, so the JVM passes those bytes through the
 * registered transformers again. The finally block in run always reports completion to the owning
 * AutoInstrumentationWorker, which counts outstanding batches.
 */
package com.dorratra.introscope.probebuilder.intelligent.analysis;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.util.ByteClassUtil;
import com.dorratra.introscope.api.instrument.AClassRedefinitionDelegate;
import com.dorratra.introscope.autoprobe.AutoProbeTransformer;
import com.dorratra.introscope.probebuilder.intelligent.util.ClassMethodInfo;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.Iterator;

public class AutoInstrumentationClassReloader implements Runnable {
	
	IAgent fAgent;
	ArrayList<ClassMethodInfo> fClassList;
	AutoInstrumentationWorker fAutoInstrumentationWorker;
	
	public AutoInstrumentationClassReloader(IAgent agent, AutoInstrumentationWorker autoInstrumentationWorker, ArrayList<ClassMethodInfo> classList){
		fAgent = agent; 
		fClassList = classList;
		fAutoInstrumentationWorker = autoInstrumentationWorker;
	}
	
	public void run() {
		try {
			redefineClasses();
		} finally {
			fAutoInstrumentationWorker.notifyCompletedRedefinitionTask();
		}
	}

	public void redefineClasses() {	    
		Iterator it = fClassList.iterator();
		TransformerAdministrator transformerAdministrator = fAgent.IAgent_getTransformerAdministrator();
		// The cast requires the administrator's dynamic transformer to be an AutoProbeTransformer;
		// any other type fails here before any class is touched.
		IDynamicInstrumentationTransformer transformer = (AutoProbeTransformer) transformerAdministrator.getDynamicInstrumentationTransformer();		
		AClassRedefinitionDelegate delegate = (AClassRedefinitionDelegate)transformer.getClassRedefinitionDelegate();
		Instrumentation inst =  delegate.getInstrumentation();
		while(it.hasNext())	{
			ClassMethodInfo classMethodInfo = (ClassMethodInfo)it.next();
			// Failures are caught per class, so one class that cannot be read or redefined does
			// not stop the remaining classes of the batch.
			try	{
				doClassRedefinition(inst,classMethodInfo.clazz);				
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (UnmodifiableClassException e) {
				e.printStackTrace();
			}
		}			
	}
	
	protected void doClassRedefinition(Instrumentation finstrumentation, Class cls) throws IOException, ClassNotFoundException, UnmodifiableClassException	  {
		IModuleFeedbackChannel fFeedback = fAgent.IAgent_getModuleFeedback();
		byte[] classBytes = null;		
		// 1048576 is passed as the size argument, the same value the worker names
		// fClassFileSizeLimit when reading class bytes.
		classBytes = ByteClassUtil.getBytesForClass(cls, 1048576 , fFeedback);
		if (classBytes != null) {			
			// Only bytes that begin with the class-file magic number 0xCAFEBABE are redefined;
			// other bytes are skipped without a message.
			if (ByteClassUtil.byteArrayToInt(classBytes,0) == 0xCAFEBABE) {
				ByteArrayInputStream streamForModels = new ByteArrayInputStream(classBytes);
				ClassDefinition classDef = new ClassDefinition(cls, classBytes);
				try {										
					// An UnsupportedOperationException from the JVM is swallowed, so the rest of
					// the batch continues.
					finstrumentation.redefineClasses(classDef);						
				} catch (UnsupportedOperationException e) {					
				}						
				fFeedback.debug("Redefined -"+cls.getName());
			}

		} else {
			fFeedback.debug("Could not obtain class bytes for the class -"+cls.getName());
		}
		
	}
	
}
