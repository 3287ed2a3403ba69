/*
 * Tracer hook that passes stack trace recording requests at exit points to the exit point
 * recorder. All instances share one static recorder, which defaults to a no-op. `updateRecorder`
 * swaps it when the agent's main recorder changes. Each request takes the exit point recording
 * data from `StackTraceRecorder` and passes it on.
 */
package com.dorratra.introscope.agent.intelligent.exitpoint.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.TraceRecorder;
import com.dorratra.introscope.agent.intelligent.detection.ConditionalTraceRecorder;
import com.dorratra.introscope.agent.intelligent.detection.RecordingData;
import com.dorratra.introscope.agent.intelligent.detection.StackTraceRecorder;
import com.dorratra.introscope.agent.intelligent.entrypoint.Logger;
import com.dorratra.introscope.agent.intelligent.entrypoint.tracers.AbstractDetectionHelperTracer;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public class BaseExitPointDetectionHelperTracer extends AbstractDetectionHelperTracer {

  /**
   * Volatile and static, so a recorder swapped by `updateRecorder` is seen by every tracer
   * instance on every thread.
   */
  private static volatile ConditionalTraceRecorder exitPointRecorder = NO_OP_CONDITONAL_RECORDER;

  public BaseExitPointDetectionHelperTracer(
      IAgent agent, 
      AttributeListing parameters,
      ProbeIdentification probe, 
      Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
  }

  @Override
  protected void suggestStackTraceRecording() {
    RecordingData exitPointData = StackTraceRecorder.getExitPointRecordingData();
    // The result says whether the trace was recorded; it is used only for trace logging here.
    boolean status = exitPointRecorder.record(exitPointData, NO_OP_TRACE_PROVIDER);
    if (Logger.isTraceEnabled()) {
      Logger.logTraceMessage(
          this.getClass().getSimpleName() + 
          " - stack trace recording request approval status: " + status);
    }
  }
  
  public static void updateRecorder(TraceRecorder mainRecorder) {
    // Only a `StackTraceRecorder` supplies an exit point recorder; any other main recorder turns
    // exit point recording back into a no-op.
    if (mainRecorder instanceof StackTraceRecorder) {
      exitPointRecorder = 
          ((StackTraceRecorder)mainRecorder).getExitPointStackTraceRecorder();
    }
    else {
      exitPointRecorder = NO_OP_CONDITONAL_RECORDER;
    }
  }
}
