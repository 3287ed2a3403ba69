/*
 * Exposes an application node as a selectable whose actions are built on demand by the application
 * UI or by the owning agent. hasAction reports three keys, and getAction maps each of them to a
 * factory call on ApplicationUserInterface. getAction also answers a literal produce key that
 * hasAction does not report; that action comes from the application's owning agent.
 * isActionEnabled gates only the alert-notification action, and it does so by looking up a map
 * entity alert for the application's agent metric prefix.
 */
package com.dorratra.introscope.console.thornhill.ui.application;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplication;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemSelectable;
import com.dorratra.introscope.console.thornhill.ui.entityalert.AppMapEntityAlertUtils;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;

import javax.swing.Icon;

/**
 * Selectable for an application.
 */
public class ThornhillApplicationSelectable
    extends AThornhillItemSelectable {
  public static final String kCreateMetricGroupingFromApplicationActionKey    = "CreateMetricGroupingFromApplicationAction"; //$NON-NLS-1$
  public static final String kCreateAlertFromApplicationActionKey             = "CreateAlertFromApplicationAction"; //$NON-NLS-1$
  public static final String kSetAlertNotificationsFromMetricPathActionKey    = "SetAlertNotificationsFromMetricPathAction"; //$NON-NLS-1$

  public ThornhillApplicationSelectable(ThornhillApplication thornhillApplication, IGenericServices genericServices, Component parentComponent, ApplicationUserInterface applicationUI) {
    super(thornhillApplication, genericServices, parentComponent, applicationUI);
  }

  protected ThornhillApplication getThornhillApplication() {
    return (ThornhillApplication) getUserObject();
  }

  protected ApplicationUserInterface getApplicationUI() {
    return (ApplicationUserInterface) getManagerUI();
  }

  /**
   * Only these three keys are reported; the literal produce key handled in getAction is not among
   * them.
   */
  public boolean hasAction(String actionKey) {
    if (actionKey.equals(kCreateMetricGroupingFromApplicationActionKey) ||
        actionKey.equals(kSetAlertNotificationsFromMetricPathActionKey) ||
        actionKey.equals(kCreateAlertFromApplicationActionKey)) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public IExtendedAction getAction(String actionKey) {
    // An unrecognised key falls through every branch and yields null.
    IExtendedAction returnAction = null;
    if (actionKey.equals(kCreateMetricGroupingFromApplicationActionKey)) {
      returnAction = getApplicationUI().getMetricGroupingAction(getParentComponent(), getThornhillApplication());
    } else if (actionKey.equals(kCreateAlertFromApplicationActionKey)) {
      returnAction = getApplicationUI().getSimpleAlertAction(getParentComponent(), getThornhillApplication());
    } else if (actionKey.equals("ProduceCalledThornhillItemActionKey")) { //$NON-NLS-1$
       returnAction =  getThornhillApplicationAction();
    } else if (actionKey.equals(kSetAlertNotificationsFromMetricPathActionKey)) {
      // The user object is handed over as a metric path, the same cast that isActionEnabled
      // applies.
      returnAction = getApplicationUI().getSetAlertNotificationsFromMetricPathAction(getParentComponent(), (ThornhillMetricPath) getUserObject());
    }
    return returnAction;
  }

  @Override
  public boolean isActionEnabled(String actionKey) {
    // The notification action is enabled only when a map entity alert exists for this
    // application's agent metric prefix. Every other key reports enabled, including keys this
    // selectable does not offer.
    if (actionKey.equals(kSetAlertNotificationsFromMetricPathActionKey)) {
      if (AppMapEntityAlertUtils.getMapEntityAlertFromMetricPrefix(getApplicationUI().getThornhillUserInterface(), ((ThornhillMetricPath) getUserObject()).getAgentMetricPrefix()) != null) {
        return true;
      } else {
        return false;
      }
    }
   return true;
  }


  /**
   * No properties are exposed; every key yields null.
   */
  public Object getProperty(String propertyKey) {
    return null;
  }

  /**
   * Builds the action that produces the called metric path of this application.
   *
   * @return - the action for the current selectable
   */
  private IExtendedAction getThornhillApplicationAction() {
     // The called path is the application's agent metric prefix. The icon is resolved through the
     // image broker from the application's image key, and the owning agent then wraps both into a
     // produce-metric-path action.
     AgentMetricPrefix    calledPath       = getThornhillApplication().getAgentMetricPrefix();
     Icon actionImage = getGenericServices().
                      IGenericServices_getImageBroker().getImageIcon(getThornhillApplication().getImageKey());
     return getThornhillApplication().getOwningThornhillAgent().
                      getProduceThornhillMetricPathAction(calledPath, actionImage);
   }
}
