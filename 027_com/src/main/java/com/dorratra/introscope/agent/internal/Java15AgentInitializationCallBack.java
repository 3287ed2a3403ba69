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
import com.dorratra.introscope.agent.trace.hc2.UrlGroupingProvider;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.trace.io.SocketConfiguration;
import com.dorratra.introscope.agent.trace.nio.ChannelConfiguration;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;
import com.dorratra.util.adt.AAtomicCounter;
import com.dorratra.util.adt.AAtomicNumber;
import com.dorratra.util.adt.INanoTimeProvider;

/**
 * Basic Java 1.5 agent initialization service. A number of agent specific
 * initializations can occur here - parameters can be set, configuration
 * settings can be read, - various specific JVM 1.5 things can be initialized.
 *
 */
public class Java15AgentInitializationCallBack implements
    Java2PostConstructionInitializationCallBack {

  /**
   * The constructor always overwrites this default.
   */
  private boolean fDidStartFromPreMain = true;

  /**
   * Constructs a CallBack
   *
   * @param didStartFromPreMain did this agent start up from premain
   */
  public Java15AgentInitializationCallBack(boolean didStartFromPreMain) {
    this.fDidStartFromPreMain = didStartFromPreMain;
    // This is published at construction, before onPostConstructionInitialize runs.
    AInstrumentationHelper.setAgentStartedFromPremain(fDidStartFromPreMain);
  }

  /* (non-Javadoc)
 * @see com.dorratra.introscope.agent.runtime.java.enterprise.Java2PostConstructionInitializationCallBack#onPostConstructionInitialize(com.dorratra.introscope.agent.IAgent)
 */
  @Override
  public void onPostConstructionInitialize(final IAgent agent) {
    // Socket and channel configuration get the agent whatever the agent type or blame setting.
    SocketConfiguration.setAgent(agent);
    ChannelConfiguration.setAgent(agent);

    // Initialize id and counter factories
    // check if agent is of type Java2EnterpriseAgent or others
    if (agent instanceof Java2EnterpriseAgent) {
      ((Java2EnterpriseAgent) agent).fCounterFactory = new AAtomicCounter();
      ((Java2EnterpriseAgent) agent).fNumberFactory = new AAtomicNumber();
      ((Java2EnterpriseAgent) agent).fNanoTimeProvider = new INanoTimeProvider() {
        @Override
        public long getNanoTime() {
          // Only differences between values are meaningful, since nanoTime has no fixed origin.
          return System.nanoTime();
        }
      };
    }
    // only set up the transaction structure and VirtualStack allocator
    // when the old blame configuration is not in use
    final ACommonAgent agent_ = (ACommonAgent) agent;
    // The agent must be an ACommonAgent here, otherwise the cast throws. When the old blame
    // property is true, everything below is skipped.
    if (!((Boolean) agent_.fAgentBlameConfigurationOldProperty.getValue()).booleanValue()) {
      final WilyTransactionStructure txnStructure = WilyTransactionStructure.getInstance();
      // The singleton gets the agent before any VirtualStack is allocated for it.
      txnStructure.setAgent(agent);
      agent.IAgent_getComponentTracer().addBlameStackAllocator(new IBlameStackAllocator() {
        /* (non-Javadoc)
         * @see com.dorratra.introscope.agent.blame.IBlameStackAllocator#allocateBlameStack(com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy)
         */
        @Override
        public IBlameStack allocateBlameStack(final BlameStackSnapshotPolicy policy) {
          // The policy is ignored, and every call yields a new VirtualStack.
          return new VirtualStack(agent);
        }

        /* (non-Javadoc)
         * @see com.dorratra.introscope.agent.blame.IBlameStackAllocator#addAllocatorChangeListener(com.dorratra.introscope.agent.blame.IAllocatorChangeListener)
         */
        @Override
        public void addAllocatorChangeListener(final IAllocatorChangeListener listener) {
          // Listeners are discarded because this allocator never changes, so there is nothing to
          // notify.
          return;
        }
      });

      // add listener to txn structure on which to engage other components
      CrossProcessCorrelationAdmin.registerEventListenerToTxnStructure(txnStructure);

      // app. name handling
      ApplicationNameInfo.initializeParameterLoader(agent);

      // servlet tracer settings
      HttpServletTracer.initializeParameterLoader(agent);

      // set grouping provider for servlet tracer
      UrlGroupingProvider.initialize(agent);
    }

  }

}
