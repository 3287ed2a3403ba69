package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.introscope.console.thornhill.manager.reporting.ThornhillReportTemplate;
import com.dorratra.introscope.console.thornhill.ui.ThornhillBundledConstructSelectable;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;

/**
 * ThornhillReportTemplateSelectable - implements an Introscope Report Template selectable scope resource.
 * as it's only specific adaptation, the selectable adds an action to launch the generate Introscope report
 * wizard with the report template selected.
 */
public class ThornhillReportTemplateSelectable extends ThornhillBundledConstructSelectable {


    // the key of the generate report from template action
    public static final String kGenerateReportFromReportTemplateActionKey = "GenerateReportFromReportTemplateAction"; //$NON-NLS-1$


  /**
   * constructor  - constructs the selectable with this scope resource and the given parent component
   * 
   * @param thornhillReportTemplate scope resource that this selectable represents
   * @param genericServices
   * @param component parent component
   */
  public ThornhillReportTemplateSelectable(ThornhillReportTemplate thornhillReportTemplate, IGenericServices genericServices, Component component, ReportTemplateManagerUserInterface rtManagerUI) {
    super(thornhillReportTemplate, genericServices, component, rtManagerUI);

  } // end constructor





    /**
     * return true if an action with this key is available
     * 
     * @param key key of action
     * @return
     */
    public boolean hasAction(String key) {
        // key must not be null, because equals is called on it.
        return (key.equals(kGenerateReportFromReportTemplateActionKey) || super.hasAction(key));
    } // end hasAction




  /**
   * get an action for this selectable 
   * 
   * @return action or null
   */
  public IExtendedAction getAction(String key) {
    // A fresh generate-report action is requested for each call, bound to this template and the
    // parent component. Any other key is handled by the base class.
    if (key.equals(kGenerateReportFromReportTemplateActionKey))
      return getReportTemplateManagerUI().getGenerateReportFromReportTemplateAction(getParentComponent(),  getThornhillReportTemplate());
      else
    return super.getAction(key);
  } // end getAction


    /**
     * get the scope resouce (templateID) for this selectable
     * 
     * @return the scope resource (templateID)
     */
    protected ThornhillReportTemplate getThornhillReportTemplate() {
        // The user object is the template given to the constructor, so this cast relies on that.
        return (ThornhillReportTemplate) getUserObject();
    }                       // end getThornhillReportTemplate




    /**
     * get the report template manager UI of this selectable
     * 
     * @return the report template manager UI
     */
    protected ReportTemplateManagerUserInterface getReportTemplateManagerUI() {
        return (ReportTemplateManagerUserInterface) getManagerUI();
    }                       // end getReportTemplateManagerUI


    /**
     * get scope specific properties for this selectable
     * 
     * @param key key of property
     * @return the property with this key, null if the property isn't available
     */
    public Object getProperty(String key) {
        // The constant-first equals lets a null key fall through to the base class.
        if ("ReferencedThornhillItemsProperty".equals(key))
            return getThornhillReportTemplate().getReferencedThornhillItems();

        return super.getProperty(key);
    }                       // end getProperty


    /**
     * return true if a property with this key is available
     * 
     * @param key key of property
     * @return
     */
    public boolean hasProperty(String key) {
        // Must stay in step with getProperty, so a key reported here is also served there.
        return ("ReferencedThornhillItemsProperty".equals(key) || super.hasProperty(key));
    }                       // end hasProperty

} // end class ThornhillReportTemplateSelectable
