/*
 * Keeps a local copy of the user's favorite dashboards, each a dashboard, module and domain name
 * triplet, stored in the user properties as three parallel indexed lists under the prefix keys.
 * Reads go through readInFavoritesList, which rebuilds the whole array from the server. One setter
 * writes with setIndexedProperties; the other passes the caller's old values to
 * setIndexedPropertiesWithCheck, which can throw IllegalPropertyChangeException. Listeners
 * registered here are notified after local writes, after a reread finds a difference, and when the
 * user properties report an indexed change to the dashboard prefix key.
 */
package com.dorratra.introscope.console.thornhill.manager.nexus;

import com.dorratra.introscope.console.thornhill.manager.dashboard.DashboardNameTriplet;
import com.dorratra.introscope.spec.server.DuplicateIndexedPropertyException;
import com.dorratra.introscope.spec.server.IllegalPropertyChangeException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.util.properties.PropertyEvent;
import com.dorratra.util.properties.SinglePropertyEventAdapter;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.util.Arrays;
import java.util.EventListener;

import javax.swing.event.EventListenerList;

public class ThornhillUserFavoritesBroker
{
private static final String kFavoritesDashboardPrefixKey = "DashboardFavoriteDashboard";
private static final String kFavoritesModulePrefixKey = "DashboardFavoriteModule";
private static final String kFavoritesDomainPrefixKey = "DashboardFavoriteDomain";
private static final int kDashboardIndex = 0;
private static final int kModuleIndex = 1;
private static final int kDomainIndex = 2;
private static final int kTripletCount = 3;

/**
 * The order must match kDashboardIndex, kModuleIndex and kDomainIndex, because row i of every
 * indexed array read or written belongs to prefix i.
 */
private static final String[] kFavoritesPrefixKeys = {kFavoritesDashboardPrefixKey,
													  kFavoritesModulePrefixKey,
													  kFavoritesDomainPrefixKey};

/**
 * This array is reset to empty before each read, so a read that fails with
 * ServerNotAvailableException leaves no favorites rather than the previous ones.
 */
private DashboardNameTriplet[] fDashboardTriplets;
private ThornhillUserProperties fUserProperties;
private final EventListenerList fListenerList = new EventListenerList();

public ThornhillUserFavoritesBroker(ThornhillUserProperties userProperties)
{
	fDashboardTriplets = new DashboardNameTriplet[0];
	fUserProperties = userProperties;
	fUserProperties.addBroadcastListenerWithRewind(new FavoritesChangedListener());
	
	readInFavoritesList();
}

/**
 * Rereads the favorites properties and notifies the listeners if they
 * differ from the previously read values.
 *
 * @return - <true> if the favorites have changed.
 */
public boolean checkForNewFavorites()
{
	int numFavorites = fDashboardTriplets.length;

	// A snapshot is needed because readInFavoritesList replaces the field. Arrays.equals compares
	// element by element, so old [A, B] against reread [A, B] gives no event and returns false,
	// while [B, A] counts as a change.
	DashboardNameTriplet[] oldFavorites = new DashboardNameTriplet[numFavorites];
	System.arraycopy(fDashboardTriplets, 0, oldFavorites, 0, numFavorites);

	readInFavoritesList();

	if (!Arrays.equals(fDashboardTriplets, oldFavorites))
	{
		fireFavoritesChanged();
		return true;
	}
	
	return false;
}

public DashboardNameTriplet[] getFavoritesForceRead()
{
	checkForNewFavorites();
	
	return getFavorites();
}

public DashboardNameTriplet[] getFavorites()
{
	if (fDashboardTriplets == null)
		readInFavoritesList();
	
	int numFavorites = fDashboardTriplets.length;
	// Only the array is copied, so callers can reorder or resize the result without touching the
	// held list; the triplet objects themselves are shared.
	DashboardNameTriplet[] returnCopy = new DashboardNameTriplet[numFavorites];
	System.arraycopy(fDashboardTriplets, 0, returnCopy, 0, numFavorites);
	
	return returnCopy;
}

/**
 * This method uses setIndexedProperties on ThornhillUserProperties which does a brute
 * force update of the favorites, ignoring anybody else who might be trying to make changes.
 */
public void setFavorites(DashboardNameTriplet[] newFavorites)
{
	int numFavorites = newFavorites.length;
	
	// The input is copied so that later edits to the caller's array do not alter the held list.
	// Write failures are only printed, so listeners are still notified.
	fDashboardTriplets = new DashboardNameTriplet[numFavorites];
	System.arraycopy(newFavorites, 0, fDashboardTriplets, 0, numFavorites);

	writeOutFavoritesList();
	fireFavoritesChanged();
}

/**
 * This method uses setIndexedPropertiesWithCheck on ThornhillUserProperties to ensure
 * that noone else has changed the favorites since we last read in the values.
 */
public void setFavorites(DashboardNameTriplet[] oldFavorites, DashboardNameTriplet[] newFavorites)
	throws IllegalPropertyChangeException, ServerNotAvailableException, IOException
{
	// The write runs first, so if the check or server throws, the local list and listeners are
	// left unchanged.
	writeOutFavoritesWithCheck(oldFavorites, newFavorites);
	
	int numFavorites = newFavorites.length;
	
	fDashboardTriplets = new DashboardNameTriplet[numFavorites];
	System.arraycopy(newFavorites, 0, fDashboardTriplets, 0, numFavorites);

	fireFavoritesChanged();
}

public void addFavorite(DashboardNameTriplet newFavorite)
	throws DuplicateIndexedPropertyException
{
	// This builds one entry spread over the three prefixes, in the same index order as
	// kFavoritesPrefixKeys.
	String[] favoriteValues = new String[kTripletCount];
	favoriteValues[kDashboardIndex] = newFavorite.getDashboardName();
	favoriteValues[kModuleIndex] = newFavorite.getModuleName();
	favoriteValues[kDomainIndex] = newFavorite.getDomainName();

	try
	{
		// duplicatesOK is set to false
		fUserProperties.addIndexedProperties(kFavoritesPrefixKeys, favoriteValues, false);
	}
	catch (ServerNotAvailableException e)
	{
		e.printStackTrace();
	}
	catch (IOException e)
	{
		e.printStackTrace();
	}	
	
	// The list is reread rather than appended to locally, so it matches what the server holds. A
	// DuplicateIndexedPropertyException propagates before this point, while server and I/O
	// failures are only printed and still reach the reread.
	checkForNewFavorites();
}

public void addThornhillUserFavoritesListener(ThornhillUserFavoritesListener l)
{
  fListenerList.add(ThornhillUserFavoritesListener.class, l);
}

public void removeThornhillUserFavoritesListener(ThornhillUserFavoritesListener l)
{
  fListenerList.remove(ThornhillUserFavoritesListener.class, l);
}

/**
 * This method uses getIndexedProperties on ThornhillUserProperties which does a brute force
 * read of the favorites, over-writing the locally held list.
 */ 
private void readInFavoritesList()
{
	try
	{
		fDashboardTriplets = new DashboardNameTriplet[0];
		// This returns one row per prefix, and each row holds that prefix's values by index.
		String[][] indexedProperties = fUserProperties.getIndexedProperties(kFavoritesPrefixKeys);
		
		Assertion.wilyAssert(indexedProperties.length == kFavoritesPrefixKeys.length);
		
		// The count comes from the dashboard row, and the assertion checks the other rows. For
		// example, rows of length 2 give two triplets built from column 0 and column 1.
		int numProperties = indexedProperties[0].length;
		
		Assertion.wilyAssert((indexedProperties[kModuleIndex].length == numProperties) &&
						   (indexedProperties[kDomainIndex].length == numProperties),
							Messages.getString("ThornhillUserFavoritesBroker.UserPropertiesError_Log"));
		
		fDashboardTriplets = new DashboardNameTriplet[numProperties];
		
		for (int i = 0; i < numProperties; i++)
		{
			String nextDashboardName = indexedProperties[kDashboardIndex][i];
			String nextModuleName = indexedProperties[kModuleIndex][i];
			String nextDomainName = indexedProperties[kDomainIndex][i];
			
			fDashboardTriplets[i] = new DashboardNameTriplet(nextDashboardName,
															 nextModuleName,
															 nextDomainName);
		}
	}
	catch (ServerNotAvailableException e)
	{
		e.printStackTrace();
	}
}

private void writeOutFavoritesList()
{
	try
	{
		String[][] indexedProperties = getIndexedTriplets(fDashboardTriplets);
		
		fUserProperties.setIndexedProperties(kFavoritesPrefixKeys, indexedProperties);
	}
	catch (IOException e)
	{
		e.printStackTrace();
	}
	catch (ServerNotAvailableException e)
	{
		e.printStackTrace();
	}
}

private void writeOutFavoritesWithCheck(DashboardNameTriplet[] oldFavorites, DashboardNameTriplet[] newFavorites)
	throws IllegalPropertyChangeException, ServerNotAvailableException, IOException
{
	String[][] oldIndexedProperties = getIndexedTriplets(oldFavorites);
	String[][] newIndexedProperties = getIndexedTriplets(newFavorites);
	
	fUserProperties.setIndexedPropertiesWithCheck(kFavoritesPrefixKeys, oldIndexedProperties, newIndexedProperties);
}

private String[][] getIndexedTriplets(DashboardNameTriplet[] triplets)
{
	int numFavorites = triplets.length;
	
	// This transposes triplets into rows. Two triplets give a 3x2 array whose column i holds
	// triplet i's dashboard, module and domain names.
	String[][] indexedProperties = new String[kTripletCount][numFavorites];
	
	for (int i = 0; i < numFavorites; i++)
	{
		DashboardNameTriplet dashboardTriplet = triplets[i];
		
		indexedProperties[kDashboardIndex][i] = dashboardTriplet.getDashboardName();
		indexedProperties[kModuleIndex][i] = dashboardTriplet.getModuleName();
		indexedProperties[kDomainIndex][i] = dashboardTriplet.getDomainName();
	}

	return indexedProperties;
}
 
private void fireFavoritesChanged()
{
  // getListeners returns a new typed array, so listeners added or removed during the callbacks do
  // not disturb this loop.
  EventListener[] listeners = fListenerList.getListeners(ThornhillUserFavoritesListener.class);
  for ( int i = 0; i < listeners.length; i++)
  {
    ((ThornhillUserFavoritesListener)listeners[i]).ThornhillUserFavoritesListener_favoritesChanged();
  }
}
 
/**
 * This fires without rereading, so fDashboardTriplets may keep the previous values until
 * checkForNewFavorites runs.
 */
private class FavoritesChangedListener extends SinglePropertyEventAdapter 
{
public FavoritesChangedListener()
{
	// Every indexed write in ThornhillUserProperties notices all three prefixes, so watching the
	// dashboard prefix alone is enough to see a favorites change.
	super(kFavoritesDashboardPrefixKey);
}

public void singlePreferenceValueChanged(PropertyEvent event)
{
	if (event.isIndexed())
	  fireFavoritesChanged();
}

public String getTrackableListenerName()
{
	return super.toString();
}

}

}
