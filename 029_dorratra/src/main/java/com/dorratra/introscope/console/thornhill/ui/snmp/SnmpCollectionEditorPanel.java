/*
 * Edits an SNMP collection by adding a metric grouping picker to the shared bundled-construct
 * editor. Descriptor state moves both ways: setEntireStateFromDescriptor fills the shared fields
 * and the picker from a descriptor, and getDescriptorFromState builds a new descriptor from the
 * bootstrap part plus the picked grouping's ID. Dropping another SNMP collection onto the panel
 * copies its editable state, including the grouping only when input info is being edited. State
 * saving nests both the base editor and the picker under one extended key prefix.
 */
package com.dorratra.introscope.console.thornhill.ui.snmp;

import com.dorratra.introscope.console.thornhill.manager.metricgrouping.ThornhillMetricGrouping;
import com.dorratra.introscope.console.thornhill.manager.snmp.ThornhillSnmpCollection;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dnd.ADomainAwareLocalityAgnosticDropTargetConspirator;
import com.dorratra.introscope.console.thornhill.ui.dnd.AStateToggleTransferablesDroppedAction;
import com.dorratra.introscope.console.thornhill.ui.util.AReversibleBundledConstructEditor;
import com.dorratra.introscope.console.thornhill.ui.util.ConstructChooser;
import com.dorratra.introscope.console.thornhill.ui.util.SimpleConstructFilter;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.ESESnmpCollectionDescriptor;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.spec.server.type.SnmpCollectionItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.layout.SimpleVerticalLayout;
import com.dorratra.ui.swing.layout.TitleComponentPair;
import com.dorratra.ui.swing.layout.TitleComponentPairsPanelFactory;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Map;

import javax.swing.JPanel;

public class SnmpCollectionEditorPanel extends AReversibleBundledConstructEditor<ESESnmpCollectionDescriptor>
{
  private static final long       serialVersionUID = -2816163679902167991L;
  /**
   * Created in every case, but added to the layout only when input info is being edited.
   */
  private ConstructChooser        fMetricGroupingPicker;
  
  /**
   * Appended to the caller's prefix, so keyPrefix "A_" becomes
   * "A_SnmpCollectionEditorPanelStatePrefix_".
   */
  private static final String     kSnmpCollectionEditorPanelStatePrefix = "SnmpCollectionEditorPanelStatePrefix_";

  public SnmpCollectionEditorPanel( IGenericServices genericServices, ThornhillUserInterface thornhillUI, ThornhillSnmpCollection snmpCollection )
  {
    // Defaults to info flag 15 with decorated sub-panels.
    this( genericServices, thornhillUI, snmpCollection, 15, true );
  }
  
  public SnmpCollectionEditorPanel( IGenericServices genericServices, ThornhillUserInterface thornhillUI,
      ThornhillSnmpCollection snmpCollection, int infoToEditFlag, boolean decorateSubPanels )
  {
    super( genericServices, thornhillUI, snmpCollection, infoToEditFlag, decorateSubPanels );
    
    initUI();
    // The drop conspirator is registered only after initUI, so a drop always finds the picker
    // already built.
    finishSetup( new DropConspirator() );
  }
  
  private void initUI()
  {
    IStringLocalizer local;
    
    setLayout( new SimpleVerticalLayout( 1 ) );
    
    local = getStringLocalizer();
    
    // The shared editor UI is added to the layout before the metric grouping row, so it appears
    // above it.
    initBundledConstructEditorSharedUI();
    
    fMetricGroupingPicker = new ConstructChooser( getGenericServices(), getThornhillUserInterface(),
        new SimpleConstructFilter( getThornhillBundledConstruct() ), MetricGroupingItemType.kMetricGroupingItemType, false,
        hasEditPermission() );
    if ( editInputInfo() )
    {
      TitleComponentPair[]  pairs;
      String                title;
      JPanel                metricGroupingPickerPanel;
      
      pairs    = new TitleComponentPair[1];
      title    = local.IStringLocalizer_getLocalizedString( "MetricGrouping_Noun" );
      pairs[0] = new TitleComponentPair( title, fMetricGroupingPicker );
      metricGroupingPickerPanel = TitleComponentPairsPanelFactory.getDefaultTitleComponentPairsPanel( pairs, getStringLocalizer() );
      setupPanel( metricGroupingPickerPanel );
      add( metricGroupingPickerPanel );
    }
  }
  
  public void tearDownEditorPanelSync()
  {
    // The picker is torn down before the base class so that it goes first.
    fMetricGroupingPicker.tearDownConstructChooser();
    super.tearDownEditorPanelSync();
  }
  
  protected void setEntireStateFromDescriptor( ESESnmpCollectionDescriptor descriptor )
  {
    setEntireStateFromSnmpCollectionDescriptor( descriptor );
  }
  
  /**
   * Full load: the base fields are replaced and the grouping is always set, whether or not input
   * info is being edited.
   */
  private void setEntireStateFromSnmpCollectionDescriptor( ESESnmpCollectionDescriptor snmpCollectionDescriptor )
  {
    super.setEntireStateFromBundledDescriptor( snmpCollectionDescriptor );
    setEditorState( snmpCollectionDescriptor, false );
  }
  
  /**
   * Partial load used by drops: only editable base fields change, and the grouping follows the
   * editInputInfo rule in setEditorState.
   */
  private void setEditableStateFromSnmpCollectionDescriptor( ESESnmpCollectionDescriptor snmpCollectionDescriptor )
  {
    super.setEditableStateFromBundledDescriptor( snmpCollectionDescriptor );
    setEditorState( snmpCollectionDescriptor, true );
  }
  
  private void setEditorState( ESESnmpCollectionDescriptor snmpCollectionDescriptor, boolean isChange )
  {
    // isChange false always sets the grouping; isChange true sets it only when editInputInfo() is
    // true, so a drop leaves a hidden picker untouched.
    if ( !isChange || editInputInfo() )
    {
      setMetricGroupingID( snmpCollectionDescriptor.getMetricGroupingID() );
    }
  }
  
  protected ESESnmpCollectionDescriptor getDescriptorFromState() throws ConstructNotFoundException,
                                                                        BadlyFormedNameException, ESEDescriptorException
  {
    return getSnmpCollectionDescriptorFromState();
  }
  
  private ESESnmpCollectionDescriptor getSnmpCollectionDescriptorFromState() throws ConstructNotFoundException,
                                                                                    BadlyFormedNameException, ESEDescriptorException
  {
    // A null grouping ID is passed on when nothing is picked.
    return new ESESnmpCollectionDescriptor( getESEBootstrapDescriptor(), getMetricGroupingID() );
  }
  
  private ESEMetricGroupingID getMetricGroupingID() throws ConstructNotFoundException
  {
    ThornhillMetricGrouping thornhillMetricGrouping;
    
    // The cast assumes the picker only yields metric groupings, which its item type restricts it
    // to.
    thornhillMetricGrouping = (ThornhillMetricGrouping)fMetricGroupingPicker.getConstruct();
    if ( thornhillMetricGrouping != null )
    {
      return thornhillMetricGrouping.getMetricGroupingID();
    }
    else
    {
      return null;
    }
  }
  
  private void setMetricGroupingID( ESEMetricGroupingID rMetricGrouping )
  {
    if ( rMetricGrouping != null )
    {
      // The ID is resolved to the console's grouping object through the metric grouping manager
      // before it is shown in the picker.
      fMetricGroupingPicker.setConstruct( getThornhillUserInterface().getAllManagersHandle().getMetricGroupingManager().lookupMetricGrouping( rMetricGrouping ) );
    }
    else
    {
      // A null ID clears the picker instead of looking anything up.
      fMetricGroupingPicker.setConstruct( null );
    }
  }
  
  /**
   * Base editor and picker write under the same extended prefix, so their keys must not collide.
   */
  public void IStateSaver_saveState( Map stateContainer, String keyPrefix )
  {
    super.IStateSaver_saveState( stateContainer, keyPrefix + kSnmpCollectionEditorPanelStatePrefix );
    
    fMetricGroupingPicker.IStateSaver_saveState( stateContainer, keyPrefix + kSnmpCollectionEditorPanelStatePrefix );
  }
  
  public void IStateSaver_restoreState( Map stateContainer, String keyPrefix )
  {
    super.IStateSaver_restoreState( stateContainer, keyPrefix + kSnmpCollectionEditorPanelStatePrefix );
    
    fMetricGroupingPicker.IStateSaver_restoreState( stateContainer, keyPrefix + kSnmpCollectionEditorPanelStatePrefix );
  }
  
  private class DropConspirator extends ADomainAwareLocalityAgnosticDropTargetConspirator
  {
    public DropConspirator()
    {
      // Only SNMP collection items are accepted as drops.
      super( SnmpCollectionEditorPanel.this.getActionMonitor(), new ItemType[] { SnmpCollectionItemType.kSnmpCollectionItemType }, false,
             SnmpCollectionEditorPanel.this, SnmpCollectionEditorPanel.this.getThornhillUserInterface() );
    }

    public IExtendedAction IExtendedDropTargetConspirator_getItemsDroppedAction()
    {
      return new TransferablesDroppedAction();
    }
  }

  protected class TransferablesDroppedAction extends AStateToggleTransferablesDroppedAction
  {
    private static final long serialVersionUID = -5238945699636326095L;
    
    public TransferablesDroppedAction()
    {
      super( SnmpCollectionEditorPanel.this.getStringLocalizer(), "Drop Items", SnmpCollectionEditorPanel.this );
    }

    /**
     * The dropped collection's current descriptor is applied, and the new editor state is then
     * recorded through the state saver; the index is not used.
     */
    public void snmpCollectionDropped( ThornhillSnmpCollection snmpCollection, int index ) throws ExtendedActionException
    {
      setEditableStateFromSnmpCollectionDescriptor( snmpCollection.getCurrentESESnmpCollectionDescriptor() );
      setNewStateFromStateSaver( SnmpCollectionEditorPanel.this );
    }
  }
  
  /**
   * Overrides that only call super, so the inner classes can reach them as
   * SnmpCollectionEditorPanel.this.
   */
  protected ExtendedActionMonitor getActionMonitor()
  {
    return super.getActionMonitor();
  }

  protected IStringLocalizer getStringLocalizer()
  {
    return super.getStringLocalizer();
  }
}
