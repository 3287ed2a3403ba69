/*
 * The server's stand-in: the server's (not in this repo) evaluation of the triage map's entity alerts, whose states
 * the map's nodes and edges show. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.appmap.common.mm.descriptor.AEntityDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.ATriageMapEntityAlertDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.TriageMapContributingAlertDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.TriageMapSummaryAlertDescriptor;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.descriptor.AESEAlertDescriptor;
import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.introscope.spec.server.id.AESEConstructID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An entity alert's status in a timeslice: the worst of its contributing alerts' (those of its entity's metric
 * groupings), each evaluated as AlertService evaluates a simple alert, its thresholds on its metrics: the metric of its
 * name under the entity's metric prefix in the agents ("By Frontend|APP..." the frontend's "Frontends|Apps|APP",
 * "By Business Service|S|T|C" the component's "Business Segment|S|T|C"; the stand-in has no virtual agent's summary
 * metrics, so the summary and location groupings are both evaluated on these). A summary entity alert's status is the
 * worst of the entity alerts of its entity's child entities; a contributing alert asked for alone has its own status.
 */
final class TriageMapAlertStatus implements AlertDataService.Status {

	/**
	 * Makes the triage map's constructs (entities, entity alerts), in the super domain: each of the ID class of its
	 * descriptor's (FrontendDescriptor: ESEFrontendID, TriageMapAlertDescriptor: ESETriageMapAlertID ...).
	 */
	static final ConstructStateService.ConstructFactory kTriageMapConstructs = (serialNumber, descriptor) -> ConstructStateService.inSuperDomain(
			(AESEConstructID) Class.forName("com.dorratra.introscope.appmap.common.mm.id.ESE"
					+ descriptor.getClass().getSimpleName().replaceFirst("Descriptor$", "ID")).getConstructor(long.class).newInstance(serialNumber),
			descriptor);

	private final ConstructStateService fAlerts;
	private final ConstructStateService fEntities;

	/**
	 * @param alerts the entity alerts and contributing alerts kept
	 * @param entities the map entities kept
	 */
	TriageMapAlertStatus(ConstructStateService alerts, ConstructStateService entities) {
		fAlerts = alerts;
		fEntities = entities;
	}

	public int of(AESEAlertID id, IAgentNameSpecifierIgnoringDomain lens, Map<AgentName, List<AgentMetricData>> timeslice)
			throws ConstructNotFoundException {
		Object asked = null;
		for (IConstruct construct : fAlerts.getConstructs()) {
			if (construct.getConstructID().equals(id)) {
				asked = construct.getESEDescriptor();
			}
		}
		if (asked == null) {
			throw new ConstructNotFoundException("Entity_Alert_Noun");
		}
		if (asked instanceof TriageMapContributingAlertDescriptor) {
			// a contributing alert's own status (the map's alert details)
			return status((TriageMapContributingAlertDescriptor) asked, timeslice);
		}
		ATriageMapEntityAlertDescriptor alert = (ATriageMapEntityAlertDescriptor) asked;
		int status = AESEAlertDescriptor.kAlertStatusNoData;
		for (IConstruct construct : fAlerts.getConstructs()) {
			Object descriptor = construct.getESEDescriptor();
			if (alert instanceof TriageMapSummaryAlertDescriptor && descriptor instanceof ATriageMapEntityAlertDescriptor
					&& alert.getEntityID().equals(parent(((ATriageMapEntityAlertDescriptor) descriptor).getEntityID()))) {
				status = Math.max(status, of((AESEAlertID) construct.getConstructID(), lens, timeslice));
			} else if (descriptor instanceof TriageMapContributingAlertDescriptor
					&& ((TriageMapContributingAlertDescriptor) descriptor).getMapEntityMetricGroup() != null
					&& alert.getEntityID().equals(((TriageMapContributingAlertDescriptor) descriptor).getMapEntityMetricGroup().getEntityID())) {
				status = Math.max(status, status((TriageMapContributingAlertDescriptor) descriptor, timeslice));
			}
		}
		return status;
	}

	/**
	 * @return the contributing alert's status in the timeslice, no data if its metrics have none then
	 */
	private int status(TriageMapContributingAlertDescriptor alert, Map<AgentName, List<AgentMetricData>> timeslice) {
		AEntityDescriptor entity = entity(alert.getMapEntityMetricGroup().getEntityID());
		if (entity == null) {
			return AESEAlertDescriptor.kAlertStatusNoData;
		}
		String[] path = entity.getName().split("\\|");
		String prefix = path[0].equals("By Frontend") && path.length <= 3 ? "Frontends|Apps|" + path[1]
				: path[0].equals("By Business Service") ? entity.getName().replaceFirst("By Business Service", "Business Segment") : null;
		if (prefix == null) {
			return AESEAlertDescriptor.kAlertStatusNoData;
		}
		String metric = prefix + ":" + alert.getMapEntityMetricGroup().getMetricAttrName();
		List<TriggeredAlert.Component> components = new ArrayList<TriggeredAlert.Component>();
		for (Map.Entry<AgentName, List<AgentMetricData>> agent : timeslice.entrySet()) {
			components.addAll(AlertService.components(alert, each -> each.getAgentMetric().getAttributeURL().equals(metric), agent.getKey(),
					agent.getValue().toArray(new AgentMetricData[0])));
		}
		return components.isEmpty() ? AESEAlertDescriptor.kAlertStatusNoData : AlertService.status(alert, components);
	}

	private AEntityDescriptor entity(AESEConstructID id) {
		for (IConstruct construct : fEntities.getConstructs()) {
			if (construct.getConstructID().equals(id)) {
				return (AEntityDescriptor) construct.getESEDescriptor();
			}
		}
		return null;
	}

	private AESEConstructID parent(AESEConstructID id) {
		AEntityDescriptor entity = entity(id);
		return entity == null ? null : entity.getParentEntityID();
	}
}
