/*
 * Builds two LeakHunter noticers on a proxy agent that collects the configuration listeners they
 * register. It sends every listener a change that adds ArrayList to the ignore list, then checks
 * that the second noticer makes no reference for an ArrayList.
 */
package com.dorratra.introscope.agent.leakhunter;

import static org.junit.Assert.assertNull;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * LeakHunter's noticers follow a change of the ignored collections at run time.
 */
public class ALeakHunterEventNoticerTest {

	@Test
	public void anIgnoreListChangeReachesEveryNoticer() throws Exception {
		SystemOutFeedbackChannel feedback = new SystemOutFeedbackChannel("test");
		IStringLocalizer localizer = (IStringLocalizer) Proxy.newProxyInstance(IStringLocalizer.class.getClassLoader(),
				new Class<?>[] { IStringLocalizer.class }, (proxy, method, args) -> String.valueOf(args[0]));
		// Answers 0 for int methods and null for all others.
		IGuaranteedCounter counter = (IGuaranteedCounter) Proxy.newProxyInstance(IGuaranteedCounter.class.getClassLoader(),
				new Class<?>[] { IGuaranteedCounter.class }, (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);
		IntervalHeartbeat heartbeat = new IntervalHeartbeat("test", feedback, localizer);
		List<IConfigurationListener> listeners = new ArrayList<IConfigurationListener>();
		IAgent agent = (IAgent) Proxy.newProxyInstance(IAgent.class.getClassLoader(), new Class<?>[] { IAgent.class },
				(proxy, method, args) -> {
					// Each call returns a new, empty property set, so nothing is ignored when the
					// noticers are built.
					if (method.getName().equals("IAgent_getIndexedProperties")) return new IndexedProperties();
					if (method.getName().equals("IAgent_getModuleFeedback")) return feedback;
					if (method.getName().equals("IAgent_getStringLocalizer")) return localizer;
					if (method.getName().equals("IAgent_getCommonHeartbeat")) return heartbeat;
					if (method.getName().equals("IAgent_getGuaranteedCounter")) return counter;
					// Collects listeners in the order they register; the call still falls through
					// and returns null.
					if (method.getName().equals("addConfigurationListener")) listeners.add((IConfigurationListener) args[0]);
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				});
		new ObjectCreationEventNoticer(agent);
		FieldAssignmentEventNoticer second = new FieldAssignmentEventNoticer(agent);
		IndexedProperties changed = new IndexedProperties();
		changed.setProperty("introscope.agent.leakhunter.ignore.0", "java.util.ArrayList");
		// Every collected listener gets the change, not only the first noticer's.
		for (IConfigurationListener listener : listeners) {
			listener.onChange(changed);
		}
		// Checked on the second noticer, so the change must reach a noticer other than the first
		// one built; a null reference shows the ArrayList is now ignored.
		assertNull(second.createReference(new ArrayList<Object>()));
	}
}
