/*
 * A combo box for choosing a value type. It lists localized names for integer, long, float and
 * double, plus string and boolean unless integerTypesOnly is set, and converts between the
 * selected index and a numeric type code. setESEType maps a code to an index through
 * TypeInquisitor, and getESEType maps the index back. An item listener turns each new selection
 * into a notification to the registered IESETypeChangeListener objects. The same conversion lets
 * the picker save and restore its selection in a shared state map.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.IStateSaver;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComboBox;

public class TypePicker extends JComboBox 
	implements KThornhillUserInterfaceConstants, KCoreCommonStringsKeys, IStateSaver
{

	//constructors
	//----------------------------------------------------------------------------------------------	
	public TypePicker(IGenericServices genericServices, boolean integerTypesOnly, boolean includeSubTypes)
    {
    	super();
		// Sub-type entries are not supported: includeSubTypes only triggers
		// Assertion.unimplemented and adds no items.
		if(includeSubTypes)
		{
			Assertion.unimplemented(com.dorratra.introscope.workstation.properties.Messages.getString("TypePicker.UnsupportedSubTypesError_Log"));
		}
		
		fIntegerTypesOnly = integerTypesOnly;
		fESETypeChangeListeners = new Vector();

    	IStringLocalizer localizer = genericServices.IGenericServices_getStringLocalizer();
		
		//items are added in the order of the item index constants
		addItem(localizer.IStringLocalizer_getLocalizedString("Integer_Type_Name"));
		addItem(localizer.IStringLocalizer_getLocalizedString("Long_Type_Name"));
		addItem(localizer.IStringLocalizer_getLocalizedString("Float_Type_Name"));
		addItem(localizer.IStringLocalizer_getLocalizedString("Double_Type_Name"));
		// With fIntegerTypesOnly set, the box holds only four entries, so indexes 4 and 5 do not
		// exist.
		if(!fIntegerTypesOnly)
		{
			addItem(localizer.IStringLocalizer_getLocalizedString("String_Type_Name"));
			addItem(localizer.IStringLocalizer_getLocalizedString("Boolean_Type_Name"));
		}

		// The listener is added after the entries, so the automatic selection of the first added
		// item does not notify anyone during construction.
		addItemListener(new ItemToESETypeChangeListenerAdapter());
    }
    
	//instance methods
	//----------------------------------------------------------------------------------------------
	public void setESEType(int type)
	{
		// Unknown codes throw IllegalArgumentException. String and boolean codes are asserted not
		// to reach an integer-only picker. With assertions off, setSelectedIndex would receive an
		// index beyond the four entries.
		if(TypeInquisitor.isInteger(type))
		{
			setSelectedIndex(kIntegerItemIndex);
		}
		else if(TypeInquisitor.isLong(type))
		{
			setSelectedIndex(kLongItemIndex);
		}
		else if(TypeInquisitor.isFloat(type))
		{
			setSelectedIndex(kFloatItemIndex);
		}
		else if(TypeInquisitor.isDouble(type))
		{
			setSelectedIndex(kDoubleItemIndex);
		}
		else if(TypeInquisitor.isString(type))
		{
			assert(!fIntegerTypesOnly);
			
			setSelectedIndex(kStringItemIndex);
		}
		else if(TypeInquisitor.isBoolean(type))
		{
			assert(!fIntegerTypesOnly);
			
			setSelectedIndex(kBooleantemIndex);
		}
		else
		{
			//catch case where invalid type is passed
			throw new IllegalArgumentException( com.dorratra.introscope.workstation.properties.Messages.getString("TypePicker.UnknownTypeError_Log") + type);
		}
	}
	
	public int getESEType()
	{
		// A selected index of -1, meaning nothing is selected, matches no branch. The assertion
		// then fails if assertions are enabled; otherwise 0 is returned. Example: with Float
		// selected, index 2 maps to 259.
		int selectedItemIndex = getSelectedIndex();
		
		if(selectedItemIndex == kIntegerItemIndex)
		{
			return 257;
		}
		else if(selectedItemIndex == kLongItemIndex)
		{
			return 258;
		}
		else if(selectedItemIndex == kFloatItemIndex)
		{
			return 259;
		}
		else if(selectedItemIndex == kDoubleItemIndex)
		{
			return 4;
		}
		else if(selectedItemIndex == kStringItemIndex)
		{
			return 5;
		}
		else if(selectedItemIndex == kBooleantemIndex)
		{
			return 6;
		}
		else
		{
			assert(false) : com.dorratra.introscope.workstation.properties.Messages.getString("TypePicker.InternalError_Log");
		}
		return 0;
	}
	
	public void addIESETypeChangeListener(IESETypeChangeListener eseTypeChangeListener) 
	{
		// Listeners are kept in a Vector in the order they were added. Adding the same listener
		// twice makes it notified twice, and remove drops only one occurrence.
		fESETypeChangeListeners.add(eseTypeChangeListener);
	}
	
	public void removeIESETypeChangeListener(IESETypeChangeListener eseTypeChangeListener) 
	{
		fESETypeChangeListeners.remove(eseTypeChangeListener);
	}

	private void fireTypeChanged(int newValue)
	{
		// Walks the Vector in order, so listeners are called in the order they were added.
		Enumeration listeners = fESETypeChangeListeners.elements();
		
		while(listeners.hasMoreElements())
		{
			IESETypeChangeListener listener = (IESETypeChangeListener)listeners.nextElement();
			
			listener.IESETypeChangeListener_eseTypeChanged(newValue);
		}
	}
	
	
	//interface IStateSaver
	//--------------------------------------------------------------------------------------------------------
	public void IStateSaver_saveState(Map stateContainer, String keyPrefix) 
	{
		// Stores the numeric type code rather than the index, under keyPrefix plus kESETypeState.
		stateContainer.put(keyPrefix + kESETypeState, new Integer(getESEType()));
	}
	
	public void IStateSaver_restoreState(Map stateContainer, String keyPrefix) 
	{
		// The key must hold an Integer. A missing entry makes intValue fail with a
		// NullPointerException. Changing the selection can notify type-change listeners through
		// the item listener.
		setESEType(((Integer)stateContainer.get(keyPrefix + kESETypeState)).intValue());
	}

	
	//types 
	//---------------------------------------------------------------------------------------------
	private class ItemToESETypeChangeListenerAdapter implements ItemListener
	{
	 	public void itemStateChanged(ItemEvent itemEvent) 
	 	{
	 		// JComboBox reports a deselection of the old item and a selection of the new one.
	 		// Reacting only to SELECTED sends one notification per change, carrying the new code.
	 		if(itemEvent.getStateChange() == ItemEvent.SELECTED)
			{
	 			fireTypeChanged(getESEType());
			 }
			 
	 	}
	}


	//instance attributes
	//---------------------------------------------------------------
	private boolean fIntegerTypesOnly;
	private Vector fESETypeChangeListeners;

	
	//class constants and attributes
	//---------------------------------------------------------------------------------------------
	private static final long serialVersionUID = -1242462994160564891L;

	/**
	 * These indexes must match the order of the addItem calls in the constructor, because
	 * getESEType and setESEType translate codes through them.
	 */
	private static final int kIntegerItemIndex = 0;
	private static final int kLongItemIndex = 1;
	private static final int kFloatItemIndex = 2;
	private static final int kDoubleItemIndex = 3;
	private static final int kStringItemIndex = 4;
	private static final int kBooleantemIndex = 5;
	
	private static final String kESETypeState = "ESETypePicker_ESEType";
}
