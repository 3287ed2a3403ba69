/*
 * Lets the user build an alert downtime policy by choosing individual alerts, whole management
 * modules or triage map alerts. Three radio buttons switch a card panel among three two-table
 * choosers. getModel reads the chooser that matches the selected button and turns its included
 * items into an ID-based policy. setModel does the reverse: it looks up constructs from the IDs,
 * loads one chooser and clears the others. The triage map option is visible only while the edited
 * construct's bundle is named "Triage Map Configurations", and its chooser exists only when that
 * module can be found. Radio clicks and incoming change events are passed on to registered
 * ChangeListeners with this panel as the source.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.appmap.common.mm.id.AESETriageMapEntityAlertID;
import com.dorratra.introscope.appmap.common.mm.type.BaseTriageMapAlertItemType;
import com.dorratra.introscope.appmap.common.mm.type.TriageMapAlertItemType;
import com.dorratra.introscope.appmap.common.mm.type.TriageMapSummaryAlertItemType;
import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.alert.ThornhillAlert;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.ThornhillMapEntityAlert;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.entityalert.EntityAlertsConstructFilter;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.schema.AAlertDowntimePolicy;
import com.dorratra.introscope.spec.server.descriptor.schema.AlertListDowntimePolicy;
import com.dorratra.introscope.spec.server.descriptor.schema.ManagementModuleDowntimePolicy;
import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.AlertActionItemType;
import com.dorratra.introscope.spec.server.type.AlertItemType;
import com.dorratra.introscope.spec.server.type.ManagementModuleItemType;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.ui.swing.WilyButtonGroup;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AlertPickerPanel extends JPanel implements IEditorPanel<AAlertDowntimePolicy>, ChangeListener, ActionListener
{
   private static final long serialVersionUID = 1L;
   
   /**
    * Each of the three constants serves as both a radio button's action command and the name of
    * its card in fAlertPanel, so a card-switching listener shows a card by the same string.
    */
   private static final String kAlertCommand = "Alert_Command";
   private static final String kManagementModuleCommand = "Management_Module_Command";
   private static final String kTriageMapAlertCommand = "TriageMap_Alert_Command";


   private IGenericServices fGenericServices;
   private ThornhillUserInterface fThornhillUI;

   protected JRadioButton fAlertRadioButton;
   protected JRadioButton fManagementModuleRadioButton;
   protected JRadioButton fTriageMapAlertRadioButton;
   protected JPanel fAlertPanel;
   private ConstructTwoTableChooser fAlertsChooser;
   private ConstructTwoTableChooser fManagementModulesChooser;
   private ConstructTwoTableChooser fTriageMapAlertsChooser;
   /**
    * The construct being edited. Its owning module decides whether the triage option appears, and
    * it is passed to the simple filters and to the alert and module choosers.
    */
   private AThornhillBundledConstruct fThornhillConstruct;
   /**
    * True only when the current bundle is named "Triage Map Configurations". It controls whether
    * the triage button is visible and gates the triage branch of getModel.
    */
   private boolean fIsAdminBundle;

   
   public AlertPickerPanel(IGenericServices genericServices, ThornhillUserInterface thornhillUI, AThornhillBundledConstruct thornhillConstruct)
   {
      this.fGenericServices = genericServices;
      this.fThornhillUI = thornhillUI;
      this.fThornhillConstruct = thornhillConstruct;
      // Must be set before initUI, because configureOptionPanel reads it to show or hide the
      // triage radio button.
      this.fIsAdminBundle = isAdminBundle(getCurrentBundle());
      
      initUI();
   }
   
   
   private void initUI()
   {
      setBorder(WilyBorderFactory.createDefaultBorder());
      this.setLayout(new GridBagLayout());
      
      // The option panel must be built first, because configureAlertPanel calls
      // fAlertRadioButton.setSelected and would hit a null button otherwise.
      JPanel radioButtonPanel = configureOptionPanel();
      
      configureAlertPanel();
      
      add(radioButtonPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6,6,3,3), 0, 0));
      
      JSeparator horzSep = new JSeparator();
      add(horzSep, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6,6,3,3), 0, 0));
      
      // The card panel spans four grid rows and takes all spare space (weights 1.0, fill BOTH).
      // The radio row keeps its natural size, and the separator stretches only horizontally.
      add(fAlertPanel, new GridBagConstraints(0, 2, 1, 4, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(6,6,3,3), 0, 0));
   }
   
   protected JPanel configureOptionPanel()
   {
      JPanel panel = new JPanel(new GridBagLayout());
      
      fAlertRadioButton = new JRadioButton(Messages.getString("AlertPickerPanel.AlertsRadioButton"));
      fAlertRadioButton.setActionCommand(kAlertCommand);
      fAlertRadioButton.setSelected(true);
      // Each button gets two listeners. This anonymous one flips the card panel to the card named
      // by the button's action command, and the panel itself, added next, notifies change
      // listeners. fAlertPanel is read only at click time, so it need not exist yet.
      fAlertRadioButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent event)
         {
            CardLayout cl = (CardLayout)(fAlertPanel.getLayout());
            cl.show(fAlertPanel, kAlertCommand);
         }
      });
      fAlertRadioButton.addActionListener(this);

      
      fManagementModuleRadioButton = new JRadioButton(Messages.getString("AlertPickerPanel.ManagementModulesRadioButton"));
      fManagementModuleRadioButton.setActionCommand(kManagementModuleCommand);
      fManagementModuleRadioButton.setSelected(true);
      fManagementModuleRadioButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent event)
         {
            CardLayout cl = (CardLayout)(fAlertPanel.getLayout());
            cl.show(fAlertPanel, kManagementModuleCommand);
         }
      });
      fManagementModuleRadioButton.addActionListener(this);


      fTriageMapAlertRadioButton = new JRadioButton(Messages.getString("AlertPickerPanel.TriageMapAlertRadioButton"));
      fTriageMapAlertRadioButton.setActionCommand(kTriageMapAlertCommand);
      fTriageMapAlertRadioButton.setSelected(true);
      fTriageMapAlertRadioButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent event)
         {
            CardLayout cl = (CardLayout)(fAlertPanel.getLayout());
            cl.show(fAlertPanel, kTriageMapAlertCommand);
         }
      });
      fTriageMapAlertRadioButton.addActionListener(this);
      // Hidden unless the current bundle is the triage map module; setBundle can change this
      // later.
      fTriageMapAlertRadioButton.setVisible(fIsAdminBundle);

      
      WilyButtonGroup buttonGroup = new WilyButtonGroup();
      buttonGroup.add(fAlertRadioButton);
      buttonGroup.add(fManagementModuleRadioButton);
      buttonGroup.add(fTriageMapAlertRadioButton);  
      
      panel.add(fAlertRadioButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6,6,3,3), 0, 0));
      panel.add(fManagementModuleRadioButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6,6,3,3), 0, 0));
      panel.add(fTriageMapAlertRadioButton, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6,6,3,3), 0, 0));

      return panel;
   }
   
   protected void configureAlertPanel()
   {
      CardLayout cardLayout = new CardLayout();
      fAlertPanel = new JPanel(cardLayout);
      
      // showDomain goes to the alert and module choosers only; the triage chooser is always built
      // with false.
      boolean showDomain = fThornhillUI.getConsole().getAllManagersHandle().getNexusManager().shouldShowDomains();
      
      // Alerts
      SimpleConstructFilter alertSimpleFilter = new SimpleConstructFilter(fThornhillConstruct);
      // The simple filter is wrapped in a compound filter. The management module chooser below is
      // built the same way, with its own item type and card name.
      CompoundConstructFilter alertCompoundFilter = new CompoundConstructFilter();
      alertCompoundFilter.addConstructFilter(alertSimpleFilter);

      fAlertsChooser = new ConstructTwoTableChooser(fGenericServices, fThornhillUI, alertCompoundFilter, AlertItemType.kAlertItemType, showDomain, fThornhillConstruct);
      fAlertsChooser.setPreferredSize(new Dimension(600,150));
      fAlertPanel.add(fAlertsChooser, kAlertCommand);
      
      
      // Management Module
      SimpleConstructFilter bundleSimpleFilter = new SimpleConstructFilter(fThornhillConstruct);
      CompoundConstructFilter bundleCompoundFilter = new CompoundConstructFilter();
      bundleCompoundFilter.addConstructFilter(bundleSimpleFilter);

      fManagementModulesChooser = new ConstructTwoTableChooser(fGenericServices, fThornhillUI, bundleCompoundFilter, ManagementModuleItemType.kManagementModuleItemType, showDomain, fThornhillConstruct);
      fManagementModulesChooser.setPreferredSize(new Dimension(600,150));
      fAlertPanel.add(fManagementModulesChooser, kManagementModuleCommand);
      
      
      // TriageMap Alerts
      fTriageMapAlertsChooser = createTriageMapChooser();
      if (fTriageMapAlertsChooser != null) {
         fTriageMapAlertsChooser.setPreferredSize(new Dimension(600, 150));
         fAlertPanel.add(fTriageMapAlertsChooser, kTriageMapAlertCommand);
      }
      // make sure one of the choosers is actually visible   
      fAlertRadioButton.setSelected(true);
      cardLayout.show(fAlertPanel, kAlertCommand);
   }
   
   /**
    * Static, so the warnings are limited across every instance, not per panel. Trace: failures one
    * to three log one warning each. On the fourth, the first test logs and raises the count to 4,
    * then the second test also fires and logs the final notice. That leaves 5, so later failures
    * log nothing.
    */
   private static int errorCount = 0;
   private ConstructTwoTableChooser createTriageMapChooser() {
      ThornhillBundle adminBundle = null;
      
      try {
         adminBundle = fThornhillUI.getAllManagersHandle().getBundleManager().findBundle("Triage Map Configurations");
      } catch (ConstructNotFoundException e) {
         if (errorCount < 4) {
            fGenericServices.IGenericServices_getModuleFeedback().warn(Messages.getString("Missing Management Module \"{0}\".", "Triage Map Configurations"));
            errorCount++; 
         }
         if (errorCount == 4) {
            fGenericServices.IGenericServices_getModuleFeedback().warn("Missing Management Module \"Triage Map Configurations\". Further failures will not be logged.");
            errorCount++; 
         }
         return null; // no bundle, no triage chooser
      }

      // Base filter that limits candidates to triage map alert and summary alert constructs of the
      // admin bundle. It is also passed as the chooser's own filter.
      IConstructFilter constructFilter = new EntityAlertsConstructFilter(adminBundle, 
               new BaseTriageMapAlertItemType[] {(BaseTriageMapAlertItemType) TriageMapAlertItemType.kTriageMapAlertItemType, (BaseTriageMapAlertItemType) TriageMapSummaryAlertItemType.kTriageMapSummaryAlertItemType});
      
      // The available table shows constructs that pass the base filter and are rejected by neither
      // the exclusion filter nor InvalidConstructExclusionFilter. The included table shows only
      // constructs accepted by the inclusion filter. Both filters are passed to the chooser
      // together with the tables.
      ConstructExclusionFilter availableFilter = new ConstructExclusionFilter();
      CompoundConstructFilter availableConstructsCompoundFilter = new CompoundConstructFilter(constructFilter, availableFilter, new InvalidConstructExclusionFilter());

      
      ConstructTablePanel availableAlertsPanel = new ConstructTablePanel(fGenericServices, fThornhillUI, availableConstructsCompoundFilter, TriageMapAlertItemType.kTriageMapAlertItemType, 
            true, false, false, false, true);
      availableAlertsPanel.setAccessibleName(Messages.getString("AlertPickerPanel.AvailableAlerts"));

      ConstructInclusionFilter includedFilter = new ConstructInclusionFilter();
      ConstructTablePanel includedAlertsPanel = new ConstructTablePanel(fGenericServices, fThornhillUI, includedFilter, TriageMapAlertItemType.kTriageMapAlertItemType, 
            true, false, false, false, true);
      includedAlertsPanel.setAccessibleName(Messages.getString("AlertPickerPanel.SelectedAlerts"));

      return new ConstructTwoTableChooser(fGenericServices, fThornhillUI, constructFilter, AlertActionItemType.kAlertActionItemType, false, null, 
            availableAlertsPanel, availableFilter, includedAlertsPanel, includedFilter);   
   }
   
   /**
    * Buttons are checked in the order alert, module, triage. Returns null when none matches, for
    * example when the triage button is selected but fIsAdminBundle is false.
    */
   public AAlertDowntimePolicy getModel()
   {
      AAlertDowntimePolicy downTimePolicy = null;
      
      if (fAlertRadioButton.isSelected())
      {
         downTimePolicy = new AlertListDowntimePolicy();
         // The array is sized from the included count and then replaced by whatever
         // getIncludedConstructs returns. Null entries are skipped, so three included alerts with
         // one null entry yield a policy with two IDs.
         ThornhillAlert[] thornhillAlerts = new ThornhillAlert[fAlertsChooser.getNumIncludedConstructs()];
         thornhillAlerts = fAlertsChooser.getIncludedConstructs(thornhillAlerts);

         for (int i = 0; i < thornhillAlerts.length; i++)
         {
            ThornhillAlert alert = thornhillAlerts[i];
            if (alert != null)
            {
               ((AlertListDowntimePolicy)downTimePolicy).addAlertID(thornhillAlerts[i].getAlertID());
            }
         }
      }
      else if (fManagementModuleRadioButton.isSelected())
      {
         downTimePolicy = new ManagementModuleDowntimePolicy();
         ThornhillBundle[] thornhillBundles = new ThornhillBundle[fManagementModulesChooser.getNumIncludedConstructs()];
         thornhillBundles = fManagementModulesChooser.getIncludedConstructs(thornhillBundles);

         for (int i = 0; i < thornhillBundles.length; i++)
         {
            ThornhillBundle bundle = thornhillBundles[i];
            if (bundle != null)
            {
               ((ManagementModuleDowntimePolicy)downTimePolicy).addModuleID(bundle.getModuleID());
            }
         }
      }
      else if (fIsAdminBundle && fTriageMapAlertRadioButton.isSelected()) 
      {
         downTimePolicy = new AlertListDowntimePolicy();
         ThornhillMapEntityAlert[] thornhillMapEntityAlerts = new ThornhillMapEntityAlert[fTriageMapAlertsChooser.getNumIncludedConstructs()];
         thornhillMapEntityAlerts = fTriageMapAlertsChooser.getIncludedConstructs(thornhillMapEntityAlerts);

         for (int i = 0; i < thornhillMapEntityAlerts.length; i++)
         {
            ThornhillMapEntityAlert alert = thornhillMapEntityAlerts[i];
            if (alert != null)
            {
               ((AlertListDowntimePolicy)downTimePolicy).addAlertID(thornhillMapEntityAlerts[i].getMapEntityAlertID());
            }
         }         
      }

      return downTimePolicy;
   }

   public void setModel(AAlertDowntimePolicy model)
   {
      // With the panel detached as an action listener, the doClick calls below only switch cards
      // through the anonymous listeners and fire no state-change events while a model loads. All
      // three buttons get the panel back on both exit paths.
      fAlertRadioButton.removeActionListener(this);
      fManagementModuleRadioButton.removeActionListener(this);
      fTriageMapAlertRadioButton.removeActionListener(this);
      
      if (model != null) 
      {
         if (model instanceof AlertListDowntimePolicy) 
         {
            List<AESEAlertID> alertIDs = ((AlertListDowntimePolicy)model).getAlertIDs();
            AThornhillConstruct[] thornhillAlerts = new AThornhillConstruct[alertIDs.size()];
            int i = 0;
            // Only the first ID is checked, so the whole list is treated either as triage map
            // alerts or as ordinary alerts. An empty list counts as ordinary and leaves the alert
            // chooser with nothing included.
            boolean isTriageMapAlert = alertIDs.size() > 0 && alertIDs.get(0) instanceof AESETriageMapEntityAlertID;
            for (Iterator iterator = alertIDs.iterator(); iterator.hasNext();) 
            {
               AESEAlertID alertID = (AESEAlertID)iterator.next();
               if (isTriageMapAlert) 
               {
                  thornhillAlerts[i++] = fThornhillUI.getAllManagersHandle().getMapEntityAlertManager().lookupThornhillConstruct(alertID);
               }
               else 
               {
                  thornhillAlerts[i++] = fThornhillUI.getAllManagersHandle().getAlertManager().lookupThornhillConstruct(alertID);
               }
            }
            
            if (isTriageMapAlert) 
            {
               if (fTriageMapAlertsChooser != null) fTriageMapAlertsChooser.setIncludedConstructs(thornhillAlerts);
               fAlertsChooser.clearIncludedConstructs();
               fTriageMapAlertRadioButton.setSelected(true);
               // doClick runs the remaining card-switching listener, so the shown card matches the
               // newly selected button.
               fTriageMapAlertRadioButton.doClick();   
            }
            else 
            {
               fAlertsChooser.setIncludedConstructs(thornhillAlerts);
               if (fTriageMapAlertsChooser != null) fTriageMapAlertsChooser.clearIncludedConstructs();
               fAlertRadioButton.setSelected(true);
               fAlertRadioButton.doClick();   
            }
            
            // Whichever alert kind was loaded, module selections are dropped so getModel cannot
            // pick up stale modules.
            fManagementModulesChooser.clearIncludedConstructs();
            
            fAlertRadioButton.addActionListener(this);
            fManagementModuleRadioButton.addActionListener(this);
            fTriageMapAlertRadioButton.addActionListener(this);

            return;
         }
         
         // Any model that is not an AlertListDowntimePolicy is cast to
         // ManagementModuleDowntimePolicy here.
         List<ESEModuleID> moduleIDs = ((ManagementModuleDowntimePolicy)model).getModuleIDs();
         ThornhillBundle[] thornhillBundles = new ThornhillBundle[moduleIDs.size()];
         int i = 0;
         for (ESEModuleID moduleID : moduleIDs)
         {
            thornhillBundles[i++] = fThornhillUI.getAllManagersHandle().getBundleManager().lookupBundle(moduleID);
         }
         fManagementModulesChooser.setIncludedConstructs(thornhillBundles);
         
         
         // The alert and triage choosers are cleared so only module selections remain after
         // loading.
         fAlertsChooser.clearIncludedConstructs();
         if (fTriageMapAlertsChooser != null) fTriageMapAlertsChooser.clearIncludedConstructs();
         fManagementModuleRadioButton.setSelected(true);
         fManagementModuleRadioButton.doClick();   
      }
      
      // Also reached for a null model, which leaves the choosers and the selected button
      // unchanged.
      fAlertRadioButton.addActionListener(this);
      fManagementModuleRadioButton.addActionListener(this);
      fTriageMapAlertRadioButton.addActionListener(this);      
   }
   
   
   /**
    * The triage chooser is torn down only if it was created.
    */
   public void tearDown()
   {
      fAlertsChooser.tearDownConstructTwoTableChooser();
      fManagementModulesChooser.tearDownConstructTwoTableChooser();
      if (fTriageMapAlertsChooser != null) fTriageMapAlertsChooser.tearDownConstructTwoTableChooser();
   }

   public void addChangeListener(ChangeListener listener)
   {
      // Uses the listenerList inherited from JComponent, which stateChanged and fireStateChanged
      // also read.
      listenerList.add(ChangeListener.class, listener);
   }
   public void removeChangeListener(ChangeListener listener)
   {
      listenerList.remove(ChangeListener.class, listener);
   }
   
   /**
    * Passes a change event received from elsewhere on to this panel's own listeners, with this
    * panel as the new source. The list holds class and listener pairs, so the loop steps by two
    * from the end: the most recently added listener is called first, and each one gets a fresh
    * event.
    */
   public void stateChanged(ChangeEvent event)
   {
      Object[] listeners = listenerList.getListenerList();
      for (int i = listeners.length - 2; i >= 0; i -= 2)
      {
         if (listeners[i] == ChangeListener.class)
         {
            ChangeEvent changeEvent = new ChangeEvent(this);
            ((ChangeListener)listeners[i + 1]).stateChanged(changeEvent);
         }
      }
   }


   /**
    * Called for a click on any of the three radio buttons, except while setModel has detached the
    * panel.
    */
   public void actionPerformed(ActionEvent event)
   {
      fireStateChanged();
   }

   private void fireStateChanged()
   {
      Object[] listeners = listenerList.getListenerList();
      for (int i = listeners.length - 2; i >= 0; i -= 2)
      {
         if (listeners[i] == ChangeListener.class)
         {
            ChangeEvent event = new ChangeEvent(this);
            ((ChangeListener)listeners[i + 1]).stateChanged(event);
         }
      }
   }


   /**
    * Does nothing when the admin status is unchanged. When it changes and the triage button was
    * selected, selection falls back to the alert button and card. setSelected fires no action
    * event, so change listeners are not told of that switch.
    */
   public void setBundle(ThornhillBundle bundle)
   {
      if (isAdminBundle(bundle) == this.fIsAdminBundle) return;
      fIsAdminBundle = isAdminBundle(bundle);
      fTriageMapAlertRadioButton.setVisible(fIsAdminBundle);
      
      if (fTriageMapAlertRadioButton.isSelected()) 
      {
         fAlertRadioButton.setSelected(true);
         ((CardLayout)fAlertPanel.getLayout()).show(fAlertPanel, kAlertCommand);
      }
   }
   
   /**
    * Finds the bundle that owns the edited construct, or returns null when none is found;
    * isAdminBundle treats null as not the admin bundle.
    */
   private ThornhillBundle getCurrentBundle() {
      try {
         return fThornhillUI.getAllManagersHandle().getBundleManager().findBundle(fThornhillConstruct.getOwningModuleID());
      } catch (ConstructNotFoundException e) {
         return null; // no current bundle
      }
   }
   
   private boolean isAdminBundle(ThornhillBundle bundle) {
      // Case-sensitive exact match on the bundle name.
      return bundle == null ? false : bundle.getName().equals("Triage Map Configurations");
   }

}
