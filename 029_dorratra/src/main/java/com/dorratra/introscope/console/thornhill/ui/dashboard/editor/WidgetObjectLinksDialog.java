/*
 * Edits a set of custom links in a modal dialog and hands back the edited links only when the user
 * accepts. editFigureLinks builds the dialog around a WidgetObjectLinksPanel seeded with the
 * starting links, shows it, and then reads the result from that panel. The same panel supplies the
 * validatable that the OK action checks. Closing the dialog by any path runs the panel's teardown.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard.editor;

import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.server.CustomLinks;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.IValidatable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.xml.bind.JAXBException;

public class WidgetObjectLinksDialog extends AValidatableProducingModalDialog
{
  /**
   * Size in pixels that display applies after pack, so the packed preferred size is replaced by
   * 480 wide and 240 high.
   */
  private int kStartingHeight = 240;
  private int kStartingWidth = 480;
  
  /**
   * Holds all editing state; both the returned links and the validation come from this panel, so
   * it must exist before display or getValidatable is used.
   */
  private WidgetObjectLinksPanel fWidgetObjectLinksPanel;
  private CustomLinks fESECustomLinks;
  private ThornhillUserInterface fThornhillUserInterface;
  private ThornhillDashboard fParentDashboard;
  private ThornhillDomain fThornhillDomain;
  private JButton fAcceptButton;

  /**
   * Private, so the dialog is only reached through editFigureLinks; the whole UI is built here,
   * before display runs.
   */
  private WidgetObjectLinksDialog(
    IGenericServices genericServices,
    Component parentComponent,
    String localizedTitle,
    CustomLinks customLinks,
    ThornhillUserInterface thornhillUserInterface,
    ThornhillDomain thornhillDomain,
    ThornhillDashboard parentDashboard)
  {
    super(genericServices, parentComponent, localizedTitle);
    fThornhillUserInterface = thornhillUserInterface;
    fESECustomLinks = customLinks;
    fParentDashboard = parentDashboard;
    fThornhillDomain = thornhillDomain;
    
    initUI();
  }
  
  /**
   * Returns the panel's links when the dialog was accepted, or null when it was not, so callers
   * must read null as leaving the links unchanged.
   */
  public static CustomLinks editFigureLinks(
    IGenericServices genericServices,
    Component parentComponent,
    String localizedTitle,
    CustomLinks customLinks,
    ThornhillUserInterface thornhillUserInterface,
    ThornhillDomain thornhillDomain,
    ThornhillDashboard dashboard)
  throws JAXBException 
  {
    WidgetObjectLinksDialog dialog = new WidgetObjectLinksDialog(
      genericServices, 
      parentComponent, 
      localizedTitle,
      customLinks,
      thornhillUserInterface,
      thornhillDomain,
      dashboard);

    // accepted() is read right after this call, so display has to return only once the user has
    // closed the dialog.
    dialog.display();
    return dialog.accepted() ? dialog.getESECustomLinks() : null;
  }
  
  private CustomLinks getESECustomLinks()
  {
    return fWidgetObjectLinksPanel.getESECustomLinks();
  }

  private void initUI()
  {
    // The panel gets the starting links, the dashboard and domain context, and this dialog itself.
    fWidgetObjectLinksPanel = new WidgetObjectLinksPanel(getGenericServices(), getParentComponent(), fThornhillUserInterface, fESECustomLinks, fThornhillDomain, fParentDashboard, this);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(fWidgetObjectLinksPanel, BorderLayout.CENTER);
    
    JButton cancelButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("Cancel"));
    WilyUIUtilities.setActionForButton(getCancelAction(), cancelButton);

    fAcceptButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("OK"));
    // OK is bound to the base class's validate-and-accept action, given the localized label and an
    // error prefix message; getValidatable below hands it the panel's validatable.
    WilyUIUtilities.setActionForButton(getValidateAndAcceptAction(getStringLocalizer().IStringLocalizer_getLocalizedString("OK"), new SimpleLocalizableMessage("DataOptionsValidationErrorPrefix")), fAcceptButton);
    

    // Pressing Enter anywhere in the dialog triggers OK.
    getRootPane().setDefaultButton(fAcceptButton);

    // OK then Cancel sit left to right in their own row, and that row is placed at the right edge
    // of the south panel.
    JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
    toolBar.add(fAcceptButton);
    toolBar.add(cancelButton);

    JPanel buttonPanel = new JPanel();
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    buttonPanel.setLayout(new BorderLayout());
    buttonPanel.add(toolBar, BorderLayout.EAST);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
  }
  
  public IValidatable getValidatable()
  {
    return fWidgetObjectLinksPanel.getValidatable();
  }

  /**
   * Nothing is produced here; editFigureLinks takes the result from the panel through
   * getESECustomLinks instead.
   */
  public Object getProduction()
  {
    return null;
  }

  public void display()
  {
    pack();
    setSize(new Dimension(kStartingWidth, kStartingHeight));
    show(); // modal
  }

  private void teardown()
  {
    fWidgetObjectLinksPanel.teardown();
  }

  /**
   * The base close runs first and the panel's teardown after it, whether the dialog was accepted
   * or cancelled.
   */
  protected void doStandardClose()
  {
    super.doStandardClose();
    teardown();
  }

  /**
   * Focus starts on OK so the user can accept straight from the keyboard.
   */
  protected void setDefaultFocus()
  {
    fAcceptButton.requestFocusInWindow();
  }

 }
