/*
 * A panel that lets the user pick one construct of a single item type, through a combo box, a
 * Choose dialog button or, optionally, drag and drop, with an icon showing the current pick. Every
 * route ends in the private setConstruct(construct, updateComboBox). That method moves the
 * property change listener from the old construct to the new one, refreshes the icon and notifies
 * the registered selection listeners synchronously. A private layout manager places the icon on
 * the left, the combo in the middle and the button toolbar on the right. The chooser also reports
 * a missing selection through validation and saves or restores its selection through a state map,
 * and tearDownConstructChooser detaches its listener and the combo model.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ConstructTableModel;
import com.dorratra.introscope.console.thornhill.ui.ConstructTableModelComboBoxWrapper;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.datatransfer.ThornhillDataFlavor;
import com.dorratra.introscope.console.thornhill.ui.dnd.ADomainAwareLocalityAgnosticDropTargetConspirator;
import com.dorratra.introscope.console.thornhill.ui.dnd.AStateToggleTransferablesDroppedAction;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.dnd.DnDUtils;
import com.dorratra.util.IStateSaver;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.KValidationConstants;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.util.validate.ValidationNoContentsException;
import com.dorratra.util.validate.ValidationUtilities;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This is similar to a combo-box for selecting constructs but it allows for
 * more user interface components.
 */
public class ConstructChooser extends JPanel
  implements IValidatable, KValidationConstants, IStateSaver, KThornhillConsoleStringsKeys
{
  private static final long serialVersionUID = 6926818011328260564L;
  private IGenericServices fGenericServices;
  private ThornhillUserInterface fThornhillUI;
  private AThornhillConstruct fConstruct;
  private IConstructFilter fConstructFilter;
  /**
   * Attached only to the construct currently held in fConstruct, so that a change to that
   * construct's properties redraws the icon.
   */
  private ConstructPropertyChangeListener fConstructChangeListener;
  private JLabel fLabelConstructIcon;
  private JComboBox fConstructCombo;
  private JPanel fButtonToolbar;
  /**
   * Zero means the layout computes the combo width from the combo's own size, clamped to the
   * constants below, and a positive value overrides that computation.
   */
  private int fFixedComboWidth = 0;

  private ItemType fConstructType;
  private Vector<IThornhillItemSelectionListener> fThornhillItemSelectionListeners;
  
  /**
   * Appended to the caller's key prefix in saveState and restoreState, and the same string is used
   * by ConstructComboBox.
   */
  private static final String kThornhillConstructStateKey = "ThornhillConstructPicker_ThornhillConstruct";
  /**
   * Horizontal gap in pixels that the layout leaves between the icon, the combo and the toolbar.
   */
  private static final int kStrutSize = 10;
  /**
   * Lower and upper bounds the layout applies to the combo's computed width.
   */
  private static final int kMinimumComboWidth = 125;
  private static final int kMaximumComboWidth = 250;
  private ConstructTableModelComboBoxWrapper fConstructComboBoxModel;
  private Action fChooseAction;

  public ConstructChooser(IGenericServices genericServices,
                      ThornhillUserInterface thornhillUI,
                      IConstructFilter constructFilter,
                      ItemType constructType,
                      boolean includeClearButton,
                      boolean includeDropTarget)
  {
    // Same as the full constructor with useFullName set to false.
    this(genericServices, thornhillUI, constructFilter, constructType, includeClearButton, false, includeDropTarget);
  }
  
  public ConstructChooser(IGenericServices genericServices,
                      ThornhillUserInterface thornhillUI,
                      IConstructFilter constructFilter,
                      ItemType constructType,
                      boolean includeClearButton,
                      boolean useFullName,
                      boolean includeDropTarget)
  {
    fConstructFilter = constructFilter;
    fGenericServices = genericServices;
    fThornhillUI = thornhillUI;
    fConstructType = constructType;
    
    fThornhillItemSelectionListeners = new Vector<IThornhillItemSelectionListener>();
    
    fConstructChangeListener = new ConstructPropertyChangeListener();
    
    ConstructTableModel constructTableModel = fThornhillUI.newConstructTableModelInstanceFromItemType(
    												fConstructType,
    												getConstructFilter(),
    												true, useFullName);
    // The wrapper turns the table model into the combo's model, and the selection is read back
    // from it through getConstruct when the combo fires.
    fConstructComboBoxModel = new ConstructTableModelComboBoxWrapper(fThornhillUI,
    														 constructTableModel,
    														 getStringLocalizer(),
    														 includeClearButton,
    														 0);

    // Starts with the disabled icon for the type because no construct is selected yet.
    fLabelConstructIcon =
      new JLabel(getImageBroker().getImageIcon(ThornhillUIUtilities.getDisabledConstructIcon(fConstructType)));
    fConstructCombo =
      new JComboBox(fConstructComboBoxModel);
    // The work is deferred with invokeLater so that it runs after the current combo event has
    // finished. Passing false keeps the selection from being written back into the model it was
    // just read from.
    fConstructCombo.addActionListener(
      new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            SwingUtilities.invokeLater(new Runnable()
            {
              public void run()
              {
                setConstruct(fConstructComboBoxModel.getConstruct(), false);
                if(fConstruct != null)
                {
                	// The same tooltip text, built from the combo's font name, also serves as the
                	// combo's accessible name.
                	String toolTip = fConstruct.getToolTipText(fConstructCombo.getFont().getFontName());
                	fConstructCombo.setToolTipText(toolTip);
                	fConstructCombo.getAccessibleContext().setAccessibleName(toolTip);
                }
              }
            });
          }
        });

    fButtonToolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
    String chooseCommandName = getStringLocalizer().IStringLocalizer_getLocalizedString("Choose");
    fChooseAction = new AbstractAction(chooseCommandName)
                        {
                          private static final long serialVersionUID = -3431276191979817927L;
                          public void actionPerformed(ActionEvent actionEvent)
                          {
                            setConstructFromChooseDialog();
                          }
                        };
    fButtonToolbar.add(new JButton(fChooseAction));
    
    // The layout manager ignores add constraints and positions the three children below by reading
    // the fields directly.
    setLayout(new ConstructChooserLayout());
    add(fLabelConstructIcon);
    add(fConstructCombo);
    add(fButtonToolbar);
    
    // When enabled, the drop support accepts only items of this chooser's type that pass the same
    // filter the combo and dialog use.
    if(includeDropTarget)
    {
    	DnDUtils.initTopLevelDragAndDrop(getGenericServices(),
    			this,
    			new DropConspirator(fConstructFilter));    	
    }
  }
  
  private ThornhillUserInterface getThornhillUserInterface()
  {
    return fThornhillUI;
  }  

  private IGenericServices getGenericServices()
  {
    return fGenericServices;
  }

  /**
   * True fixes the combo at the 250-pixel maximum in both the preferred and the minimum size, and
   * false returns to the computed width.
   */
  public void setUseMaximumWidth(boolean useMaximumWidth)
  {
    if(useMaximumWidth)
    {
      fFixedComboWidth = kMaximumComboWidth;
    }
    else
    {
      fFixedComboWidth = 0;
    }
  }
  
  private IStringLocalizer getStringLocalizer()
  {
    return getGenericServices().IGenericServices_getStringLocalizer();
  }

  private IConstructFilter getConstructFilter()
  {
    return fConstructFilter;
  }

  private ImageBroker getImageBroker()
  {
    return getGenericServices().IGenericServices_getImageBroker();
  }

  private ExtendedActionMonitor getActionMonitor()
  {
    return getGenericServices().IGenericServices_getExtendedActionMonitor();
  }

  public IModuleFeedbackChannel getModuleFeedback()
  {
    return getGenericServices().IGenericServices_getModuleFeedback();
  }

  private String getConstructTypeName()
  {
    return getThornhillUserInterface().getItemTypeName(getConstructType());
  }

  private ItemType getConstructType()
  {
    return fConstructType;
  }
  
  public void addIThornhillItemSelectionListener(final IThornhillItemSelectionListener listener)
  {
    fThornhillItemSelectionListeners.add(listener);
  }
  
  public void removeIThornhillItemSelectionListener(final IThornhillItemSelectionListener listener)
  {
    fThornhillItemSelectionListeners.remove(listener);
  }
  
  /**
   * Builds one event holding a one-element array (the element is null after an unset) and calls
   * each listener synchronously, in the order it was added.
   */
  private void noticeSelectedConstructChanged(final AThornhillConstruct newConstruct)
  {
    final ThornhillItemSelectionEvent e = new ThornhillItemSelectionEvent(this, new IThornhillItem[] { newConstruct });
    for (Enumeration<IThornhillItemSelectionListener> listeners = this.fThornhillItemSelectionListeners.elements();
         listeners.hasMoreElements();)
    {
      final IThornhillItemSelectionListener listener = listeners.nextElement();
      listener.IThornhillItemSelectionListener_valueChanged(e);
    }
  }

  /**
   * Only the combo receives the font, and the null check covers calls made while the superclass
   * constructor runs, before the combo exists.
   */
  @Override
  public void setFont(final Font font)
  {
    if(fConstructCombo != null)
      fConstructCombo.setFont(font);
  }
  
  /**
   * Does not clear fConstruct; it only releases the listener and the model's resources.
   */
  public void tearDownConstructChooser()
  {
  	if(fConstruct != null)
  	{
  		fConstruct.removePropertyChangeListener(fConstructChangeListener);
  	}
  	fConstructComboBoxModel.teardown();
  }

  public AThornhillConstruct getConstruct()
  {
    return fConstruct;
  }

  /**
   * Null while a construct is held delegates to unsetConstruct. The same reference does nothing
   * and fires no event, which includes null when nothing is held. Any other value swaps the
   * listener, sets the icon and always notifies listeners.
   */
  private void setConstruct(final AThornhillConstruct newConstruct, boolean updateComboBox)
  {
    if((newConstruct == null) && (fConstruct != null))
    {
      unsetConstruct();
    }
    else if(fConstruct != newConstruct)
    {
      if(fConstruct != null)
      {
        fConstruct.removePropertyChangeListener(fConstructChangeListener);
      }

      fConstruct = newConstruct;

      fConstruct.addPropertyChangeListener(fConstructChangeListener);
      fLabelConstructIcon.setIcon(getImageBroker().getImageIcon(fConstruct.getImageKey()));

      // Callers outside the combo pass true. The combo and tooltip update is queued, so listeners
      // are notified first, and the queued code reads fConstruct when it runs, not when it is
      // queued.
      if(updateComboBox)
      {
        SwingUtilities.invokeLater(
          new Runnable()
            {
              public void run()
              {
                fConstructComboBoxModel.setConstruct(fConstruct);
                fConstructCombo.setToolTipText(fConstruct.getToolTipText(fConstructCombo.getFont().getFontName()));
              }
            });
      }
      
      noticeSelectedConstructChanged(fConstruct);
    }
  }

  public void setConstruct(final AThornhillConstruct newConstruct)
  {
    setConstruct(newConstruct, true);
  }

  /**
   * Must run on the Swing thread. The combo, tooltip and icon are always reset, but the listener
   * removal and the null event happen only if a construct was actually held.
   */
  public void unsetConstruct()
  {
    SwingAssertion.assertSwingSafe();
		
    fConstructCombo.setSelectedItem(null);
    fConstructCombo.setToolTipText(null);
    fLabelConstructIcon.setIcon(getImageBroker().getImageIcon(ThornhillUIUtilities.getDisabledConstructIcon(fConstructType)));
    if(fConstruct != null)
    {
      fConstruct.removePropertyChangeListener(fConstructChangeListener);
      fConstruct = null;
      noticeSelectedConstructChanged(fConstruct);
    }
  }

  private void setConstructFromChooseDialog()
  {
    setConstructFromChooseDialog(fConstructType);
  }

  /**
   * A null result from the dialog, for example on cancel, leaves the current selection untouched.
   */
  private void setConstructFromChooseDialog(final ItemType constructType)
  {
    final AThornhillConstruct construct = ConstructDialog.promptUserForSingleConstruct(getGenericServices(),
                                                getThornhillUserInterface(), this, getConstructFilter(), constructType);

    if(construct != null)
    {
      setConstruct(construct);
    }
  }

  /**
   * Called from the property change listener, so a construct whose image key changes gets its new
   * icon shown.
   */
  private void updateConstructLabel()
  {
    if(fConstruct == null)
    {
      fLabelConstructIcon.setIcon(getImageBroker().getImageIcon(ThornhillUIUtilities.getDisabledConstructIcon(fConstructType)));
    }
    else
    {
      fLabelConstructIcon.setIcon(getImageBroker().getImageIcon(fConstruct.getImageKey()));
    }
  }

  public void IValidatable_validate() throws ValidationException
  {
    IValidatable_validate(0);
  }

  /**
   * Only the two contents-related constraints make an empty selection an error, and any other
   * constraint set passes whether or not a construct is chosen.
   */
  public void IValidatable_validate(int validationConstraints) throws ValidationException
  {
    if(ValidationUtilities.validationRequiresContents(validationConstraints) ||
       ValidationUtilities.validationRequiresContentsExist(validationConstraints))
    {
      if(fConstruct == null)
      {
        throw new ValidationNoContentsException();
      }
    }
  }

  /**
   * Stores the construct object itself, and stores nothing when no construct is selected.
   */
  public void IStateSaver_saveState(final Map stateContainer, final String keyPrefix)
  {
    if(getConstruct() != null)
    {
      stateContainer.put(keyPrefix + kThornhillConstructStateKey, getConstruct());
    }
  }

  /**
   * A missing entry yields null, so restoring state that has no saved construct clears any current
   * selection.
   */
  public void IStateSaver_restoreState(final Map stateContainer, final String keyPrefix)
  {
    setConstruct((AThornhillConstruct) stateContainer.get(keyPrefix + kThornhillConstructStateKey));
  }

  /**
   * Disabling the panel alone would not reach its children, so each child and the Choose action
   * are switched explicitly.
   */
  public void setEnabled(boolean enabled)
  {
  	super.setEnabled(enabled);
  	fButtonToolbar.setEnabled(enabled);
  	fChooseAction.setEnabled(enabled);
  	fConstructCombo.setEnabled(enabled);
  	fLabelConstructIcon.setEnabled(enabled);
  }

  /**
   * Restricts drops to the single item type of this chooser, with the chooser as the component and
   * the chooser's filter.
   */
  private class DropConspirator extends ADomainAwareLocalityAgnosticDropTargetConspirator
  {

    public DropConspirator(final IConstructFilter filter)
    {
      super(ConstructChooser.this.getActionMonitor(), new ItemType[] {ConstructChooser.this.getConstructType()}, false, ConstructChooser.this, filter, ConstructChooser.this.getThornhillUserInterface());
    }

    public IExtendedAction IExtendedDropTargetConspirator_getItemsDroppedAction()
    {
      return new TransferablesDroppedAction();
    }
  }

  /**
   * The action name is the localized drop format filled with this chooser's item type name.
   */
  protected class TransferablesDroppedAction extends AStateToggleTransferablesDroppedAction
  {
    private static final long serialVersionUID = 799482561240229433L;

    public TransferablesDroppedAction()
    {
      super(
              ConstructChooser.this.getStringLocalizer(),
              ConstructChooser.this.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                "Formatted_Drop_Item_Action_Name",
                ConstructChooser.this.getConstructTypeName()),
              ConstructChooser.this);
    }

    /**
     * Only the first transferable is read, and any further dropped items are ignored.
     */
    public void transferablesDropped(List transferables) throws ExtendedActionException
    {
      final Transferable transferable = (Transferable) transferables.get(0);
      
      AThornhillConstruct construct = null;
      try
      {
        construct = (AThornhillConstruct) transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor());
      }
      catch(Exception e)
      {
        throwExtendedActionExceptionFromGenericException(ConstructChooser.this.getStringLocalizer(), e);
      }
      
      // After the selection changes, the chooser is passed as the state saver so the action's new
      // state reflects the dropped construct.
      ConstructChooser.this.setConstruct(construct);
      setNewStateFromStateSaver(ConstructChooser.this);
    }
  }

  /**
   * Add and remove are no-ops because the layout works only with the icon label, combo and toolbar
   * fields.
   */
  private class ConstructChooserLayout implements LayoutManager
  {
    public ConstructChooserLayout()
    {
    }

    public void removeLayoutComponent(Component component)
    {
    }

    public void addLayoutComponent(String name, Component component)
    {
    }

    /**
     * Width adds the toolbar minimum, two struts, the combo width, the icon's preferred width and
     * the side insets. The combo width is clamped to 125..250 unless fixed: a preferred 80 becomes
     * 125, and 300 becomes 250. Height ignores the icon and the top and bottom insets.
     */
    public Dimension preferredLayoutSize(Container container)
    {
      final Insets insets = container.getInsets();
      
      final Dimension comboOrigPrefWidth = fConstructCombo.getPreferredSize(); 
      final int comboPrefWidth = fFixedComboWidth > 0 ? fFixedComboWidth : Math.max(comboOrigPrefWidth.width, kMinimumComboWidth);
      
      final int width =
        fButtonToolbar.getMinimumSize().width +
        kStrutSize +
        Math.min(comboPrefWidth, kMaximumComboWidth) +
        kStrutSize +
        fLabelConstructIcon.getPreferredSize().width +
        insets.left +
        insets.right;
      final int height =
        Math.max(fButtonToolbar.getMinimumSize().height,
                 fConstructCombo.getPreferredSize().height);

      return new Dimension(width, height);
    }

    /**
     * Unlike the preferred size, the combo width here has no 250 cap. For example, a combo minimum
     * of 60 becomes 125, giving 16 + 10 + 90 + 10 + 125 = 251 for a 16-pixel icon and a 90-pixel
     * toolbar.
     */
    public Dimension minimumLayoutSize(Container container)
    {
      final Insets insets = container.getInsets();
      final int labelMinWidth = fLabelConstructIcon.getMinimumSize().width;
      final int buttonMinWidth = fButtonToolbar.getMinimumSize().width;
      final int comboMinWidth = fFixedComboWidth > 0 ? fFixedComboWidth : Math.max(fConstructCombo.getMinimumSize().width, kMinimumComboWidth);
      
      final int width =
        labelMinWidth +
        kStrutSize +
        buttonMinWidth +
        kStrutSize +
        comboMinWidth +
        insets.left +
        insets.right;
      final int height =
        Math.max(fLabelConstructIcon.getMinimumSize().height,
                 Math.max(fButtonToolbar.getMinimumSize().height,
                          fConstructCombo.getMinimumSize().height));

      return new Dimension(width, height);
    }

    /**
     * The icon and toolbar get their minimum widths, and the combo fills what remains between
     * them. Each child is vertically centred, with its height capped at the container height.
     * Example with zero insets, width 400, icon 16 and toolbar 90: the combo is 274 wide at x 26
     * and the toolbar sits at x 310, leaving a 10-pixel gap.
     */
    public void layoutContainer(Container container)
    {
      synchronized(container.getTreeLock())
      {
        final Insets insets = container.getInsets();
        final int containerWidth = container.getSize().width - insets.left - insets.right;
        final int containerHeight = container.getSize().height - insets.top - insets.bottom;

        final int fixedWidth = 
          + fLabelConstructIcon.getMinimumSize().width
          + kStrutSize
          + fButtonToolbar.getMinimumSize().width
          + kStrutSize;

        final int labelWidth = fLabelConstructIcon.getMinimumSize().width;
        final int labelHeight = Math.min(fLabelConstructIcon.getPreferredSize().height, containerHeight);

        final int comboWidth = containerWidth - fixedWidth;
        final int comboHeight = Math.min(fConstructCombo.getPreferredSize().height, containerHeight);

        final int toolBarWidth = fButtonToolbar.getMinimumSize().width;
        final int toolBarHeight = Math.min(fButtonToolbar.getPreferredSize().height, containerHeight);

        final int labelLocationX = insets.left;
        final int toolBarLocationX = containerWidth - toolBarWidth;
        final int comboLocationX = insets.left + labelWidth + kStrutSize;
        
        final int labelLocationY = insets.top + ((containerHeight - labelHeight) / 2);
        final int toolBarLocationY = insets.top + ((containerHeight - toolBarHeight) / 2);
        final int comboLocationY = insets.top + ((containerHeight - comboHeight) / 2);

        fLabelConstructIcon.setLocation(new Point(labelLocationX, labelLocationY));
        fLabelConstructIcon.setSize(new Dimension(labelWidth, labelHeight));

        fConstructCombo.setLocation(new Point(comboLocationX, comboLocationY));
        fConstructCombo.setSize(new Dimension(comboWidth, comboHeight));

        fButtonToolbar.setLocation(new Point(toolBarLocationX, toolBarLocationY));
        fButtonToolbar.setSize(new Dimension(toolBarWidth, toolBarHeight));
      }
    }
  }
  
  private class ConstructPropertyChangeListener implements PropertyChangeListener
  {
    public ConstructPropertyChangeListener()
    {
    }
    
    public void propertyChange(final PropertyChangeEvent evt)
    {
      updateConstructLabel();
    }
  }
}
