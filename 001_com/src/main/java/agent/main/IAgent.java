package agent.main;

import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;

import java.security.ProtectionDomain;

/**
 * What the probes' entry points in {@link AgentShim} need of the agent: tracers for the probed
 * methods, event notices, result substitution and class transformation. The agent's full
 * interface, com.dorratra.introscope.agent.IAgent, extends this one.
 */
public interface IAgent {

    public IMethodTracer IAgent_loadTracer(int tracerType, String resourceName, String elementName, String operationName,
            Object normalizedLoadDescription, String metricURL);

    public IParameterizedMethodTracer IAgent_loadParameterizedTracer(int tracerType, String resourceName, String elementName,
            String operationName, Object normalizedLoadDescription, String metricURL);

    public void IAgent_noticeEvent(String eventCategory, String eventMessage, String associatedException, String eventQualifier,
            String whereItHappened, Object whichWorkUnit, String arbitraryPayload, String transactionID);

    public Object substituteResult(Object originalResult, Object substitute, String description);

    public byte[] IAgent_transformClass(boolean isRetransformOp, ClassLoader loader, String className, Class classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer);
}
