/*
 * At the start of a traced call on a Sybase JDBC statement, uses reflection to find the
 * statement's Connection and stores it in the invocation data under "SybaseConnection". The class
 * to search is chosen by a substring of the statement's class name. getSybaseConnection then reads
 * "_context" declared on that class, and "_conn" from the object it holds. Finish does nothing, so
 * the stored connection is left for other tracers that read the same InvocationData.
 */
package com.dorratra.introscope.agent.sqlagent.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Statement;

public class SybaseStatementHelpTracer extends ASingleInstanceTracerFactory {

	private IModuleFeedbackChannel feedback = getAgent().IAgent_getModuleFeedback();
	private final static Module module = new Module(
	"SybaseStatementHelpTracer");

	public SybaseStatementHelpTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// A connection already stored for this invocation is kept. The reflective lookup runs
		// again only while no connection has been found.
		if (data.get("SybaseConnection") != null) {
			return;
		}
		if (!(data.getInvocationObject() instanceof java.sql.Statement)) {
			return;
		}
		Statement stmt = (Statement)data.getInvocationObject();
		Connection result = null;
		// For a class named SybCallableStatement, the field is looked for two levels up the
		// superclass chain. For SybPreparedStatement it is one level up, and for SybStatement it
		// is the class itself. Any other statement class leaves result null.
		if (stmt.getClass().getName().contains("SybCallableStatement")) {
			result = getSybaseConnection(stmt, feedback, stmt.getClass().getSuperclass().getSuperclass());
		} else if (stmt.getClass().getName().contains("SybPreparedStatement")) {
			result = getSybaseConnection(stmt, feedback, stmt.getClass().getSuperclass());
		} else if (stmt.getClass().getName().contains("SybStatement")) {
			result = getSybaseConnection(stmt, feedback, stmt.getClass());
		}
		// Nothing is stored when the lookup fails, so later calls on the same data try again.
		if (result != null) {
			data.put("SybaseConnection", result);
		}
	}

	private Connection getSybaseConnection(Statement stmt,
			IModuleFeedbackChannel feedback, Class<?> sybstateclass) {
		Connection realCon = null;
		try {
			// getDeclaredField finds private fields, but only those declared in exactly that
			// class, which is why the caller must pass the declaring class.
			Field field = sybstateclass.getDeclaredField("_context");
			field.setAccessible(true);
			Object context = field.get(stmt);
			// getField, unlike getDeclaredField, finds only public fields, including inherited
			// ones.
			field = context.getClass().getField("_conn");
			field.setAccessible(true);
			Object con = field.get(context);
			// A value that is not a Connection leaves the result null. Each listed reflection
			// failure is logged as an error and also yields null.
			if (con instanceof Connection) {
				realCon = (Connection) con;
			}
		} catch (IllegalArgumentException e) {
			feedback.error(module, "IllegalArgumentException: ", e);
		} catch (IllegalAccessException e) {
			feedback.error(module, "IllegalAccessException: ", e);
		} catch (SecurityException e) {
			feedback.error(module, "SecurityException: ", e);
		} catch (NoSuchFieldException e) {
			feedback.error(module, "NoSuchFieldException: ", e);
		}
		return realCon;
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

}
