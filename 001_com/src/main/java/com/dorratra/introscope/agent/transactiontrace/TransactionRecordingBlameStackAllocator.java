/*
 * Creates a blame stack for each request by wrapping a TransactionRecordingBlameStack in a
 * DuplicateHandlingBlameStack. Each new stack receives the filters and the component-count and
 * head-filter clamps current at that moment. The clamps come from two hot configuration
 * properties. Each change to them or to the filters is passed to the single registered
 * IAllocatorChangeListener, so it can react to the new allocator settings.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.DuplicateHandlingBlameStack;
import com.dorratra.introscope.agent.blame.IAllocatorChangeListener;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IBlameStackAllocator;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

public class TransactionRecordingBlameStackAllocator implements IBlameStackAllocator
{
    private final IModuleFeedbackChannel fFeedback;
    private final IStringLocalizer fLocalizer;
    private final ITransactionTraceListener fListener;
    private ITransactionTraceFilter[] fFilters;
    private IAllocatorChangeListener fChangeListener;
    /**
     * volatile so that a value written by a property set callback is seen by later
     * allocateBlameStack calls.
     */
    private volatile int fComponentCountClamp;
    private volatile int fHeadFilterClamp;
    private final ITransactionEnvironment fTransactionEnv;
    private IAgent fAgent;

    public TransactionRecordingBlameStackAllocator (IAgent agent, ConfigurationManager configManager, Module module, IModuleFeedbackChannel fb, IStringLocalizer localizer, ITransactionTraceListener listener, ITransactionTraceFilter[] filters, ITransactionEnvironment transactionEnv)
    {
        // fAgent must be assigned before defineConfigurationProperties, which reads it.
        fAgent = agent;
        fFeedback = fb;
        fLocalizer = localizer;
        fListener = listener;
        fFilters = filters;
        fChangeListener = null;

        defineConfigurationProperties(configManager, module, fb, localizer);
        fTransactionEnv = transactionEnv;
    }

    public void setFilters(ITransactionTraceFilter[] filters)
    {
        fFilters = filters;
        notifyListener();
    }

    private void defineConfigurationProperties (ConfigurationManager configManager, Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
    {
        // The properties are registered only when the agent is an ACommonAgent whose
        // fAgentBlameConfigurationOldProperty value is true; otherwise neither clamp is ever set
        // and both stay 0.
        if (ACommonAgent.class.isAssignableFrom(fAgent.getClass()) && ((Boolean) ((ACommonAgent) fAgent).fAgentBlameConfigurationOldProperty.getValue()).booleanValue() == true) {
                // The defaults are 5000 components here and 30 head filters below; each set stores
                // the new value and then notifies the change listener.
                configManager.add(new PositiveIntegerConfigurationProperty("introscope.agent.transactiontrace.componentCountClamp", Integer.valueOf(5*1000), "TT_Component_Count_Limit", feedback, module, localizer) //$NON-NLS-1$ //$NON-NLS-2$
                {
                    @Override
                    public void set(Object value)
                    {
                        TransactionRecordingBlameStackAllocator.this.fComponentCountClamp = ((Integer) value).intValue();
                        TransactionRecordingBlameStackAllocator.this.notifyListener();
                    }
                });

                configManager.add(new PositiveIntegerConfigurationProperty("introscope.agent.transactiontrace.headFilterClamp", Integer.valueOf(30), "TT_Head_Filter_Limit", feedback, module, localizer) //$NON-NLS-1$ //$NON-NLS-2$
                {
                    @Override
                    public void set(Object value)
                    {
                        TransactionRecordingBlameStackAllocator.this.fHeadFilterClamp = ((Integer) value).intValue();
                        TransactionRecordingBlameStackAllocator.this.notifyListener();
                    }
                });
        }
    }

    @Override
    public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy policy)
    {
        // A new stack is built on every call, so stacks created earlier keep the clamp values they
        // were given.
        return new DuplicateHandlingBlameStack(new TransactionRecordingBlameStack(fFeedback, fLocalizer, fListener, fFilters, fComponentCountClamp, fHeadFilterClamp, fTransactionEnv));
    }

    ITransactionTraceFilter[] debug_getFilters()
    {
        return fFilters;
    }

    /**
     * Synchronized like addAllocatorChangeListener, so the listener field is read and written
     * under the same lock; with no listener, a change only affects later allocations.
     */
    private synchronized void notifyListener()
    {
        if (fChangeListener != null)
        {
            fChangeListener.allocatorChanged(this);
        }
    }

    @Override
    public void addAllocatorChangeListener(IAllocatorChangeListener listener)
    {
        // Only one listener is supported; registering a second one raises an assertion failure
        // through Assertion.wilyFail.
        synchronized(this)
        {
            if (fChangeListener != null)
            {
                Assertion.wilyFail("Error: only one listener currently supported"); //$NON-NLS-1$
            }
            fChangeListener = listener;
        }
    }
}
