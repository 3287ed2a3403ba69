package com.dorratra.introscope.agent.intelligent.entrypoint.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.TraceRecorder;
import com.dorratra.introscope.agent.intelligent.detection.ConditionalTraceRecorder;
import com.dorratra.introscope.agent.intelligent.detection.StackTraceRecorder;
import com.dorratra.introscope.agent.intelligent.entrypoint.Logger;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * Asks the entry point stack trace recorder for a recording each time a traced method starts.
 */
public class EntryPointDetectionHelperTracer extends AbstractDetectionHelperTracer {

  /**
   * Shared by all instances; records nothing until updateRecorder sets the entry point recorder.
   */
  private static volatile ConditionalTraceRecorder entryPointRecorder = NO_OP_CONDITONAL_RECORDER;

  public EntryPointDetectionHelperTracer(
      IAgent agent,
      AttributeListing parameters,
      ProbeIdentification probe,
      Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
  }

  @Override
  protected void suggestStackTraceRecording() {
    boolean status = entryPointRecorder.record(StackTraceRecorder.getEntryPointRecordingData(), NO_OP_TRACE_PROVIDER);
    if (Logger.isTraceEnabled()) {
      Logger.logTraceMessage(
          this.getClass().getSimpleName() +
          " - stack trace recording request approval status: " + status);
    }
  }

  public static void updateRecorder(TraceRecorder mainRecorder) {
    // Any other recorder type switches entry point recording to the no-op recorder.
    if (mainRecorder instanceof StackTraceRecorder) {
      entryPointRecorder =
          ((StackTraceRecorder)mainRecorder).getEntryPointStackTraceRecorder();
    }
    else {
      entryPointRecorder = NO_OP_CONDITONAL_RECORDER;
    }
  }
}
