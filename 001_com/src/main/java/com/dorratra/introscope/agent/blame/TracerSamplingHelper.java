package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Decides whether a tracer is skipped. The counter and rates are static, so all instances and
 * threads share them.
 */
public final class TracerSamplingHelper {
  private IAgent fAgent;

  // properties for controlling transaction tracer sampling
  private static final String kSamplingMaxRateProperty = "introscope.agent.tracer.sampling.maxrate";
  private static final String kSamplingInitialPeriodProperty =
      "introscope.agent.tracer.sampling.initial.period";
  private static final String kSamplingResetPeriodProperty =
      "introscope.agent.tracer.sampling.reset.period";

  // value of 0 means that we don't use sampling
  private final static int kSamplingMaxRateDefault = 10;

  // this is initial sampling period - during this
  // period each every tracer is executed and converted to transaction.
  private final static int kSamplingInitialPeriodDefault = 100;

  // we continuously count tracers, but the counter is reset
  // once it exceeds this period
  private final static int kSamplingResetPeriodDefault = 10000;

  // Tracer sampling properties. Will be changed from hot config props
  private static volatile int sSamplingMaxRate = kSamplingMaxRateDefault;
  private static volatile int sSamplingInitialPeriod = kSamplingInitialPeriodDefault;
  private static volatile int sSamplingResetPeriod = kSamplingResetPeriodDefault;
  /**
   * Shared by all threads. checkSamplingCounter reads it several times without locking, so the
   * value can change between reads.
   */
  private static java.util.concurrent.atomic.AtomicInteger sSamplingCounter =
      new java.util.concurrent.atomic.AtomicInteger(0);
  private Module fModule;
  private IModuleFeedbackChannel fFeedback;

  public TracerSamplingHelper(IAgent agent) {
    fAgent = agent;

    ConfigurationManager cm = fAgent.IAgent_getConfigurationManager();

    fFeedback = fAgent.IAgent_getModuleFeedback();
    fModule = fAgent.IAgent_getModule();
    IStringLocalizer localizer = fAgent.IAgent_getStringLocalizer();

    // register hot-configurable sampling properties;
    // they are all optional (non-mandatory), since there are defaults
    cm.add(
        new PositiveIntegerConfigurationProperty(
            kSamplingMaxRateProperty,
            kSamplingMaxRateDefault,
            fFeedback,
            fModule,
            localizer) {
          @Override
          public void set(Object value) {
            // Every property change restarts the ramp from the initial period.
            sSamplingMaxRate = ((Integer) value).intValue();
            sSamplingCounter.set(0);
          }
        });

    cm.add(
        new PositiveIntegerConfigurationProperty(
            kSamplingInitialPeriodProperty,
            kSamplingInitialPeriodDefault,
            fFeedback,
            fModule,
            localizer) {
          @Override
          public void set(Object value) {
            sSamplingInitialPeriod = ((Integer) value).intValue();
            sSamplingCounter.set(0);
          }
        });

    cm.add(
        new PositiveIntegerConfigurationProperty(
            kSamplingResetPeriodProperty,
            kSamplingResetPeriodDefault,
            fFeedback,
            fModule,
            localizer) {
          @Override
          public void set(Object value) {
            sSamplingResetPeriod = ((Integer) value).intValue();
            sSamplingCounter.set(0);
          }
        });
  }

  /**
   * Stacks that are not ISamplingStack are never marked as skipped, and setting the flag on them
   * does nothing.
   */
  public boolean getSamplingSkipFlag(IBlameStack stack) {
    if (stack instanceof ISamplingStack) {
      ISamplingStack ss = (ISamplingStack) stack;
      return ss.getSetSamplingSkipFlag();
    }
    return false;
  }

  public void setSamplingSkipFlag(IBlameStack stack, boolean flag) {
    if (stack instanceof ISamplingStack) {
      ISamplingStack ss = (ISamplingStack) stack;
      ss.setSetSamplingSkipFlag(flag);
    }
  }

  /**
   * Returns true when the tracer should be skipped. With defaults 10/100/10000: counts 1..100 keep
   * everything. Counts 101..200 ramp the rate linearly, so at 150 the rate is 5 and at 105 it is
   * 10*5/100=0, clamped to 1. Above 200 only every 10th count is kept.
   */
  public boolean checkSamplingCounter() {
    // set sampling rate to zero to disable tracer sampling;
    // with 1 all tracers are executed as transactions

    if (sSamplingMaxRate == 0) {
      return false; // don't skip tracers, i.e. consider as no sampling
    }

    int samplingRate = 1;

    // reset the counter once it exceeds the reset period and restart whole
    // sampling process
    if (sSamplingCounter.get() > sSamplingResetPeriod) sSamplingCounter.set(0);

    sSamplingCounter.incrementAndGet();

    if (sSamplingCounter.get() <= sSamplingInitialPeriod) samplingRate = 1;
    else if (sSamplingCounter.get() <= 2 * sSamplingInitialPeriod) {
      samplingRate =
          (sSamplingMaxRate * (sSamplingCounter.get() - sSamplingInitialPeriod))
              / sSamplingInitialPeriod;

      // Integer division yields 0 near the start of the ramp, and a rate of 0 would make the
      // modulo below throw.
      if (samplingRate < 1) samplingRate = 1;
    } else samplingRate = sSamplingMaxRate;

    // Keeps a tracer only when the count is a multiple of the current rate.
    if (sSamplingCounter.get() % samplingRate == 0) {
      if (fFeedback.isDebugEnabled(fModule))
        fFeedback.debug(
            fModule,
            "Tracer Sampling Counter is "
                + sSamplingCounter.get()
                + ", current rate is "
                + samplingRate);
      return false;
    } else {
      return true;
    }
  }

  public void resetSamplingCounter() {
    sSamplingCounter.set(0);
  }

  public boolean setSamplingTracer(final InvocationData data, final int tracerIndex) {
    return data.setSamplingTracer(tracerIndex);
  }
}
