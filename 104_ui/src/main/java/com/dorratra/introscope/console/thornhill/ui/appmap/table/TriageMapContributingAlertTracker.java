/*
 * Follows one location-category map entity alert for a single agent metric and keeps a
 * ThresholdValue built from the alert's current descriptor. The constructor builds the alert name
 * and registers an inner listener with the map entity alert manager. From then on, create, modify
 * and delete events replace fTrackedAlert and fAlertThresholdValue, and getThresholdValue returns
 * the latest value. The value stays null until a create or modify event supplies an active
 * descriptor. Callers must call removeListener to unregister, and it uses the same name and
 * listener.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.table;

import com.dorratra.introscope.appmap.common.mm.descriptor.ATriageMapAlertDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.MapEntityMetricGroupingDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.TriageMapContributingAlertDescriptor;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.ITriageMapAlertListener;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.ThornhillMapEntityAlert;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.entityalert.AppMapEntityAlertUtils;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertLevelType;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertSensitivity;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertSensitivityDefaults;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertSensitivityType;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.AlertThresholdDescriptor;
import com.dorratra.ui.ThresholdValue;
import com.dorratra.ui.ThresholdValue.ComparisonType;
import com.dorratra.ui.ThresholdValue.SensitivityType;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.AssertionFailureException;

public class TriageMapContributingAlertTracker
{

	/**
	 * Key under which the listener is registered and removed; it stays null if building the name
	 * throws BadlyFormedNameException.
	 */
	private String fTrackedAlertName;
	private String fMetricName;
	private AgentMetricPrefix fAgentMetricPrefix;
	private TriageMapContributingAlertListener fAlertListener;
	private IUserInterfaceServices fUIServices;
	private ThornhillMapEntityAlert fTrackedAlert;
	/**
	 * Latest threshold from listener events; null before any event, after a delete, or when the
	 * descriptor is inactive.
	 */
	private ThresholdValue fAlertThresholdValue;
	

	public TriageMapContributingAlertTracker(AgentMetricPrefix agentMetricPrefix, String metricName, IUserInterfaceServices uiServices)
	{
		fMetricName = metricName;
		fAgentMetricPrefix = agentMetricPrefix;
		fUIServices = uiServices;
		// Registers the listener as a side effect, so a new tracker starts receiving alert events
		// as soon as it is built.
		initialize();
	}

	private void initialize()
	{
		try
		{
			// Builds the alert name from the agent prefix, the Location category and the metric
			// name; a badly formed name is only printed and construction goes on.
			fTrackedAlertName = AppMapEntityAlertUtils.mmName(fAgentMetricPrefix, MapEntityMetricGroupingDescriptor.MetricCategory.Location, fMetricName);
		}
		catch (BadlyFormedNameException e)
		{
			e.printStackTrace();
		}
		
		fAlertListener = new TriageMapContributingAlertListener();
		addListener();
	}

	private void addListener()
	{
		fUIServices.getAllManagersHandle().getMapEntityAlertManager().addAlertListener(fTrackedAlertName, fAlertListener);
	}
	
	public void removeListener()
	{
		fUIServices.getAllManagersHandle().getMapEntityAlertManager().removeAlertListener(fTrackedAlertName, fAlertListener);
	}

	private ThornhillMapEntityAlert getThornhillAlert(ATriageMapAlertDescriptor alertDesc)
	{
		try
		{
			// Looks the alert up by the descriptor's name; a missing alert gives null, and the
			// callers treat that as "ignore this event".
			return fUIServices.getAllManagersHandle().getMapEntityAlertManager().findEntityAlertByName(alertDesc.getName());
		}
		catch (ConstructNotFoundException e)
		{
			return null;
		}
	}

	private ThresholdValue getThresholdValueFromDescriptor(ATriageMapAlertDescriptor descriptor)
	{
		// A null descriptor means no threshold, not an error.
		if (descriptor == null)
		{
			return null;
		}

		// Only contributing-alert descriptors are accepted; onAlertModified catches
		// AssertionFailureException around calls to this method.
		Assertion.wilyAssert(descriptor instanceof TriageMapContributingAlertDescriptor);
		TriageMapContributingAlertDescriptor desc = (TriageMapContributingAlertDescriptor) descriptor;

		// An inactive alert yields null, which clears the tracked threshold.
		if (!desc.isIndividuallyActive())
		{
			return null;
		}

		double cautionValue = 0;
		double dangerValue = 0;

		cautionValue = desc.getCautionTargetValue().doubleValue();
		dangerValue = desc.getDangerTargetValue().doubleValue();

		ComparisonType comparisonType = null;
		// Maps the operator cookie to a comparison type; a cookie matching none of the four
		// operators leaves comparisonType null in the result.
		if (desc.getComparisonOperatorCookie() == AlertThresholdDescriptor.ComparisonOperator.GREATER_THAN.getValue())
		{
			comparisonType = ComparisonType.GREATER_THAN;
		}
		else if (desc.getComparisonOperatorCookie() == AlertThresholdDescriptor.ComparisonOperator.LESS_THAN.getValue())
		{
			comparisonType = ComparisonType.LESS_THAN;
		}
		else if (desc.getComparisonOperatorCookie() == AlertThresholdDescriptor.ComparisonOperator.EQUAL_TO.getValue())
		{
			comparisonType = ComparisonType.EQUAL;
		}
		else if (desc.getComparisonOperatorCookie() == AlertThresholdDescriptor.ComparisonOperator.NOT_EQUAL_TO.getValue())
		{
			comparisonType = ComparisonType.NOT_EQUAL;
		}

		// Sensitivity is worked out from the minimum count and the period of each level, then
		// converted to the UI enum; caution and danger are resolved separately.
		SensitivityType dangerSensitivityType = getSensitivityType(AlertSensitivityDefaults.getSensitivityType(AlertLevelType.DANGER, new AlertSensitivity(desc.getDangerMinNumPerPeriod(), desc
				.getDangerAlertPeriod())));
		SensitivityType cautionSensitivityType = getSensitivityType(AlertSensitivityDefaults.getSensitivityType(AlertLevelType.CAUTION, new AlertSensitivity(desc.getCautionMinNumPerPeriod(), desc
				.getCautionAlertPeriod())));

		return new ThresholdValue(cautionValue, dangerValue, comparisonType, cautionSensitivityType, dangerSensitivityType, fMetricName, Boolean.FALSE);

	}

	private SensitivityType getSensitivityType(AlertSensitivityType alertSensitivityType)
	{
		// One-to-one mapping by constant name; any value outside the four cases gives null.
		switch (alertSensitivityType)
		{
		case LOW:
			return SensitivityType.LOW;
		case MEDIUM:
			return SensitivityType.MEDIUM;
		case HIGH:
			return SensitivityType.HIGH;
		case CUSTOM:
			return SensitivityType.CUSTOM;
		default:
			return null;
		}
	}
	
	private class TriageMapContributingAlertListener implements ITriageMapAlertListener
	{

		public void onAlertCreated(ATriageMapAlertDescriptor contributingAlertDesc)
		{
			// Even when a create event finds no alert, fTrackedAlert is still overwritten with
			// null, but the threshold value is kept.
			fTrackedAlert = getThornhillAlert(contributingAlertDesc);
			if (fTrackedAlert == null)
			{
				return;
			}
			
			// The threshold comes from the alert's current descriptor, not from the event's
			// descriptor.
			ThresholdValue thresholdValue = getThresholdValueFromDescriptor(fTrackedAlert.getCurrentMapEntityAlertDescriptor());
			setThresholdValue(thresholdValue);
		}

		public void onAlertDeleted(ATriageMapAlertDescriptor contributingAlertDesc)
		{
			fTrackedAlert = null;
			setThresholdValue(null);
		}

		public void onAlertModified(ATriageMapAlertDescriptor oldAlertDesc, ATriageMapAlertDescriptor newAlertDesc)
		{
			// The threshold comes from the event's descriptors, and the alert lookup only decides
			// whether to go on.
			fTrackedAlert = getThornhillAlert(newAlertDesc);
			
			if (fTrackedAlert == null)
			{
				return;
			}

			ATriageMapAlertDescriptor oldDescriptor = oldAlertDesc;
			ATriageMapAlertDescriptor newDescriptor = newAlertDesc;
			ThresholdValue oldValue = null;
			ThresholdValue newValue = null;

			// If the old descriptor fails the type check, both values stay null. If only the new
			// one fails, oldValue is set and newValue stays null.
			try
			{
				oldValue = getThresholdValueFromDescriptor(oldDescriptor);
				newValue = getThresholdValueFromDescriptor(newDescriptor);
			}
			catch (AssertionFailureException afe)
			{
				// A failed descriptor type check is only an error when the new alert is individually active.
				if (newDescriptor.isIndividuallyActive())
				{
					throw afe;
				}
			}
			// Only update the threshold value when it has changed.
			if (oldValue == null || !oldValue.equals(newValue))
			{
				setThresholdValue(newValue);
			}
		}
	}
	
	private void setThresholdValue(ThresholdValue thresholdValue)
	{
		fAlertThresholdValue = thresholdValue;
	}
	
	/**
	 * Returns whatever the last event stored; callers must expect null.
	 */
	public ThresholdValue getThresholdValue()
	{
		return fAlertThresholdValue;
	}
}
