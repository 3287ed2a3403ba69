/*
 * Starts and stops agent support for Java asynchronous transactions, logging through the agent's
 * module feedback channel. Unless a JSON calculator property is configured, startup registers one
 * calculator set that rolls fragment metrics up into frontend and application totals. Stopping
 * removes that set again, so the two calls must pair.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.metric.calculator.AggregateOperation;
import com.dorratra.introscope.agent.metric.calculator.Calculator;
import com.dorratra.introscope.agent.metric.calculator.CalculatorService;
import com.dorratra.introscope.agent.metric.calculator.CalculatorSet;
import com.dorratra.introscope.agent.metric.calculator.MetricValue;
import com.dorratra.introscope.agent.metric.calculator.Operation;
import com.dorratra.introscope.agent.service.IDynamicService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.Map;

public class JavaAsyncService implements IDynamicService {

	private IAgent fAgent;
	private static final Module kModule = new Module("JavaAsyncService");
	private IModuleFeedbackChannel fFeedback;
	private CalculatorService calculatorService;
	private CalculatorSet calculatorSet;
	/**
	 * Set only during startup and read at stop to decide whether a built-in calculator set exists
	 * to remove.
	 */
	private boolean useJsonCalculators = false;
	
	@Override
	public int IAgentService_getServiceVersion() {
		return 2;
	}

	@Override
	public void IAgentService_startService(final IAgent agent, Map props) throws Exception {
		
		fAgent = agent;
		fFeedback = fAgent.IAgent_getModuleFeedback();
		fFeedback.info(kModule, "Java Asynchronous Transaction Support Service starting");
		String calculatorJson = agent.IAgent_getIndexedProperties()
				.getProperty("com.dorratra.instroscope.agent.metric.calculators.javaasync");
		// Any non-null value, even empty, switches off the built-in calculators.
		if (calculatorJson != null) {
			fFeedback.info(kModule, "Calculators are loaded from JSON file: " + calculatorJson);
			fFeedback.info(kModule, "Built in calculators are disabled.");
			useJsonCalculators = true;
		}
		if (!useJsonCalculators) {
			// Calculator operations
			calculatorService = (CalculatorService) agent.IAgent_getAgentCalculatorService();
			// Returning here leaves calculatorSet null; the null check at stop then skips removal.
			if (calculatorService == null) {
				fFeedback.info(kModule, "Cannot find agent calculator service!");
				return;
			}
			// The three operations share this value and differ only by which placeholders they
			// keep: for example, Fragments|Apps|A|URLs|U|F:M feeds Called Fragments:M under URL U,
			// Called Fragments|F:M under U, and Fragments|Apps|A:M.
			MetricValue value = new MetricValue("Fragments|Apps|{0}|URLs|{1}|{2}:{3}");
			Operation op1 = new AggregateOperation(value)
					.setResultMetric("Frontends|Apps|{0}|URLs|{1}|Called Fragments:{3}");
			Operation op2 = new AggregateOperation(value)
					.setResultMetric("Frontends|Apps|{0}|URLs|{1}|Called Fragments|{2}:{3}");
			Operation op3 = new AggregateOperation(value).setResultMetric("Fragments|Apps|{0}:{3}");
			Calculator calc = new Calculator().setMetricPattern("Fragments|Apps|{0}|URLs|{1}|{2}:{3}").addOperation(op1)
					.addOperation(op2).addOperation(op3);
			// Kept in a field so stop removes the same instance that was added.
			calculatorSet = new CalculatorSet("java-async", calc);
			calculatorService.addCalculatorSet(calculatorSet);
		}
	}

	@Override
	public void IAgentService_stopService(IAgent agent) throws Exception {
		if (!useJsonCalculators && calculatorService != null)
			calculatorService.removeCalculatorSet(calculatorSet);
		fFeedback.info(kModule, "Java Asynchronous Transaction Support Service has stopped.");
	}

}
