/*
 * Connects report templates to the console's bundled-construct framework. init builds a
 * ReportTemplateManager from the console and several managers taken from the handle, then wraps it
 * in a ReportTemplateManagerUserInterface. The menu-action and manager-UI getters hand out that UI
 * object or its generate-report action, so init must run before them. The construct filter limits
 * constructs to the domains a template descriptor refers to.
 */
package com.dorratra.reporting.workstation;

import com.dorratra.introscope.console.thornhill.ABundledConstructContributor;
import com.dorratra.introscope.console.thornhill.AllManagersHandle;
import com.dorratra.introscope.console.thornhill.manager.reporting.ReportTemplateManager;
import com.dorratra.introscope.console.thornhill.manager.reporting.ThornhillReportTemplate;
import com.dorratra.introscope.console.thornhill.ui.ABundledConstructManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.reporting.ReportTemplateManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.DomainListConstructFilter;
import com.dorratra.introscope.console.thornhill.ui.util.IConstructFilter;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.ReportTemplateItemType;
import com.dorratra.reporting.descriptor.ESESmartReportTemplateDescriptor;

import java.awt.Component;

import javax.swing.AbstractAction;

public class ReportTemplateContributor extends ABundledConstructContributor{

  /**
   * Both fields stay null until init assigns them, and no null check guards their later use.
   */
  ReportTemplateManagerUserInterface fReportManagerUI;
  ReportTemplateManager fReportManager;
  public void init(ThornhillUserInterface.GenericServices services, 
                   ThornhillUserInterface ui,
                   AllManagersHandle allManagers)
  {
    // The manager is built first because the UI constructor below takes it as an argument.
    fReportManager = new ReportTemplateManager(ui.getConsole(), allManagers.getEventPumpManager(), allManagers.getBundleManager(), allManagers.getFeatureManager(), allManagers.getImageManager(), allManagers.getMetricGroupingManager());
    fReportManagerUI = new ReportTemplateManagerUserInterface(services, ui, fReportManager);
  }

  public AbstractAction[] getConsoleMenuActions(Component parent)
  {
    // Returns a one-element array whose only entry is the UI's generate-report action for the
    // given parent component.
    return new AbstractAction[] {fReportManagerUI.getGenerateReportAction(parent)};
  }

  /**
   * The descriptor is cast to ESESmartReportTemplateDescriptor, so passing any other descriptor
   * type throws ClassCastException.
   */
  public IConstructFilter getConstructFilter(IDescriptor descriptor, ThornhillUserInterface ui)
  {
    // Restrict constructs to the domains referenced by the report template
    IDomain[] domains = ThornhillReportTemplate.getDomainsFromReportTemplate((ESESmartReportTemplateDescriptor)descriptor, ui.getAllManagersHandle());
    
    return new DomainListConstructFilter(domains);
  }

  public ItemType getItemType()
  {
    return ReportTemplateItemType.kReportTemplateType;
  }

  public ABundledConstructManagerUserInterface getManagerUI()
  {
    return fReportManagerUI;
  }

  public String[] getSelectableActions()
  {
    // Names the one selectable action by a string key rather than by an action object.
    return new String[] {"GenerateReportFromReportTemplateAction"};
  }
}
