/*
 * Holds agent-wide state in static fields so that code with no reference to the agent can still
 * reach it. That state is the instrumentation object and its acceptance callback, a validation
 * switch with its feedback channel, and several startup flags. initialize stores the
 * instrumentation and callback, and applyInstrumentation later hands that same pair to an
 * acceptor. Capability checks ask the stored object directly and fall back to false when it is not
 * a java.lang.instrument.Instrumentation.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.transformer.IInstrumentationAcceptor;
import com.dorratra.introscope.agent.transformer.OnInstrumentationAcceptedCallback;
import com.dorratra.util.feedback.IValidationFeedbackChannel;

import java.lang.instrument.Instrumentation;
import java.util.concurrent.atomic.AtomicBoolean;

public class AInstrumentationHelper {
	private static volatile Object kInstrumentation = null;
	private static volatile OnInstrumentationAcceptedCallback kOnInstrumentationAccepted;
	private static boolean kValidate = false;
	private static IValidationFeedbackChannel fFeedbackChannel;
	private static volatile boolean kDidStartFromPreMain = false;
	private static volatile boolean fInvalidSetings = false;
	private static AtomicBoolean fStartupCalled = new AtomicBoolean(false);
	
	/**
	 * A later call replaces both values, and every following applyInstrumentation sees the new
	 * pair.
	 */
	public static void initialize(Object instrumentation, OnInstrumentationAcceptedCallback callback) {
		kInstrumentation = instrumentation;
		kOnInstrumentationAccepted = callback;
	}
	
	public static void applyInstrumentation(IInstrumentationAcceptor instrumentationAcceptor) {
		if (instrumentationAcceptor != null) {
			// A null acceptor is ignored, and an acceptor applied before initialize receives two
			// nulls.
			instrumentationAcceptor.setInstrumentation(kInstrumentation, kOnInstrumentationAccepted);
		}
	}
	
	public static void setValidate(boolean validate) {
		kValidate = validate;
	}
	
	public static boolean isValidate() {
		return kValidate;
	}
	
	public static void setValidationFeedbackChannel(IValidationFeedbackChannel feedbackChannel) {
		fFeedbackChannel = feedbackChannel;
	}
	
	public static IValidationFeedbackChannel getValidationFeedbackChannel() {
		return fFeedbackChannel;
	}

	public static void setAgentStartedFromPremain(boolean didStartFromPreMain) {
		kDidStartFromPreMain = didStartFromPreMain;
	}
	
	public static boolean isAgentStartedFromPremain() {		
		return kDidStartFromPreMain;
	}
	
	public static void setAutoProbeInvalidSettings(boolean invalidSettings) {
		fInvalidSetings = invalidSettings;
	}
	
	public static boolean isAutoProbeSettingsInvalid() {
		return fInvalidSetings;
	}

	/**
	 * getAndSet hands back the previous value: the first call with true returns false and later
	 * ones return true, so exactly one caller sees false.
	 */
	public static boolean setAndGetStartupServiceCalled(boolean startupCalled) {
		return fStartupCalled.getAndSet(startupCalled);
	}

	/**
	 * If true, then this JVM permits redefinition of classes.
	 */
	public static boolean isRedefineClassesSupported() {
		// The instance check also covers null, so this returns false until initialize has stored a
		// real Instrumentation.
		return kInstrumentation instanceof Instrumentation ? ((Instrumentation) kInstrumentation).isRedefineClassesSupported() : false;
	}
	
	public static boolean isRetransformClassesSupported() {
		return kInstrumentation instanceof Instrumentation ? ((Instrumentation) kInstrumentation).isRetransformClassesSupported() : false;
	}
	

}
