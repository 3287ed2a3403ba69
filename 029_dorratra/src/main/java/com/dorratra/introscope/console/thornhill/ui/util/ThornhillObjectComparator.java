package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.util.text.IStringLocalizer;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Comparator;

/**
 * Enforces a natural ordering on instances of IThornhillItem.
 * Sorting is based on type first and then on simple name second.
 * </p>
 * <p>
 * Extend to allow for domain-specific localization or comparisions
 * </p>
 */
public class ThornhillObjectComparator
	implements Comparator, KThornhillConsoleStringsKeys
{
	//constructors
	//---------------------------------------------------------------
	/**
	 * Initializes this Comparator to perform collation using the
	 * given Collator and sort names using simple names
	 * 
	 * @param collator	Collator used for the sorting of object names
	 * @param localizer	IStringLocalizer used for the sorting of localized strings
	 */
	public ThornhillObjectComparator(Collator collator, IStringLocalizer localizer) {
		// Uses simple names; the three-argument constructor is called with true.
		this(collator, localizer, true);
	}

	/**
	 * Initializes this Comparator to perform collation using the
	 * given Collator and names
	 * 
	 * @param collator	Collator used for the sorting of object names
	 * @param localizer	IStringLocalizer used for the sorting of localized strings
	 * @param compareSimpleNames	Whether to compare simple or full names
	 */
	public ThornhillObjectComparator(Collator collator, IStringLocalizer localizer, boolean compareSimpleNames) {
		// No argument is checked for null. The collator is used for non-item pairs and in
		// equals/hashCode. The localizer is used only when neither object is an IThornhillItem.
		fCollator = collator;
		fStringLocalizer = localizer;
		//hard-coded to use simple names for now
		fCompareSimpleNames = true;
	}	

	//instance methods
	//---------------------------------------------------------------
	/**
	 * Compares its two arguments for order.  Returns a positive
	 * integer, zero, or a negative integer as the first argument is
	 * greater than, equal to, or less than the second.
	 * </p>
	 * <p>
	 * When the comparison returns zero (equality), {@link #equals}
	 * should be used to test for actual object equality.  If equality
	 * doesn't hold (i.e. - the two objects are different), the return
	 * value is promoted to +1 so collections of objects will sort
	 * stably.
	 * </p>
	 * <p>
	 * The following precedence is applied:
	 * <ol>
	 * <li>IThornhillItems before other objects
	 * <li>Metrics before Management Modules
	 * <li>the SuperUser folder before Domains
	 * </ol>
	 *
	 * @param first the first object to be compared.
	 * @param second the second object to be compared.
	 * @return a negative integer, zero, or a positive integer as the
	 * 	       first argument is less than, equal to, or greater than the
	 *	       second.
	 */
	public int compare(Object first, Object second)
	{
		int comparison = 0;

		// Two items are ordered by the type rule first, then by name. In a mixed pair the
		// IThornhillItem always sorts first.
		if ((first instanceof IThornhillItem) && (second instanceof IThornhillItem))
		{
			IThornhillItem item1 = (IThornhillItem) first;
			IThornhillItem item2 = (IThornhillItem) second;

			comparison = compareItemTypes(item1, item2);

			if (comparison == 0)
			{
				CollationKey collationKey1;
				CollationKey collationKey2;

				if(fCompareSimpleNames)
				{
					collationKey1 = item1.getSimpleNameCollationKey();
					collationKey2 = item2.getSimpleNameCollationKey();
				}
				else
				{
					collationKey1 = item1.getFullNameCollationKey();
					collationKey2 = item2.getFullNameCollationKey();
				}
			
				// Item names are ordered with the supplied collator on the key's source string.
				// The collator is also applied to non-item objects below.
				String s1 = collationKey1.getSourceString();
				String s2 = collationKey2.getSourceString();

				comparison = fCollator.compare(s1, s2);
			}
		}
		else if (first instanceof IThornhillItem)
		{
			comparison = -1;
		}
		else if (second instanceof IThornhillItem)
		{
			comparison = 1;
		}
		else
		{
			// Non-items are compared by toString(). The special folder pairs are matched against
			// localized names, so the fixed order holds in any locale.
			String s1 = first.toString();
			String s2 = second.toString();
            
			/*
			 * The Metrics folder always sorts before the Bundles folder, and the
			 * SuperUser folder before the Domains folder, instead of alphabetically.
			 */
			if(s1.equals(fStringLocalizer.IStringLocalizer_getLocalizedString("Metric_Plural_Noun")) && s2.equals(fStringLocalizer.IStringLocalizer_getLocalizedString("Bundle_Plural_Noun")))
				comparison = -1;
			else if(s1.equals(fStringLocalizer.IStringLocalizer_getLocalizedString("Bundle_Plural_Noun")) && s2.equals(fStringLocalizer.IStringLocalizer_getLocalizedString("Metric_Plural_Noun")))
				comparison = 1;
			else if(s1.equals(fStringLocalizer.IStringLocalizer_getLocalizedString("SuperUserFolderName")) && s2.equals(fStringLocalizer.IStringLocalizer_getLocalizedString("Domains_Plural_Noun")))
				comparison = -1;
			else if(s1.equals(fStringLocalizer.IStringLocalizer_getLocalizedString("Domains_Plural_Noun")) && s2.equals(fStringLocalizer.IStringLocalizer_getLocalizedString("SuperUserFolderName")))
				comparison = 1;		
			else
				comparison = fCollator.compare(first.toString(), second.toString());	
		}

		//this promotion is counter to the standard return values for
		//compareTo when the returned int is zero - but having stable
		//sorts of distinct objects is a nice thing
		if ((comparison == 0) && !first.equals(second))
		{
			// Distinct objects never return 0, so a sorted set keeps both instead of dropping one
			// as a duplicate.
			comparison = 1;
		}

		return comparison;
	}

	//helper methods
	//----------------------------------------------------------------
	private int compareItemTypes(IThornhillItem item1, IThornhillItem item2)
	{
		// Only the pair 4 and 1024 gets an order: (4, 1024) gives -1 and (1024, 4) gives 1. Any
		// other pair, e.g. 4 and 7, gives 0 and falls through to the name order.
		int comparison = 0;

		//treat Metric Groups (4) as superior to Bundles (1024) for sorting
		int item1Type = item1.getItemType();
		int item2Type = item2.getItemType();

		if (item1Type == 4)
		{
			if (item2Type == 1024)
			{
				comparison = -1;
			}
		}
		else if (item1Type == 1024)
		{
			if (item2Type == 4)
			{
				comparison = 1;
			}
		}
		return comparison;
	}

	/**
	 * This comparator is equal to another comparator if they both use the
	 * same collator for locale specific comparisions
	 *
	 */
	public boolean equals(Object that)
	{
		if (this == that)
		{
			return true;
		}
		else
		{
			// Equality needs the exact same class and an equal collator. The localizer and name
			// mode are not compared.
			if (this.getClass().equals(that.getClass()))
			{
				return this.fCollator.equals(((ThornhillObjectComparator) that).fCollator);
			}
			else
			{
				return false;
			}
		}
	}

	public int hashCode()
	{
		// Matches equals, which also looks only at the collator.
		return fCollator.hashCode();
	}

    //instance attributes
	//----------------------------------------------------------------
	private boolean fCompareSimpleNames;
	private Collator fCollator;
	private IStringLocalizer fStringLocalizer;
}
