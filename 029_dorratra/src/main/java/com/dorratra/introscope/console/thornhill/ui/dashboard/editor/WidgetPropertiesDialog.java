/*
 * Lets the user edit a figure's properties across tabs and produces the combined key/value pairs
 * on accept. The tabs are a general panel followed by one panel from each registered factory that
 * supports the figure. A custom selection model lets the user leave a tab only when that tab
 * validates, and accepting validates only the tab on screen. On accept, getProduction collects the
 * properties of every tab in tab order; on close, every tab is torn down.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard.editor;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.jhotdraw.KFigureAttributeConstants;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.util.KeyValuePair;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Serves as its own validatable, so the OK action ends up in IValidatable_validate below.
 */
public class WidgetPropertiesDialog extends AValidatableProducingModalDialog<KeyValuePair[]> implements KFigureAttributeConstants, IValidatable
{
  private static final int kStartingWidth = 600;
  private static final int kStartingHeight = 400;
  
  private final Figure fOriginalFigure;
  /**
   * Tab panels in display order, general first; getProduction, tearDownDialog and
   * preSelectTabForEditingProperty all walk this array.
   */
  private ADataViewingWidgetPropertyPanel[] fTabs;
  private JTabbedPane fTabbedPane;

  private ThornhillUserInterface fThornhillUserInterface;

  private ThornhillDomain fThornhillDomain;

  public WidgetPropertiesDialog(IGenericServices genericServices, Component parentComponent, String localizedTitle, Figure originalFigure, ThornhillUserInterface thornhillUserInterface, ThornhillDomain thornhillDomain)
  {
    super(genericServices, parentComponent, localizedTitle);
    fOriginalFigure = originalFigure;
    fThornhillUserInterface = thornhillUserInterface;
    fThornhillDomain = thornhillDomain;
    buildUI();
  }
  
  /**
   * Opens on the tab that can edit the named property; it chains to the other constructor first
   * because the tabs must exist before one can be chosen.
   */
  public WidgetPropertiesDialog(IGenericServices genericServices, Component parentComponent, String localizedTitle, Figure originalFigure, ThornhillUserInterface thornhillUserInterface, ThornhillDomain thornhillDomain, String preOpenForEditingProperty)
  {
    this(genericServices, parentComponent, localizedTitle, originalFigure, thornhillUserInterface, thornhillDomain);
    preSelectTabForEditingProperty(preOpenForEditingProperty);
  }

  private void buildUI()
  {
    getContentPane().setLayout(new BorderLayout());
    fTabbedPane = new JTabbedPane();
    getContentPane().add(fTabbedPane, BorderLayout.CENTER);
    
    addAppropriateTabs();
    
    JButton cancelButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("Cancel"));
    WilyUIUtilities.setActionForButton(getCancelAction(), cancelButton);

    JButton acceptButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("OK"));
    WilyUIUtilities.setActionForButton(getValidateAndAcceptAction(getStringLocalizer().IStringLocalizer_getLocalizedString("OK"), new SimpleLocalizableMessage("DataOptionsValidationErrorPrefix")), acceptButton);
    
    getRootPane().setDefaultButton(acceptButton);

    JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
    toolBar.add(acceptButton);
    toolBar.add(cancelButton);

    
    // The model is installed after the tabs are added, and a new model starts with no selection
    // (index -1). So setSelectedIndex(0) reaches ValidatingSingleSelectionModel while
    // getSelectedComponent is still null, the check runs with an empty name, validation of a null
    // tab does nothing, and tab 0 becomes selected.
    fTabbedPane.setModel(new ValidatingSingleSelectionModel());
    if(fTabbedPane.getTabCount() > 0)
    {
        fTabbedPane.setSelectedIndex(0);
    }
    
    getContentPane().add(toolBar, BorderLayout.SOUTH);
  }

  private void addAppropriateTabs()
  {
    // Add our generic panel for general attributes that all widgets should have
    // such as the widget title, etc.
    Vector<ADataViewingWidgetPropertyPanel> tabs = new Vector<ADataViewingWidgetPropertyPanel>();
    // The general panel is always tab 0, which is also the fallback tab in
    // preSelectTabForEditingProperty.
    tabs.addElement(new GeneralPropertiesPanel(fThornhillUserInterface, getParentComponent(), fOriginalFigure, fThornhillDomain));
    
    tabs.addAll(getFigurePropertyPanelExtensions());
    
    // Just convert our vector of panels into an array of panels
    fTabs = tabs.toArray(new ADataViewingWidgetPropertyPanel[]{});
    
    // Add the appropriate tabs to our tabbed pane
    for(int i = 0; i < fTabs.length; i++)
    {
      fTabbedPane.addTab(fTabs[i].getLocalizedTitle(), fTabs[i]);
    }
    
  }

  /**
   * Asks every registered factory and keeps a panel only from factories that report the figure as
   * supported, in the order the factories are returned.
   */
  private Collection<? extends ADataViewingWidgetPropertyPanel> getFigurePropertyPanelExtensions()
  {
    Collection<? extends AFigurePropertyPanelFactory> figurePropertyPanelFactories = fThornhillUserInterface.getDashboardUI().getFigurePropertyPanelFactories();
    Collection<ADataViewingWidgetPropertyPanel> panels = new ArrayList<ADataViewingWidgetPropertyPanel>();
    for(AFigurePropertyPanelFactory factory : figurePropertyPanelFactories)
    {
      if(factory.isFigureSupported(fOriginalFigure))
      {
        panels.add(factory.createPanel(fThornhillUserInterface, getParentComponent(), fOriginalFigure, fThornhillDomain));
      }
    }
    return panels;
  }

  /**
   * The last matching tab wins and 0 is the default: with tabs general, A and B where A and B both
   * accept the property, tab 2 (B) is chosen; if none accept it, the general tab is chosen.
   */
  private void preSelectTabForEditingProperty(String property)
  {
    int appropriateTabIndex = 0;
    for(int i = 0; i < fTabs.length; i++)
    {
      if(fTabs[i].canEditProperty(property))
      {
        appropriateTabIndex = i;
      }
    }
    // This goes through the validating model, so it takes effect only if the currently selected
    // tab validates.
    fTabbedPane.setSelectedIndex(appropriateTabIndex);
  }

  public void display()
  {
    pack();
    // The packed size is overwritten with 600 by 400 before the modal show.
    setSize(new Dimension(WidgetPropertiesDialog.kStartingWidth, WidgetPropertiesDialog.kStartingHeight));
    show(); // modal
  }


  public IValidatable getValidatable()
  {
    return this;
  }

  protected void doStandardClose()
  {
    // Tabs are torn down before the base close, on both accept and cancel.
    tearDownDialog();
    super.doStandardClose();
  }

  public void tearDownDialog()
  {
    for(int i = 0; i < fTabs.length; i++)
    {
      fTabs[i].tearDownPropertyPanel();
    }
  }

  public void IValidatable_validate() throws ValidationException
  {
    IValidatable_validate(0);
  }

  /**
   * Only the tab on screen is checked; tabs the user already left passed this check when they were
   * left, because the selection model refuses to switch away from an invalid tab.
   */
  public void IValidatable_validate(int validationConstraintFlags) throws ValidationException
  {
    ADataViewingWidgetPropertyPanel cur = (ADataViewingWidgetPropertyPanel) fTabbedPane.getSelectedComponent();
    if(cur != null)
    {
      cur.IValidatable_validate();
    }
  }

  /**
   * Properties are concatenated in tab order: if the general tab gives 3 pairs and one extension
   * tab gives 2, the result holds 5 pairs, general ones first. Duplicate keys from different tabs
   * are kept as they are.
   */
  public KeyValuePair[] getProduction()
  {
    Vector<KeyValuePair> v = new Vector<KeyValuePair>();
    for(int i = 0; i < fTabs.length; i++)
    {
      KeyValuePair[] pairs = fTabs[i].getProperties();
      v.addAll(Arrays.asList(pairs));
    }
    return v.toArray(new KeyValuePair[]{});

  }

  /**
   * Runs the base class's validate action with a null event; completing normally means valid, and
   * an ExtendedActionException means invalid.
   */
  private boolean checkValid(String componentName)
  {
    IExtendedAction v = getValidateAction(componentName, new SimpleLocalizableMessage("DataOptionsValidationErrorPrefix"));
    try
    {
      v.IExtendedAction_triggerAction(null);
      return true;
    }
    catch(ExtendedActionException e)
    {
      return false;
    }
  }


  
  /**
   * Vetoes tab changes while the current tab fails validation, so the user stays on the invalid
   * tab.
   */
  private class ValidatingSingleSelectionModel extends DefaultSingleSelectionModel
  {
    private static final long serialVersionUID = -5670035503538894892L;
    public ValidatingSingleSelectionModel()
    {

    }
    
    public void setSelectedIndex(int index)
    {
      ADataViewingWidgetPropertyPanel cur = (ADataViewingWidgetPropertyPanel) fTabbedPane.getSelectedComponent();
      // The empty name is used when no tab is selected yet, as during the initial selection in
      // buildUI.
      String name = "";
      if(cur != null)
      {
        name = cur.getLocalizedTitle();
      }
      // When the check fails the index is left unchanged, and no change event is fired by this
      // model.
      if(checkValid(name))
      {
        super.setSelectedIndex(index);
      }
    }
  }
  
}
