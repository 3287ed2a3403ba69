package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.domain.DomainManager;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.spec.server.id.ESEDomainID;

import java.util.Collections;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Contains a comboBox that allows picking of domains in order to be displayed
 *  to the user.
 */
public final class DomainPickerPanel extends JPanel
{
	private static final long serialVersionUID = 626162741758541349L;
	private JComboBox fDomainComboBox; // of DomainWrappers
	private DomainManager fDomainManager; // where we look up details of domains

	/**
	 * @param domainManager where we look up details of domains
	 * @param domainOptions  list of domain options to display
	 */
	public DomainPickerPanel(DomainManager domainManager, ThornhillDomain[] domainOptions)
	{
		fDomainManager = domainManager;
		
		buildUI(domainOptions);
	}

	private void buildUI(ThornhillDomain[] domainOptions)
	{
		// convert the selections to nicely sorted wrapper objects
		Vector options = new Vector();
		// domainOptions must not be null; an empty array gives an empty combo box.
		for(int i=0; i<domainOptions.length; i++)
		{
			DomainWrapper wrapper = new DomainWrapper(domainOptions[i]);
			options.add(wrapper);
		}
		// Sorts by DomainWrapper.compareTo, which compares simple names as case-sensitive Strings.
		Collections.sort(options);
		
		// now make the actual combo box
		fDomainComboBox = new JComboBox( options);
		add(fDomainComboBox);
	}

	public void setDefaultDomain(ESEDomainID domainID)
	{
		ThornhillDomain domain = fDomainManager.lookupDomain(domainID);
		if(domain != null)
		{
			// A fresh wrapper matches because equality is by simple name. A domain that is not
			// among the options leaves the current selection unchanged.
			fDomainComboBox.setSelectedItem(new DomainWrapper(domain));
		}
	}

	/**
	 * @return the selected domain. 
	 */
	public ESEDomainID getSelectedDomain()
	{
		DomainWrapper wrapper = (DomainWrapper) fDomainComboBox.getSelectedItem();
		// Requires a selection; with no options the selected item is null.
		return wrapper.getDomain().getDomainID();
	}

	/**
	 * A wrapper's identity is the domain's simple name, so two domains with the same simple name
	 * count as equal.
	 */
	private static class  DomainWrapper implements Comparable
	{
		private final ThornhillDomain fDomain;

		public DomainWrapper(ThornhillDomain domain)
		{
			fDomain = domain;
		}
		public ThornhillDomain getDomain()
		{
			return fDomain;
		}
		public String toString()
		{
			return getDomain().getSimpleName();
		}
		public int compareTo(Object o)
		{
			if (o instanceof DomainWrapper)
			{
				return toString().compareTo(o.toString());
			}
			throw new ClassCastException();
		}
		public boolean equals(Object o)
		{
			if (o instanceof DomainWrapper)
			{
				return toString().equals(o.toString());
			}
			return false;
		}
		public int hashCode()
		{
			return toString().hashCode();
		}
	}


}
