package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.transformer.IInstrumentationAcceptor;
import com.dorratra.introscope.agent.transformer.OnInstrumentationAcceptedCallback;
import com.dorratra.util.feedback.IValidationFeedbackChannel;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide static holder for the instrumentation object, its accept callback, validation
 * settings and agent startup flags.
 */
public class AInstrumentationHelper {
  private static volatile Object kInstrumentation = null;
  private static volatile OnInstrumentationAcceptedCallback kOnInstrumentationAccepted = null;

  private static boolean kValidate = false;
  private static IValidationFeedbackChannel fFeedbackChannel = null;

  private static volatile boolean kDidStartFromPreMain = false;
  private static volatile boolean fInvalidSetings = false;
  private static AtomicBoolean fStartupCalled = new AtomicBoolean(false);
  
  public static void initialize(Object instrumentation, OnInstrumentationAcceptedCallback callback) {
    kInstrumentation = instrumentation;
    kOnInstrumentationAccepted = callback;
  }

  public static void applyInstrumentation(IInstrumentationAcceptor acceptor) {
    // A null acceptor is ignored. If initialize has not run yet, the acceptor receives null for
    // both values.
    if( acceptor != null )
      acceptor.setInstrumentation(kInstrumentation, kOnInstrumentationAccepted);
  }

  public static void setValidate(boolean value)  {
    kValidate = value;
  }

  public static boolean isValidate()  {
    return kValidate;
  }
  
  public static void setValidationFeedbackChannel(IValidationFeedbackChannel feedbackChannel) {
    fFeedbackChannel = feedbackChannel;
  }
  
  public static IValidationFeedbackChannel getValidationFeedbackChannel() {
    return fFeedbackChannel;
  }

  /**
   * Set flag which tracks whether the agent was started from premain.
   * @param didStartFromPreMain
   */
  public static void setAgentStartedFromPremain(boolean didStartFromPreMain) {
    kDidStartFromPreMain = didStartFromPreMain;
  }

  /**
   * Return the started-from-premain flag.
   * @return true if the agent was started from premain, false otherwise
   */
  public static boolean isAgentStartedFromPremain() {
    return kDidStartFromPreMain;
  }

  /**
   * Set that the current Auto probe settings are invalid.
   * @param invalidSettings
   */
  public static void setAutoProbeInvalidSettings(boolean invalidSettings) {
    fInvalidSetings = invalidSettings;
  }

  /**
   * Return auto-probe invalid settings.
   * @return true if auto-probe settings are invalid, false otherwise
   */
  public static boolean isAutoProbeSettingsInvalid() {
    return fInvalidSetings;
  }
  
  /**
   * Sets the startup-service-called flag and returns its previous value.
   * @param startupCalled
   */
  public static boolean setAndGetStartupServiceCalled(boolean startupCalled) {
    // getAndSet is atomic, so when several threads pass true at once, exactly one of them gets
    // false back and can treat itself as the first caller.
    return fStartupCalled.getAndSet(startupCalled);
  }
}
