/*
 * Checks that a controller whose query throws DynamicInstrumentationException reports exactly one
 * failed status to its listener when a session starts. FailingController's executeQuery always
 * throws. The test creates the controller with Unsafe.allocateInstance, so no constructor runs. It
 * then fills the generic services, listener set and executor fields by reflection before
 * registering a listener and starting the session.
 */
package com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation;

import static org.junit.Assert.assertEquals;

import com.dorratra.ui.IGenericServices;
import com.dorratra.util.CancelableExecutor;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.text.SimpleLocalizableMessage;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class ADynamicInstrumentationControllerTest {

	static class FailingController extends ADynamicInstrumentationController {
		FailingController() {
			// The four nulls are not used in this test, because the test creates the object
			// without calling this constructor.
			super(null, null, null, null);
		}

		protected void executeQuery() throws DynamicInstrumentationException {
			throw new DynamicInstrumentationException("no agent service", new SimpleLocalizableMessage("Unknown_Error"));
		}
	}

	@Test
	public void aFailingQueryIsReportedToTheStatusListeners() throws Exception {
		// built without its constructor, which needs a running console for its executor
		Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		Object unsafe = theUnsafe.get(null);
		FailingController controller = (FailingController) unsafe.getClass().getMethod("allocateInstance", Class.class)
				.invoke(unsafe, FailingController.class);
		// The channel is silenced so the reported failure prints nothing. The services proxy
		// returns this channel for every call, whatever its name.
		SystemOutFeedbackChannel feedback = new SystemOutFeedbackChannel("test", SeverityLevel.OFF);
		set(controller, "fGenericServices", Proxy.newProxyInstance(IGenericServices.class.getClassLoader(),
				new Class<?>[] { IGenericServices.class }, (proxy, method, args) -> feedback));
		set(controller, "fListeners", new HashSet<Object>());
		set(controller, "fExecutor", new CancelableExecutor(Runnable::run));
		List<Boolean> outcomes = new ArrayList<Boolean>();
		// Only the success flag is recorded; the message and criteria are ignored.
		controller.addStatusListener((success, message, criterias) -> outcomes.add(success));
		// The query runs on the executor set above, and Runnable::run executes it inline on this
		// thread, so the listener has already fired when startSession returns.
		controller.startSession();
		// One outcome, and it is false: the thrown exception must become a single failed status
		// rather than escape startSession.
		assertEquals(1, outcomes.size());
		assertEquals(Boolean.FALSE, outcomes.get(0));
	}

	/**
	 * The fields are looked up on the abstract base class, where they are declared;
	 * getDeclaredField on FailingController would not find them.
	 */
	private static void set(Object controller, String name, Object value) throws Exception {
		Field field = ADynamicInstrumentationController.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(controller, value);
	}
}
