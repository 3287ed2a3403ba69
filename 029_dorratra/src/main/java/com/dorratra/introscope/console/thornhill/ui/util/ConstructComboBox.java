/*
 * A combo box listing the constructs of one item type, backed by a listening list model that the
 * UI creates for that type. The localized None and New strings are treated as non-construct
 * entries, so getConstruct returns null when one of them, or nothing, is selected. The selection
 * can be saved to and restored from a state map under a prefixed key, and teardown releases the
 * list model.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.ListToComboBoxModelAdapter;
import com.dorratra.ui.swing.IListeningListModel;
import com.dorratra.util.IStateSaver;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JComboBox;

/**
 * This is a combo-box for selecting constructs.
 */
public class ConstructComboBox extends JComboBox
implements KThornhillConsoleStringsKeys, IStateSaver
{
  private static final long serialVersionUID = 9121964432378919584L;

  private IGenericServices fGenericServices;
  private ThornhillUserInterface fThornhillUI;
  private ItemType fConstructType;

  private String fNoneString;
  private String fNewString;

  /**
   * Created for this box in the constructor and released only by teardown.
   */
  private final IListeningListModel fListeningListModel;

  private static final String kThornhillConstructStateKey = "ThornhillConstructPicker_ThornhillConstruct";

  public ConstructComboBox(IGenericServices genericServices,
      ThornhillUserInterface thornhillUI,
      ItemType constructType)
  {
    fGenericServices = genericServices;
    fThornhillUI = thornhillUI;
    fConstructType = constructType;
    // Both localized strings are compared against the selected item to tell placeholder entries
    // from real constructs.
    fNoneString = getStringLocalizer().IStringLocalizer_getLocalizedString("None");
    fNewString = getStringLocalizer().IStringLocalizer_getLocalizedString("New");

    fListeningListModel = fThornhillUI.newConstructListModelInstanceFromItemType(fConstructType);
    // The adapter exposes the listening list model through the combo box model interface.
    this.setModel(new ListToComboBoxModelAdapter(fListeningListModel));
    this.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        noticeSelectedItemChanged();
      }
    });
  }

  private IGenericServices getGenericServices()
  {
    return fGenericServices;
  }

  private IStringLocalizer getStringLocalizer()
  {
    return this.getGenericServices().IGenericServices_getStringLocalizer();
  }

  public void teardown()
  {
    fListeningListModel.teardown();
  }

  /**
   * Returns null for no selection, None or New, and otherwise casts the selected item to a
   * construct.
   */
  public AThornhillConstruct getConstruct()
  {
    AThornhillConstruct construct = null;
    Object item = getSelectedItem();
    if(item == null || item.equals(fNoneString) || item.equals(fNewString))
      construct = null;
    else
      construct = (AThornhillConstruct) item;   
    return construct;
  }

  public void setConstruct(AThornhillConstruct construct)
  {
    setSelectedItem(construct);
  }

  /**
   * Nothing is stored when no construct is selected, so a later restore reads null and clears the
   * selection.
   */
  public void IStateSaver_saveState(final Map stateContainer, final String keyPrefix)
  {
    if(getConstruct() != null)
    {
      stateContainer.put(keyPrefix + kThornhillConstructStateKey, getConstruct());
    }
  }

  public void IStateSaver_restoreState(final Map stateContainer, final String keyPrefix)
  {
    setConstruct((AThornhillConstruct) stateContainer.get(keyPrefix + kThornhillConstructStateKey));
  }

  private void noticeSelectedItemChanged()
  {
    this.newSelected();
  }

  /**
   * True only when the selected item equals the localized New string.
   */
  private boolean newSelected()
  {
    Object item = getSelectedItem();
    if(item != null && item.equals(fNewString))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

}
