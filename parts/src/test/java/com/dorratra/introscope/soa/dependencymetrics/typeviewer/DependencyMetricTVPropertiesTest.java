/*
 * Checks the three deviation metric names that DependencyMetricTVProperties reads through a
 * TypeViewerHelper when the preferences give every server value its default. helper() creates each
 * object with Unsafe.allocateInstance, so no constructor runs. It links the objects by writing
 * private fields: the helper points to overridden user interface services, and those delegate to a
 * proxy that returns a console handle. The handle's outer reference points to a console holding
 * the Preferences subclass. Field names and the nested class name are given as strings, so
 * renaming any of them fails only at run time.
 */
package com.dorratra.introscope.soa.dependencymetrics.typeviewer;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;
import com.dorratra.introscope.console.thornhill.ui.DelegatingUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.OverriddenUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.properties.NotifyingIndexedProperties;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Properties;

import org.junit.Test;

import sun.misc.Unsafe;

/**
 * The deviation graphs' metric names, with no user or server setting for them.
 */
public class DependencyMetricTVPropertiesTest
{
	/** the console's preferences with nothing set: every server value is its default */
	static class Preferences extends PreferencesManager
	{
		/**
		 * helper() allocates this class without calling any constructor, so the nulls passed to
		 * super here are not used in the test.
		 */
		Preferences() throws Exception
		{
			super(null, null, (Properties) null, null);
		}

		public NotifyingIndexedProperties getPersistentProperties()
		{
			// Returns a new set on each call, so nothing written through one call is seen by the
			// next.
			return new NotifyingIndexedProperties(null, null);
		}

		public boolean getServerPropertyAsSafeBoolean(String propertyName, boolean defaultValue)
		{
			// Echoes the caller's default, as the int variant below does, so each name checked is
			// the fallback the properties class supplies.
			return defaultValue;
		}

		public int getServerPropertyAsSafeInt(String propertyName, int defaultValue)
		{
			return defaultValue;
		}
	}

	@Test
	public void eachGraphHasItsOwnDeviationMetric() throws Exception
	{
		// The helper is the only source the properties read from.
		DependencyMetricTVProperties props = new DependencyMetricTVProperties(helper());
		assertEquals("Average Response Time Deviation", props.getARTDeviationMetricName());
		assertEquals("Errors Per Interval Deviation", props.getErrorsDeviationMetricName());
		assertEquals("Responses Per Interval Deviation", props.getUsageDeviationMetricName());
	}

	/** a viewer helper of a console that was never started, holding only its preferences */
	private static TypeViewerHelper helper() throws Exception
	{
		// theUnsafe is the single Unsafe instance, read from its private static field because
		// Unsafe.getUnsafe rejects callers outside the boot class path.
		Field f = Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Unsafe unsafe = (Unsafe) f.get(null);
		ThornhillConsole console = (ThornhillConsole) unsafe.allocateInstance(ThornhillConsole.class);
		set(console, ThornhillConsole.class, "fPreferencesManager", unsafe.allocateInstance(Preferences.class));
		// The handle class is not visible here, so it is loaded by its binary name; this$0 below
		// is its reference to the enclosing console.
		Class<?> handleClass = Class.forName(ThornhillConsole.class.getName() + "$AllManagersHandleImpl");
		final Object handle = unsafe.allocateInstance(handleClass);
		set(handle, handleClass, "this$0", console);
		// Whatever method is called, the user interface services proxy returns the same handle.
		Object services = unsafe.allocateInstance(OverriddenUserInterfaceServices.class);
		set(services, DelegatingUserInterfaceServices.class, "fUserInterfaceServices", Proxy.newProxyInstance(
				IUserInterfaceServices.class.getClassLoader(), new Class<?>[] { IUserInterfaceServices.class },
				(proxy, method, args) -> handle));
		// The generic services proxy answers null to every call.
		TypeViewerHelper helper = (TypeViewerHelper) unsafe.allocateInstance(TypeViewerHelper.class);
		set(helper, TypeViewerHelper.class, "fUserInterfaceServices", services);
		set(helper, TypeViewerHelper.class, "fGenericServices", Proxy.newProxyInstance(
				IGenericServices.class.getClassLoader(), new Class<?>[] { IGenericServices.class },
				(proxy, method, args) -> null));
		return helper;
	}

	/**
	 * Writes a private field declared on type, which may be a superclass of the target's class, as
	 * DelegatingUserInterfaceServices is for the services object.
	 */
	private static void set(Object target, Class<?> type, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
