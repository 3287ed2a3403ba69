/*
 * Redefines one batch of already loaded classes through the JVM Instrumentation API;
 * AutoInstrumentationWorker schedules it as a delayed task. run calls redefineClasses, which takes
 * the Instrumentation instance from the agent's dynamic instrumentation transformer and then
 * redefines each listed class in turn from its current bytes. A failure for one class is logged
 * and the loop goes on to the next. The finally block in run reports completion to the worker,
 * which releases the shared exclusive lock once the last outstanding batch has finished.
 */
package com.dorratra.introscope.probebuilder.intelligent.analysis;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.util.ByteClassUtil;
import com.dorratra.introscope.api.instrument.AClassRedefinitionDelegate;
import com.dorratra.introscope.autoprobe.AutoProbeTransformer;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.util.ClassMethodInfo;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.Iterator;

public class AutoInstrumentationClassReloader implements Runnable {
	IAgent fAgent;
	Module kModule = new Module("AutoInstrumentationClassReloader");
	/**
	 * Classes for this one batch, built by the worker and handed over; only the clazz field of
	 * each entry is read here.
	 */
	ArrayList<ClassMethodInfo> fClassList;

	AutoInstrumentationWorker fAutoInstrumentationWorker;

	public AutoInstrumentationClassReloader(IAgent agent,
			AutoInstrumentationWorker autoInstrumentationWorker,
			ArrayList<ClassMethodInfo> classList) {
		this.fAgent = agent;
		this.fClassList = classList;
		this.fAutoInstrumentationWorker = autoInstrumentationWorker;

	}

	public void run() {
		try {
			redefineClasses();
		} catch (Exception e) {
			fAgent.IAgent_getModuleFeedback().error(kModule,
					"AutoInstrumentationClassReloader failed to redefine classes! ");
			fAgent.IAgent_getModuleFeedback().debug(kModule, "Exception:", e);
		} finally {
			// Runs even when redefinition throws, so the worker's batch counter drops once for
			// every batch; without it the lock would stay held.
			fAutoInstrumentationWorker.notifyCompletedRedefinitionTask();
		}
	}

	public void redefineClasses() {
		Iterator it = fClassList.iterator();
		TransformerAdministrator transformerAdministrator = this.fAgent
				.IAgent_getTransformerAdministrator();

		IDynamicInstrumentationTransformer transformer = transformerAdministrator
				.getDynamicInstrumentationTransformer();

		// Assumes the dynamic transformer is an AutoProbeTransformer whose delegate is an
		// AClassRedefinitionDelegate; any other type throws ClassCastException, which ends the
		// whole batch and is logged by run.
		Instrumentation inst = ((AClassRedefinitionDelegate) ((AutoProbeTransformer) transformer)
				.getClassRedefinitionDelegate()).getInstrumentation();
		while (it.hasNext()) {
			ClassMethodInfo classMethodInfo = (ClassMethodInfo) it.next();

			Class<?> clazz = classMethodInfo.clazz;

			// Each class is tried on its own, so a missing class, unreadable bytes or an
			// unmodifiable class skips only that entry.
			try {
				doClassRedefinition(inst, clazz);
			} catch (ClassNotFoundException e) {
				if (Logger.isDebugEnabled())
					Logger.logDebugMessage(e.getMessage(), e);
			} catch (IOException e) {
				if (Logger.isDebugEnabled())
					Logger.logDebugMessage(e.getMessage(), e);
			} catch (UnmodifiableClassException e) {
				if (Logger.isDebugEnabled())
					Logger.logDebugMessage(e.getMessage(), e);
			}
		}
	}

	protected void doClassRedefinition(Instrumentation fInstrumentation,
			Class cls) throws IOException, ClassNotFoundException,
			UnmodifiableClassException {
		IModuleFeedbackChannel fFeedback = this.fAgent
				.IAgent_getModuleFeedback();
		byte[] b = null;
		// Reads the class's current bytes with a 1048576-byte limit, the same limit the worker
		// uses when parsing classes; a null result leads to the debug message in the else branch.
		b = ByteClassUtil.getBytesForClass(cls, 1048576, fFeedback);
		ClassDefinition def = null;
		if (b != null) {
			// only redefine when the bytes start with the class file magic number
			if (ByteClassUtil.byteArrayToInt(b, 0) == -889275714) {
				ByteArrayInputStream bais = new ByteArrayInputStream(b);
				def = new ClassDefinition(cls, b);
				try {
					// Redefining through Instrumentation makes the JVM pass these bytes through
					// the registered class file transformers before the new definition is
					// installed.
					fInstrumentation.redefineClasses(new ClassDefinition[] { def });
				} catch (UnsupportedOperationException uoe) {
				}
				fFeedback.debug(kModule, "Redefined -" + cls.getName());
			}
		} else {
			fFeedback.debug(kModule,
					"Could not obtain class bytes for the class -"
							+ cls.getName());
		}
	}
}
