/*
 * Runs as an agent service that, on start, registers a calculator set named bizdef with the
 * agent's calculator service and, on stop, removes it. The set holds two calculators, one for
 * Business Segment and one for Business Segment Continued metrics reported under frontend URLs.
 * Each maps matching metrics to a result name without the application and URL parts. If the agent
 * has no calculator service, start only logs and nothing is registered.
 */
package com.dorratra.introscope.agent.external.biz.util;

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

/**
 * Perform aggregation of biz metric..
 */
public class BizDefCalculatorService implements IDynamicService {
    private IAgent fAgent;

    public int IAgentService_getServiceVersion() {
        return 2;
    }

    /**
     * Feedback must be set before createBtAggregateCalculators, which logs through it.
     */
    public void IAgentService_startService(IAgent aAgentIn, Map aServiceProperties) throws Exception {
        this.fAgent=aAgentIn;
        this.fFeedback=aAgentIn.IAgent_getModuleFeedback();
        this.fFeedback.info(kModule, "BizDef Calculator Service starting");

        createBtAggregateCalculators(aAgentIn);
    }

    public void IAgentService_stopService(IAgent aAgentIn) throws Exception {
        // calculatorService is null when start found no agent calculator service, and then no set
        // was added.
        if (calculatorService != null) {
            calculatorService.removeCalculatorSet(calculatorSet);
        }
        this.fFeedback.info(kModule, "BizDef Calculator Servicee has stopped.");
    }

    private static final Module kModule = new Module("BizDefCalculatorService");
    private IModuleFeedbackChannel fFeedback;

    private CalculatorService calculatorService;
    private CalculatorSet calculatorSet;

    private void createBtAggregateCalculators(IAgent aAgentIn){
        //retrieve agent calculator service
        calculatorService = (CalculatorService) (Object) aAgentIn.IAgent_getAgentCalculatorService();
        if( calculatorService == null ) {
            fFeedback.info(kModule, "Cannot find agent " +
                    "calculator service!");
            return;
        }
        //calculator for Business Segment metrics
        MetricValue metric = new MetricValue("Frontends|Apps|{0}|URLs|{1}|Business" +
                                        " Segment|{2}|{3}|Health:{4}");
        // The result name keeps only {2} to {4}, so, for example,
        // Frontends|Apps|A|URLs|U1|Business Segment|S|T|Health:H and the same path with U2 both
        // feed Business Segment|S|T|Health:H.
        Operation op1 = new AggregateOperation(metric)
                .setResultMetric("Business Segment|{2}|{3}|Health:{4}");
        Calculator calculator =
                new Calculator().
                        setMetricPattern("Frontends|Apps|{0}|URLs|{1}|Business" +
                                " Segment|{2}|{3}|Health:{4}").
                        addOperation(op1);

        //calculator for Business Segment Continued metrics
        MetricValue metric2 = new MetricValue("Frontends|Apps|{0}|URLs|{1}|Business" +
                " Segment Continued|{2}|{3}|Health:{4}");

        // Same mapping for Business Segment Continued metrics, kept in its own calculator.
        Operation op2 = new AggregateOperation(metric2)
                .setResultMetric("Business Segment Continued|{2}|{3}|Health:{4}");
        Calculator calculator2 =
                new Calculator().
                        setMetricPattern("Frontends|Apps|{0}|URLs|{1}|Business" +
                                " Segment Continued|{2}|{3}|Health:{4}").
                        addOperation(op2);

        //create calculator set..
        calculatorSet = new CalculatorSet("bizdef",
                                new Calculator[] {calculator, calculator2});

        //aggregate calculator here
        calculatorService.addCalculatorSet(calculatorSet);
    }
}
