/*
 * The server's stand-in: the SNMP service of the server (not in this repo), through which the console publishes the
 * MIB of the SNMP collections. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.install.KIntroscopeConfigConstants;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.beans.snmp.ISnmpService;
import com.dorratra.introscope.spec.server.beans.snmp.SnmpException;
import com.dorratra.introscope.spec.server.descriptor.ESESnmpCollectionDescriptor;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SNMP is on where the server setting <code>introscope.enterprisemanager.snmp.enable</code> is true (its
 * notifications where <code>introscope.enterprisemanager.snmp.notification.enable</code> is). The MIB it publishes
 * is made of the active SNMP collections: each collection's metric grouping, and the metrics of the agents that the
 * grouping matches (one object a metric, numbered in its collection); the stand-in prints it.
 */
final class SnmpService implements ISnmpService {

	private final SessionManagerService fSessions;
	private final MetricGroupManagerService fGroupings;
	private final ConstructStateService fCollections;
	private final PrintStream fOut;

	SnmpService(SessionManagerService sessions, MetricGroupManagerService groupings, ConstructStateService collections, PrintStream out) {
		fSessions = sessions;
		fGroupings = groupings;
		fCollections = collections;
		fOut = out;
	}

	public boolean isEnabled() {
		return Boolean.getBoolean(KIntroscopeConfigConstants.kServerSnmpEnable);
	}

	public boolean isNotificationEnabled() {
		return Boolean.getBoolean(KIntroscopeConfigConstants.kServerSnmpNotificationEnable);
	}

	/**
	 * @param period the MIB consumer types the console picked (its flags)
	 */
	public void publishMib(SessionToken token, Frequency frequency, Integer period) throws IllegalSessionException, SnmpException {
		fSessions.getSession(token);
		if (!isEnabled()) {
			throw new SnmpException("SNMP is not enabled on the server (" + KIntroscopeConfigConstants.kServerSnmpEnable + ")");
		}
		List<String> mib = new ArrayList<String>();
		int collection = 0;
		for (IConstruct construct : fCollections.getConstructs()) {
			ESESnmpCollectionDescriptor descriptor = (ESESnmpCollectionDescriptor) construct.getESEDescriptor();
			if (!descriptor.isIndividuallyActive()) {
				continue;
			}
			collection++;
			mib.add(collection + " " + descriptor.getName() + " (metric grouping " + descriptor.getMetricGroupingID() + ")");
			Metric[] metrics = fGroupings.getMatches(descriptor.getMetricGroupingID(), Integer.MAX_VALUE);
			for (int object = 0; object < metrics.length; object++) {
				mib.add(collection + "." + (object + 1) + " " + metrics[object].getAgentName().getProcessURL() + "|"
						+ metrics[object].getAgentMetric().getAttributeURL());
			}
		}
		fOut.println("MIB published (consumer types " + period + ", every " + frequency + "): " + collection + " SNMP collections");
		for (String line : mib) {
			fOut.println("  " + line);
		}
	}

	/**
	 * The stand-in sends no SNMP notifications: the message is printed.
	 */
	public void sendNotification(String message) throws SnmpException {
		if (!isNotificationEnabled()) {
			throw new SnmpException("SNMP notifications are not enabled on the server (" + KIntroscopeConfigConstants.kServerSnmpNotificationEnable + ")");
		}
		fOut.println("SNMP notification: " + message);
	}
}
