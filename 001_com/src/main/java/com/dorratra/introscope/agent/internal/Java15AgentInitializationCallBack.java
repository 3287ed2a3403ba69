/*
 * Finishes setting up the agent once it is built. It gives the agent to socket and channel
 * configuration. Enterprise agents also get atomic counter and number factories and a clock that
 * reads System.nanoTime. Unless the agent's fAgentBlameConfigurationOldProperty is true, it wires
 * up the transaction structure, a blame stack allocator that yields VirtualStack instances,
 * correlation listeners and parameter loaders. Transaction harvesting is set up in every case.
 */
package com.dorratra.introscope.agent.internal;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ApplicationNameInfo;
import com.dorratra.introscope.agent.blame.IAllocatorChangeListener;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IBlameStackAllocator;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java2EnterpriseAgent;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java2PostConstructionInitializationCallBack;
import com.dorratra.introscope.agent.trace.hc2.HttpServletTracer;
import com.dorratra.introscope.agent.trace.hc2.TransactionHarvestHelper;
import com.dorratra.introscope.agent.trace.hc2.UrlGroupingProvider;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.trace.io.SocketConfiguration;
import com.dorratra.introscope.agent.trace.nio.ChannelConfiguration;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;
import com.dorratra.util.adt.AAtomicCounter;
import com.dorratra.util.adt.AAtomicNumber;
import com.dorratra.util.adt.INanoTimeProvider;

public class Java15AgentInitializationCallBack implements Java2PostConstructionInitializationCallBack
{
  private boolean fDidStartFromPreMain = true;

  public Java15AgentInitializationCallBack(boolean fromPreMain)
  {
    super();
    fDidStartFromPreMain = fromPreMain;
    // The premain flag goes into static state in the constructor, so it is set before
    // onPostConstructionInitialize runs.
    AInstrumentationHelper.setAgentStartedFromPremain(fDidStartFromPreMain);
  }


  public void onPostConstructionInitialize(IAgent agent)
  {
    SocketConfiguration.setAgent(agent);
    ChannelConfiguration.setAgent(agent);
    // Only Java2EnterpriseAgent gets these factory fields; other agents skip this step.
    if(agent instanceof Java2EnterpriseAgent){
      ((Java2EnterpriseAgent)agent).fCounterFactory = new AAtomicCounter();
      ((Java2EnterpriseAgent)agent).fNumberFactory = new AAtomicNumber();
      ((Java2EnterpriseAgent)agent).fNanoTimeProvider =
        new INanoTimeProvider(){
        public long getNanoTime() {
          return System.nanoTime();
        }
      };
    }
    // The agent must be an ACommonAgent whose property value is a Boolean; any other type throws
    // ClassCastException here.
    if( !((Boolean)((ACommonAgent)agent).fAgentBlameConfigurationOldProperty.getValue()).booleanValue()){
      // The shared transaction structure gets the agent before the correlation admin registers its
      // listener on it.
      WilyTransactionStructure txnStructure = WilyTransactionStructure.getInstance();
      txnStructure.setAgent(agent);
      agent.IAgent_getComponentTracer().addBlameStackAllocator(new IBlameStackAllocator(){
        public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy snapshot) {
          // Each call builds a new VirtualStack for this agent and ignores the snapshot policy.
          return new VirtualStack(agent);
        }

        // Listeners are accepted but not stored, so allocator changes are never reported to them.
        public void addAllocatorChangeListener(IAllocatorChangeListener listener) {

        }
      });
      CrossProcessCorrelationAdmin.registerEventListenerToTxnStructure(txnStructure);
      ApplicationNameInfo.initializeParameterLoader(agent);
      HttpServletTracer.initializeParameterLoader(agent);
      UrlGroupingProvider.initialize(agent);
    }
    // Runs whether or not the blame branch was taken.
    TransactionHarvestHelper.init();
  }
}
