/*
 * Checks that sending the same slice of two agents' metrics twice keeps two rows and fires no
 * delete event. services builds a recursive proxy that answers by return type, so chains of
 * interface calls of any depth yield values. A PostOffice is built without its constructor, with
 * its hub's registry address pointing at a registry proxy. A registry lookup returns an entry
 * whose address leads to the reverse lookup service. The table panel is also created without its
 * constructor, and only its alert cache and table are filled in.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.table;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.spec.server.beans.resourcemetrics.IReverseResourceMetricLookup;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;

import org.junit.Test;

/**
 * The resources table keeps one row per agent across time slices.
 */
public class AppMapResourceMetricsTableModelTest {

	/** Answers each call by its return type: a value of 5, present; the registry hands out the lookup service. */
	static Object services(Class<?> type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (proxy, method, args) -> {
			Class<?> r = method.getReturnType();
			if (r == String.class) return "5";
			// equals is true only when the argument is the proxy itself, and every other boolean
			// method returns false. So each proxy equals only itself.
			if (r == boolean.class) return method.getName().equals("equals") && proxy == args[0];
			// The identity hash keeps hashCode consistent with the equals rule above, so sets and
			// maps keep distinct proxies apart.
			if (r == int.class) return System.identityHashCode(proxy);
			if (r == long.class) return 0L;
			if (r == double.class) return 5d;
			if (r == PostOffice.class) {
				// The post office is created with no constructor run, and its hub is set by hand
				// so that getPostOfficeHub on the next line returns it.
				PostOffice po = (PostOffice) allocate(PostOffice.class);
				set(po, PostOffice.class, "fPostOfficeHub", allocate(PostOfficeHub.class));
				set(po.getPostOfficeHub(), PostOfficeHub.class, "fRegistryAddress", address(IRegistryService.class));
				return po;
			}
			if (r == RegistryEntry.class) {
				RegistryEntry entry = new RegistryEntry();
				entry.addAddress(address(IReverseResourceMetricLookup.class));
				return entry;
			}
			// Any other interface gets a fresh proxy of its own type, so calls chain on without
			// stopping at null. Other classes, and void methods, get null.
			return r.isInterface() ? services(r) : null;
		});
	}

	/**
	 * Each address has a services proxy of the given interface as its invocation handler. The hub
	 * name, office name and number are the same for every address made here.
	 */
	static Address address(Class<?> service) {
		Address address = new Address(new PostOfficeSpecifier("hub", "po"), 1);
		address.setInvocationHandler(services(service));
		return address;
	}

	/**
	 * Unsafe.allocateInstance returns an object with every field at its default and no constructor
	 * run, which is why callers set the fields they need afterwards.
	 */
	static Object allocate(Class<?> type) throws Exception {
		Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		return ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(type);
	}

	static void set(Object target, Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	@Test
	public void aSliceOfTwoAgentsDeletesNoRow() throws Exception {
		// Only the alert status cache and the nine-column table are set; every other panel field
		// stays null.
		AppMapTablePanel panel = (AppMapTablePanel) allocate(AppMapTablePanel.class);
		set(panel, AppMapTablePanel.class, "fResourceAlertStatusCache", new HashMap<String, Integer>());
		set(panel, AppMapTablePanel.class, "fTable", new JTable(0, 9));
		// Every service the model asks this proxy for is another answering proxy.
		AppMapResourceMetricsTableModel model = new AppMapResourceMetricsTableModel(panel,
				(IUserInterfaceServices) services(IUserInterfaceServices.class));
		HashMap<MetricPrefix, HashSet<MetricData>> slice = new HashMap<MetricPrefix, HashSet<MetricData>>();
		for (String agent : new String[] { "AgentA", "AgentB" }) {
			// The agent is the third segment of each metric name, and the name ends in the
			// localized CPU utilization resource name, so the two metrics differ only by agent.
			Metric metric = new Metric("Host|Process|" + agent + "|Agent Stats|Resources:"
					+ Messages.getString("AppMapResourceMetricsTableModel.CpuUtilizationValue"), 1);
			HashSet<MetricData> data = new HashSet<MetricData>();
			// The value is a proxy, so its double getters give 5, its long getters 0 and its
			// string getters "5".
			data.add(new MetricData(metric, null, (IMetricDataValue) services(IMetricDataValue.class)));
			// The slice is keyed by metric prefix, so the two agents make two entries of one
			// metric each.
			slice.put(metric.getMetricPrefix(), data);
		}
		// The first update fills the table before the listener is attached, so the rows it inserts
		// are not counted.
		model.updateMetricsAndAlertsData(slice, false);
		final int[] deleted = { 0 };
		// Only DELETE events are counted; inserts and updates from the second update are ignored.
		model.addTableModelListener(e -> deleted[0] += e.getType() == TableModelEvent.DELETE ? 1 : 0);
		model.updateMetricsAndAlertsData(slice, false);
		// the second slice carries the same two agents, so both rows stay where they are
		assertEquals(2, model.getRowCount());
		assertEquals(0, deleted[0]);
	}
}
