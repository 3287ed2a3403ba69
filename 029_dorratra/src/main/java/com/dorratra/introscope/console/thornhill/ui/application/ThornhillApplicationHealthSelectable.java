/*
 * Wraps an application health metric path as a selectable item that offers no actions: every
 * action key is reported absent and resolves to null. The constructor hands the path, services,
 * parent component and application UI straight to the base selectable, and getApplicationUI
 * recovers that UI by casting the base's manager UI.
 */
package com.dorratra.introscope.console.thornhill.ui.application;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemSelectable;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;

/**
 * Selectable for an application health metric path. It offers no actions.
 */
public class ThornhillApplicationHealthSelectable
    extends AThornhillItemSelectable {
  public static final String kCreateMetricGroupingFromMetricPathActionKey    = "CreateMetricGroupingFromMetricPathAction"; //$NON-NLS-1$
  public static final String kCreateAlertFromMetricPathActionKey             = "CreateAlertFromMetricPathAction"; //$NON-NLS-1$
  public static final String kCreateSnmpCollectionFromMetricPathActionKey    = "CreateSnmpCollectionFromMetricPathAction"; //$NON-NLS-1$

  private static final String kBlamedPrefix                                  = "Called "; //$NON-NLS-1$

  public ThornhillApplicationHealthSelectable(ThornhillMetricPath thornhillMetricPath, IGenericServices genericServices, Component parentComponent, ApplicationUserInterface agentUI) {
    super(thornhillMetricPath, genericServices, parentComponent, agentUI);
  }

  /**
   * Answers false for every key, the three key constants above included, so a caller that checks
   * here first has nothing to offer.
   */
  public boolean hasAction(String actionKey) {
		return false;
  }

  public IExtendedAction getAction(String actionKey) {
		return null;
  }

  /**
   * The cast relies on the constructor having passed an ApplicationUserInterface to the base class
   * as its manager UI.
   */
  protected ApplicationUserInterface getApplicationUI() {
    return (ApplicationUserInterface) getManagerUI();
  }
}
