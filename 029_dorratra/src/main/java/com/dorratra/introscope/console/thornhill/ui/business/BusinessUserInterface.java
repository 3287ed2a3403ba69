/*
 * Connects business items to the console's selection UI. The constructor registers this object
 * with the Thornhill user interface as the manager of three business item types. It also registers
 * Eclipse adapter factories, so that a business processes collection, a single business process
 * and a business metric path can each be adapted into a selectable. Each factory is an inner class
 * that builds its selectable with this object's generic services, a null parent component and this
 * object as the business UI. The selectables then call back into this object to get alert actions,
 * and each getter builds a new action on every call.
 */
package com.dorratra.introscope.console.thornhill.ui.business;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.application.ApplicationManager;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessMetricPath;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessProcess;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessProcesses;
import com.dorratra.introscope.console.thornhill.ui.AManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemAdapterFactory;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.entityalert.DeleteUnusedAlertsAction;
import com.dorratra.introscope.console.thornhill.ui.entityalert.EditEntityAlertAction;
import com.dorratra.introscope.console.thornhill.ui.entityalert.SetAlertNotificationsAction;
import com.dorratra.introscope.spec.server.type.BusinessMetricItemType;
import com.dorratra.introscope.spec.server.type.BusinessMetricPathItemType;
import com.dorratra.introscope.spec.server.type.BusinessSegmentItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.selection.ASelectable;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Component;

import org.eclipse.core.runtime.Platform;

@SuppressWarnings("nls")
public class BusinessUserInterface extends AManagerUserInterface {

	private ApplicationManager fApplicationManager;

	public BusinessUserInterface(IGenericServices genericServices, ThornhillUserInterface userInterface,
			ApplicationManager applicationmanager) {
		super(genericServices, userInterface, applicationmanager);
		// Claims the business segment, business metric path and business metric item types, so the
		// Thornhill UI routes those types to this manager.
		userInterface.trackManagingUserInterface(this, BusinessSegmentItemType.kBusinessSegmentItemType);
		userInterface.trackManagingUserInterface(this, BusinessMetricPathItemType.kBusinessMetricPathItemType);
		userInterface.trackManagingUserInterface(this, BusinessMetricItemType.kBusinessMetricItemType);

		// These registrations run every time the constructor runs. Because the factories are inner
		// classes, each one holds a reference to this instance.
		Platform.getAdapterManager().registerAdapters(new BusinessProcessesAdapterFactory(),
				ThornhillBusinessProcesses.class);
		Platform.getAdapterManager().registerAdapters(new BusinessProcessAdapterFactory(),
				ThornhillBusinessProcess.class);

		Platform.getAdapterManager().registerAdapters(new BusinessMetricPathAdapterFactory(),
				ThornhillBusinessMetricPath.class);

		// Stored in its own field, in addition to being passed to the superclass, so that
		// getApplicationManager can return it with its concrete type.
		fApplicationManager = applicationmanager;
	}

	public ApplicationManager getApplicationManager() {
		return fApplicationManager;
	}

	/**
	 * Returns a new action on each call. Both the metric path selectable and the business process
	 * selectable call it for their alert notifications key.
	 */
	public IExtendedAction getSetAlertNotificationsFromMetricPathAction(Component parentComponent, ThornhillMetricPath metricPath) {
		return new SetAlertNotificationsAction(getThornhillUserInterface(), parentComponent, metricPath);
	}

	/**
	 * Returns a new action on each call. It is reached from
	 * ThornhillBusinessMetricPathSelectable.getAction for the create entity alert key.
	 */
	public IExtendedAction getCreateEntityAlertFromMetricPathAction(Component parentComponent, ThornhillMetricPath metricPath) {
		return new EditEntityAlertAction(getThornhillUserInterface(), parentComponent, metricPath);
	}

	/**
	 * Returns a new action on each call. ThornhillBusinessProcessesSelectable uses it for its
	 * single action key.
	 */
	public IExtendedAction getDeleteUnusedAlertsAction(Component component) {
		return new DeleteUnusedAlertsAction(getThornhillUserInterface(), component);
	}

	protected IStringLocalizer getStringLocalizer() {
		return super.getStringLocalizer();
	}

	/**
	 * Registered for ThornhillBusinessProcesses, so the cast in getSelectable matches the objects
	 * this factory is handed.
	 */
	private class BusinessProcessesAdapterFactory extends AThornhillItemAdapterFactory {

		protected ASelectable getSelectable(Object adaptableObject) {
			// BusinessUserInterface.this reaches the enclosing instance. The parent component is
			// null because the factory has no component to pass.
			return new ThornhillBusinessProcessesSelectable((ThornhillBusinessProcesses) adaptableObject,
					BusinessUserInterface.this.getGenericServices(), null, BusinessUserInterface.this);
		}

	}

	/**
	 * Registered for ThornhillBusinessProcess, which is the type getSelectable casts to.
	 */
	private class BusinessProcessAdapterFactory extends AThornhillItemAdapterFactory {

		protected ASelectable getSelectable(Object adaptableObject) {
			return new ThornhillBusinessProcessSelectable((ThornhillBusinessProcess) adaptableObject,
					BusinessUserInterface.this.getGenericServices(), null, BusinessUserInterface.this);
		}

	}

	/**
	 * Registered for ThornhillBusinessMetricPath. The resulting selectable decides its actions by
	 * the concrete path subtype.
	 */
	private class BusinessMetricPathAdapterFactory extends AThornhillItemAdapterFactory {

		protected ASelectable getSelectable(Object adaptableObject) {
			return new ThornhillBusinessMetricPathSelectable((ThornhillBusinessMetricPath) adaptableObject,
					BusinessUserInterface.this.getGenericServices(), null, BusinessUserInterface.this);
		}

	}
}
