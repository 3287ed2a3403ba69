/*
 * Keeps one shared throttle for intelligent instrumentation on transaction traces. initialize
 * reads a transaction clamp from the agent's indexed properties and registers three
 * hot-configurable integer properties whose set callbacks write into this object's fields. It also
 * creates an interval counter driven by the agent's common heartbeat. updateTransactionCounter
 * feeds each trace's component count into that counter, and getTransactionTraceThrottleState
 * compares the counter's current counts with a per-transaction component budget to return 0, 1 or
 * 2. Until initialize succeeds, updates are dropped and the state is 0.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

public class HighPerformanceIntelligentTransactionTraceFilter {
	
	public static String kTransactionTraceClampKey = "introscope.agent.ttClamp";
	public static int  kIntelligentInstrumentationComponentSingleMax_default = 5000;
	public static String kIntelligentInstrumentationComponentSingleMaxKey = "com.dorratra.introscope.agent.intelligentinstrumentation.transaction.componentcount.single.max";
	public static String kIntelligentInstrumentationComponentSingleMaxDesp ="IntelligentInstrumentationComponentCountSingleMax"; 
	public static int  kIntelligentInstrumentationComponentTotalMax_default = 50000;
	public static String kIntelligentInstrumentationComponentTotalMaxKey = "com.dorratra.introscope.agent.intelligentinstrumentation.transaction.componentcount.total.max";
	public static String kIntelligentInstrumentationComponentTotalMaxDesp = "IntelligentInstrumentationComponentCountTotalMax";
	public static int  kIntelligentInstrumentationResposeThresholdFactor_default = 10;
	public static String kIntelligentInstrumentationResposeThresholdFactorKey = "com.dorratra.introscope.agent.intelligentinstrumentation.transaction.response.threshold.factor";
	public static String kIntelligentInstrumentationResposeThresholdFactorDesp = "IntelligentInstrumentationTransactionResponseThresholdFactor";
	/**
	 * Eagerly created instance that getInstance hands out, so every caller reads and writes the
	 * same fields.
	 */
	private static final HighPerformanceIntelligentTransactionTraceFilter fTTFilter = new HighPerformanceIntelligentTransactionTraceFilter();
	
	private boolean 					 fInitialized = false;
	private int 						 fComponentCountSingleMax = kIntelligentInstrumentationComponentSingleMax_default;
	private int 						 fComponentCountTotalMax = kIntelligentInstrumentationComponentTotalMax_default;
	/**
	 * Holds 200 only until initialize overwrites it; a value of zero or below makes
	 * getTransactionTraceThrottleState return 2.
	 */
	private int 						 fTransactionCountClamp = 200;
	private int 						 fResponseThresholdFactor = kIntelligentInstrumentationResposeThresholdFactor_default;
	/**
	 * Stays null until initialize runs, which is why updateTransactionCounter checks for null and
	 * silently ignores earlier calls.
	 */
	private HighPerformanceIntelligentIntervalCounter fIntervalCounter = null;
	
	private HighPerformanceIntelligentTransactionTraceFilter() {
	}
	
	public static HighPerformanceIntelligentTransactionTraceFilter getInstance() {
		return fTTFilter;
	}
	
	public int getSingleTransactionTraceComponentsMax() {
		return fComponentCountSingleMax;
	}
	
	/**
	 * The agent and root arguments are not read here; each call adds one transaction and
	 * totalComponents components to the current interval.
	 */
	public void updateTransactionCounter(IAgent agent, TransactionComponentData root, int totalComponents) {
		if( fIntervalCounter != null ) {
			fIntervalCounter.increaseCounter(1, totalComponents);
		}
	}
	
	public void initialize(IAgent agent) {
		if( agent == null )
			return;
		
		// Makes repeat calls no-ops, so the properties are not registered twice and the counter is
		// not replaced, which would discard its counts.
		if( fInitialized )
			return;
		
		fTransactionCountClamp = agent.IAgent_getIndexedProperties().getIntProperty(kTransactionTraceClampKey);
        
		createComponentCountConfigParameters(agent);	
		// The counter is tied to the common heartbeat, and getCurrentCounts later returns at least
		// two entries, transactions first and components second.
		fIntervalCounter = new HighPerformanceIntelligentIntervalCounter("Transaction Trace", agent.IAgent_getCommonHeartbeat());
		// Set only after the counter exists, because getTransactionTraceThrottleState dereferences
		// fIntervalCounter as soon as isInitialized returns true.
		fInitialized = true;
	}
	
	// returns 0 (none), 1 (reduce intelligent components) or 2 (disable intelligent components)
	public int getTransactionTraceThrottleState() {
		if( !isInitialized() ) 
			return 0;

		// Returning early here also keeps the division below from dividing by a zero clamp.
		if( fTransactionCountClamp <= 0 )
			return 2;
		
		int throttleState = 0; 
		
		int[] counts = fIntervalCounter.getCurrentCounts();
		int transactionCount = counts[0];
		int componentCount = counts[1];
		// The budget per transaction is total max divided by clamp; with defaults 50000/200 that
		// is 250, and the cast to double first keeps transactionCount times total max from
		// overflowing int.
		double expectedComponents = (double)(transactionCount) * fComponentCountTotalMax / fTransactionCountClamp;
		// Adds half a transaction's budget as the reduce band: with 4 transactions, expected is
		// 1000 and extra is 4.5*250=1125, so 1000 components gives 0, 1100 gives 1 and 1200 gives
		// 2; with 0 transactions any count from 1 to 125 gives 1.
		double extraComponents = (transactionCount + 0.5) * fComponentCountTotalMax / fTransactionCountClamp;
		
		// Used only in the debug log below and has no effect on the returned state.
		String stateMessage = " ";
		if ( componentCount <= expectedComponents ) {
			throttleState = 0;
			stateMessage = "TransactionTraceThrottleState_None";
		} else if ( componentCount <= extraComponents ) {
			throttleState = 1;
			stateMessage = "TransactionTraceThrottleState_ReduceII";
		} else {
			throttleState = 2;
			stateMessage = "TransactionTraceThrottleState_DisableII";
		}
		
		// The agent for logging comes from HighPerformanceIntelligentFilter, not from initialize,
		// and logging is skipped when it is null.
		IAgent agent = HighPerformanceIntelligentFilter.getAgent();
		if (agent != null && agent.IAgent_getModuleFeedback().isDebugEnabled()) {
			agent.IAgent_getModuleFeedback().debug("Intelligent Transaction Throttle state: " + stateMessage
					+ " transactions: " + transactionCount + " components: " + componentCount);
		}
		
		return throttleState;
		
	}

	
	public boolean isInitialized() {
		return fInitialized;
	}

	public void setComponentCountSingleMax(int inValue) {
		fComponentCountSingleMax = inValue;
	}

	public void setComponentCountTotalMax(int inValue) {
		fComponentCountTotalMax = inValue;
	}

	public int getTransactionResponseThresholdFactor() {
		return fResponseThresholdFactor;
	}

	public void setTransactionResponseThresholdFactor(int inValue) {
		fResponseThresholdFactor = inValue;
	}
	
    /**
     * create all the parameters and add on configuration manager
     */
    private void createComponentCountConfigParameters(IAgent agent) {
    	ConfigurationManager configurationManager = agent.IAgent_getConfigurationManager();
    	Module module = agent.IAgent_getModule();
    	IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
    	IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
    	
        // Each property is an anonymous subclass whose validate rejects bad values with a
        // localized IllegalArgumentException and whose set copies the integer into this singleton.
        PositiveIntegerConfigurationProperty singleMax = new PositiveIntegerConfigurationProperty(kIntelligentInstrumentationComponentSingleMaxKey, 
        		new Integer(kIntelligentInstrumentationComponentSingleMax_default), kIntelligentInstrumentationComponentSingleMaxDesp, null, 
        		true, false, feedback, module, localizer) {
        	public boolean validate(Object value) {
                // Do not allow user to set it to negative value
                if( value == null && isInitialized() ) {
                    throw new IllegalArgumentException(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Missing_II_ComponentCount_Single_Max", toString(value)));
                }
                
                // The negative check applies only once the property already holds a value, and
                // zero is accepted; a total max of zero makes both thresholds 0, so any component
                // at all yields state 2.
                if( value != null && getValue() != null && ((Integer)value).intValue() < 0) {
                	throw new IllegalArgumentException(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Invalid_II_ComponentCount_Single_Max", toString(value)));
                }
                return true;
            }
			public void set(Object value) {
				// Casts without a null check, so it relies on receiving a non-null Integer.
				HighPerformanceIntelligentTransactionTraceFilter.this.setComponentCountSingleMax(((Integer)value).intValue());
				
			}
        };
        configurationManager.add(singleMax, true);

        PositiveIntegerConfigurationProperty totalMax = new PositiveIntegerConfigurationProperty(kIntelligentInstrumentationComponentTotalMaxKey, 
        		new Integer(kIntelligentInstrumentationComponentTotalMax_default), kIntelligentInstrumentationComponentTotalMaxDesp, null, 
        		true, false, feedback, module, localizer) {
        	public boolean validate(Object value) {
                if( value == null && isInitialized() ) {
                    throw new IllegalArgumentException(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Missing_II_ComponentCount_Total_Max", toString(value)));
                }

                // Same rules as the single max: null refused once initialized, negatives refused
                // only when a current value exists, zero allowed.
                if( value != null && getValue() != null && ((Integer)value).intValue() < 0) {
                	throw new IllegalArgumentException(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Invalid_II_ComponentCount_Total_Max", toString(value)));
                }
                return true;
            }
			public void set(Object value) {
				HighPerformanceIntelligentTransactionTraceFilter.this.setComponentCountTotalMax(((Integer)value).intValue());
			}
        };
        configurationManager.add(totalMax, true);

        PositiveIntegerConfigurationProperty thresholdFactor = new PositiveIntegerConfigurationProperty(kIntelligentInstrumentationResposeThresholdFactorKey, 
        		new Integer(kIntelligentInstrumentationResposeThresholdFactor_default), kIntelligentInstrumentationResposeThresholdFactorDesp, null, 
        		true, false, feedback, module, localizer) {
        	public boolean validate(Object value) {
                if( value == null && isInitialized() ) {
                    throw new IllegalArgumentException(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Missing_II_Transaction_Response_Threshold_Factor", toString(value)));
                }

                // Unlike the two component counts, this check uses <= 0, so a factor of zero is
                // refused as well.
                if( value != null && getValue() != null && ((Integer)value).intValue() <= 0) {
                	throw new IllegalArgumentException(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Invalid_II_Transaction_Response_Threshold_Factor", toString(value)));
                }
                return true;
            }
			public void set(Object value) {
				// The factor is only stored here and exposed through
				// getTransactionResponseThresholdFactor; nothing in this class uses it in the
				// throttle calculation.
				HighPerformanceIntelligentTransactionTraceFilter.this.setTransactionResponseThresholdFactor(((Integer)value).intValue());
			}        	
        };
        configurationManager.add(thresholdFactor, true);
    }
}
