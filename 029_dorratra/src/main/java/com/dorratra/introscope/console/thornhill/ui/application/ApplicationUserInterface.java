/*
 * Connects the application manager to the console UI. The constructor registers this object as the
 * managing UI for the applications, application metric path and application metric item types. It
 * also registers adapter factories so that ThornhillApplications and ThornhillApplication objects
 * adapt to selectables that point back to this UI. The action getters either ask sibling UIs from
 * the ThornhillUserInterface for a ready-made action or build a new alert action on each call.
 * Context menus for an application get the superclass's commands plus a metric grouping action and
 * a simple alert action.
 */
package com.dorratra.introscope.console.thornhill.ui.application;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.application.ApplicationManager;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplication;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplications;
import com.dorratra.introscope.console.thornhill.ui.AManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemAdapterFactory;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.entityalert.DeleteUnusedAlertsAction;
import com.dorratra.introscope.console.thornhill.ui.entityalert.SetAlertNotificationsAction;
import com.dorratra.introscope.spec.server.type.ApplicationMetricItemType;
import com.dorratra.introscope.spec.server.type.ApplicationMetricPathItemType;
import com.dorratra.introscope.spec.server.type.ApplicationsItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.selection.ASelectable;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Component;
import java.util.List;

import org.eclipse.core.runtime.Platform;

public class ApplicationUserInterface extends AManagerUserInterface{

    private ApplicationManager fApplicationManager;


    public ApplicationUserInterface(IGenericServices genericServices, ThornhillUserInterface userInterface, ApplicationManager applicationmanager) {
        super(genericServices, userInterface, applicationmanager);

        // The three registrations cover the whole application tree: the applications root, metric
        // path nodes and metric leaves.
        userInterface.trackManagingUserInterface(this, ApplicationsItemType.kApplicationsItemType);
        userInterface.trackManagingUserInterface(this, ApplicationMetricPathItemType.kApplicationMetricPathItemType);
        userInterface.trackManagingUserInterface(this, ApplicationMetricItemType.kApplicationMetricItemType);

        // Registration goes through the Eclipse adapter manager, so adapting a
        // ThornhillApplications or ThornhillApplication object returns a selectable made by the
        // factories declared below.
        Platform.getAdapterManager().registerAdapters(new ApplicationsAdapterFactory(), ThornhillApplications.class);
        Platform.getAdapterManager().registerAdapters(new ApplicationAdapterFactory(), ThornhillApplication.class);

        fApplicationManager = applicationmanager;
    }


    public ApplicationManager getApplicationManager() {
        return fApplicationManager;
    }


    /**
     * Delegates to the superclass unchanged; ApplicationsTreeModel calls it to build its node
     * comparator.
     */
    public IStringLocalizer getStringLocalizer() {
        return super.getStringLocalizer();
    }


    /* (non-Javadoc)
     * @see com.dorratra.introscope.console.thornhill.ui.AManagerUserInterface#getContextualCommands(java.awt.Component, com.dorratra.introscope.console.thornhill.manager.IThornhillItem)
     */
    public List getContextualCommands(Component parentComponent, IThornhillItem item) {
        System.err.println("getContextualCommands " + item);
        // Entries are appended to the list the superclass returns, so that list must be mutable.
        List<IExtendedAction<?,?>> commandList = super.getContextualCommands(parentComponent, item);

        // Only a ThornhillApplication item gets the two extra actions; every other item type gets
        // just the superclass's list.
        if (item instanceof ThornhillApplication) {
            commandList.add(getMetricGroupingAction(parentComponent, (ThornhillApplication)item));
            commandList.add(getSimpleAlertAction(parentComponent, (ThornhillApplication)item));
        }

        return commandList;
    }


	/**
	 * The action comes from the metric grouping UI, so grouping behaviour is defined there and not
	 * in this class.
	 */
	public IExtendedAction getMetricGroupingAction(Component parentComponent, ThornhillApplication application) {
        return getThornhillUserInterface().getMetricGroupingUI().getCreateMetricGroupingFromApplicationAction(parentComponent, application);
    }

    /**
     * Returns a new action on every call.
     */
    public IExtendedAction getSetAlertNotificationsFromMetricPathAction(Component parentComponent, ThornhillMetricPath metricPath) {
    	return new SetAlertNotificationsAction(getThornhillUserInterface(), parentComponent, metricPath);
    }

	/**
	 * Handled by the alert UI, which builds a simple alert for the given application.
	 */
	public IExtendedAction getSimpleAlertAction(Component parentComponent, ThornhillApplication application) {
	    return getThornhillUserInterface().getAlertUI().getCreateSimpleAlertFromApplicationAction(parentComponent, application);
    }

    /**
     * Takes no item because the action works on the alerts as a whole, not on a selected item;
     * each call returns a new instance.
     */
    public IExtendedAction getDeleteUnusedAlertsAction(Component parentComponent) {
    	return new DeleteUnusedAlertsAction(getThornhillUserInterface(), parentComponent);
    }

	/**
	 * Wraps the adapted object in a ThornhillApplicationSelectable. The object is cast without a
	 * check, which holds because this factory is registered only for ThornhillApplication.
	 */
	private class ApplicationAdapterFactory extends AThornhillItemAdapterFactory {
        protected ASelectable getSelectable(Object adaptableObject) {
            // The null argument fills the parent component slot; the selectable gets this UI
            // through the outer instance reference.
            return new ThornhillApplicationSelectable((ThornhillApplication)adaptableObject, getGenericServices(), null, ApplicationUserInterface.this);
        }
    }

    /**
     * Same as the factory above, but for the applications root object.
     */
    private class ApplicationsAdapterFactory extends AThornhillItemAdapterFactory {
        protected ASelectable getSelectable(Object adaptableObject) {
            return new ThornhillApplicationsSelectable((ThornhillApplications)adaptableObject, getGenericServices(), null, ApplicationUserInterface.this);
        }
    }
}
