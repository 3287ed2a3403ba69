package com.dorratra.introscope.console.thornhill.manager.nexus;

import com.dorratra.introscope.console.thornhill.manager.dashboard.DashboardNameTriplet;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.spec.server.DuplicateIndexedPropertyException;
import com.dorratra.introscope.spec.server.IllegalPropertyChangeException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.UncheckedException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.beans.user.IUserService;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.Cache;
import com.dorratra.util.event.EventPump;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IPropertiesHandler;
import com.dorratra.util.properties.IPropertyEventListener;
import com.dorratra.util.properties.PropertyChangeNotifier;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Wrapper for the remote user preference properties hiding the property names.
 * Values read from the server are kept in a local cache.
 *
 */

public class ThornhillUserProperties implements KThornhillConsoleStringsKeys {
/**
 * Every remote call passes fSessionToken. Session, connection and unchecked failures all surface
 * as ServerNotAvailableException.
 */
private IUserService fRemoteUser;
private SessionToken fSessionToken;
private PropertyChangeNotifier fNotifier;
/**
 * Holds trimmed single-property values only. Indexed properties are never cached, and indexed
 * writes do not clear it.
 */
private final Cache fPropertyCache;
private final static int kPropertyCacheSize = 30;

public static final String kHomeDashboardName = "HomeDashboardPropertyKey";
public static final String kHomeModuleName = "HomeModulePropertyKey";
public static final String kHomeDashboardDomainName = "HomeDashboardDomainPropertyKey";
public static final String kWindowStates = "WindowStatesPropertyKey";
public static final String kFullNameSpecifiedName = "FullNameSpecifiedPropertyKey";
public static final String kSelectHomeDashboardOnOpenName = "SelectHomeDashboardOnOpenPropertyKey";
public static final String kBringToFrontOnNewMessageName = "BringToFrontOnNewMessageKey";
public static final String kTTThresholdDontAsk = "TTThresholdDontAskKey";
public static final String kInvestigatorAppMapAutoRefresh = "InvestigatorAppMapAutoRefreshKey";
public static final String kTTParameterType = "TTParameterTypeKey";
public static final String kTTParameterOperator= "TTParameterOperatorKey";

ThornhillUserProperties(IUserService remoteUser, SessionToken sessionToken, IModuleFeedbackChannel feedback, EventPump eventPump) {
	fRemoteUser = remoteUser;
	fSessionToken = sessionToken;

	fPropertyCache = new Cache(kPropertyCacheSize);
	fNotifier = new PropertyChangeNotifier(feedback, eventPump, new UserPropertiesHandler());
}

public String getTrimmedProperty(String key) throws ServerNotAvailableException
{
	// A null here means "not cached". Keys absent on the server are never cached, so each read of
	// an unset key goes to the server again.
	String result = (String) fPropertyCache.get(key);
	if (result == null) {
		try {
			result = fRemoteUser.getPreferenceProperty(fSessionToken, key);
			if (result != null) {
				result = result.trim();
				fPropertyCache.put(key, result);
			}
		} catch (IllegalSessionException e) {
			// Only the session failure keeps its cause; the other two are rethrown without it.
			throw new ServerNotAvailableException( e );
		} catch (ConnectionException e) {
			throw new ServerNotAvailableException();
		} catch (UncheckedException e) {
		    throw new ServerNotAvailableException();
		}
	}
    return result;
}

/**
 * getIndexedProperties
 *
 * @param keyPrefixes - an array of keyPrefixes to read from.
 * @return String[][] - all the indexed values and keys of keyPrefixes.
 *
 */

public String[][] getIndexedProperties(String[] keyPrefixes) throws ServerNotAvailableException
{
	try
	{
		// Indexed values bypass the cache and are not trimmed.
		return fRemoteUser.getIndexedPreferenceProperty(fSessionToken, keyPrefixes);
	}
	catch (IllegalSessionException e)
	{
		throw new ServerNotAvailableException( e );
	}
	catch (UncheckedException e)
	{
		throw new ServerNotAvailableException();
	}
	catch (ConnectionException e)
	{
		throw new ServerNotAvailableException();
	}
}


public String getTrimmedProperty(String key, String fallback) throws ServerNotAvailableException
{
   // The fallback applies only when the server has no value. A blank value is returned as "".
   String val = getTrimmedProperty(key);
   if (val == null) {
	   val = fallback;
   }
   return val;
}

public synchronized void setProperty(String key, String value) throws ServerNotAvailableException, IOException
{
	// Clears the whole cache, not just this key, before writing. If the write fails, later reads
	// still go back to the server.
	fPropertyCache.clear();
	try {
		fRemoteUser.setPreferenceProperty(fSessionToken, key, value);
		// Listeners get null as the old value.
		fNotifier.noticePropertyChange(key, null, value);
	} catch (IllegalSessionException e) {
		throw new ServerNotAvailableException( e );
	} catch (UncheckedException e) 
	{
		throw new ServerNotAvailableException();
	} catch (ConnectionException e)
	{
		throw new ServerNotAvailableException();
	}
}

public synchronized void setIndexedProperties(String[] keyPrefixes, String[][] values)
	throws ServerNotAvailableException, IOException
{
	try
	{
		// Replaces all values under the prefixes, then sends one indexed notification per prefix.
		fRemoteUser.RUser_setIndexedPreferenceProperty(fSessionToken, keyPrefixes, values);
		
		for (int i = 0; i < keyPrefixes.length; i++)
			fNotifier.noticeIndexedPropertyChange(keyPrefixes[i], null, null);
	}
	catch (IllegalSessionException e)
	{
		throw new ServerNotAvailableException(e);
	}
	catch (UncheckedException e)
	{
		throw new ServerNotAvailableException();
	}
	catch (ConnectionException e)
	{
		throw new ServerNotAvailableException();
	}
}

public synchronized void addIndexedProperties(String[] keyPrefixes, String[] values, boolean duplicatesOK)
	throws ServerNotAvailableException, IOException, DuplicateIndexedPropertyException
{
	try
	{
		// A DuplicateIndexedPropertyException from the server propagates unchanged, and no
		// notification is sent.
		fRemoteUser.addIndexedProperties(fSessionToken, keyPrefixes, values, duplicatesOK);
		
		for (int i = 0; i < keyPrefixes.length; i++)
			fNotifier.noticeIndexedPropertyChange(keyPrefixes[i], null, null);

	}
	catch (IllegalSessionException e)
	{
		throw new ServerNotAvailableException(e);
	}
	catch (UncheckedException e)
	{
		throw new ServerNotAvailableException();
	}
	catch (ConnectionException e)
	{
		throw new ServerNotAvailableException();
	}
}

public synchronized void setIndexedPropertiesWithCheck(String[] keyPrefixes, String[][] oldValues, String[][] newValues)
	throws ServerNotAvailableException, IllegalPropertyChangeException, IOException
{
	try
	{
		// An IllegalPropertyChangeException from the server propagates before any notification is
		// sent.
		fRemoteUser.setIndexedPreferencePropertyWithCheck(fSessionToken, keyPrefixes, oldValues, newValues);
	
		for (int i = 0; i < keyPrefixes.length; i++)
			fNotifier.noticeIndexedPropertyChange(keyPrefixes[i], null, null);
	
	}
	catch (IllegalSessionException e)
	{
		throw new ServerNotAvailableException( e );
	}
	catch (UncheckedException e)
	{
		throw new ServerNotAvailableException();
	}
	catch (ConnectionException e)
	{
		throw new ServerNotAvailableException();
	}
}

public synchronized void addBroadcastListenerWithRewind(IPropertyEventListener listener)
{
	fNotifier.addBroadcastListenerWithRewind(listener);
}

public synchronized void removeBroadcastListener(IPropertyEventListener listener)
{
	fNotifier.removeBroadcastListener(listener);
}

private class UserPropertiesHandler implements IPropertiesHandler
{

public boolean IPropertiesHandler_supportsRewind() {
	return false;
}

public Enumeration IPropertiesHandler_getKeys() {
	return null;
}

public String IPropertiesHandler_getValue(String key) {
	String result = null;
	try {
		// A server outage reaches the notifier as a null value, the same as an unset property.
		result = getTrimmedProperty(key);
	} catch (ServerNotAvailableException e) {
	}
	return result;
}

}

////////////////////////////////////////
// hard wired keys
// HomeDashboardPropertyKey
// HomeModulePropertyKey
// HomeDashboardDomainPropertyKey
////////////////////////////////////////

/**
 * gets the user's "Home Dashboard"
 * this is used by Nexus to know what dashboard to display in a new window.  No home dashboard is represented by an
 * entry without anything in its elements.
 *
 * @return the home dashboard name triplet
 * @throws ServerNotAvailableException
 * @throws NoHomeDashboardException if no home dashboard is set
 */

public DashboardNameTriplet getHomeDashboardNameTriplet() throws ServerNotAvailableException, NoHomeDashboardException
{
	// A missing property falls back to "". An empty name in any part means no home dashboard.
	String dashboardName = StringUtils.removeBookends(getTrimmedProperty(kHomeDashboardName, ""));
	String moduleName = StringUtils.removeBookends(getTrimmedProperty(kHomeModuleName, ""));
	String domainName = StringUtils.removeBookends(getTrimmedProperty(kHomeDashboardDomainName, ""));
	if ((dashboardName == null) || (moduleName == null) || (domainName == null) ||
	    dashboardName.equals("") || moduleName.equals("") || domainName.equals(""))
	{
			throw new NoHomeDashboardException();
	}
		
    return new DashboardNameTriplet(dashboardName, moduleName, domainName);
}

/**
 * sets the user's "Home Dashboard"
 * See comment for getHomeDashboardNameTriplet()
 *
 * @param triplet - The home dashboard name triplet to set
 * @throws ServerNotAvailableException
 * @throws IOException
 */
public void setHomeDashboardNameTriplet(DashboardNameTriplet triplet) throws ServerNotAvailableException, IOException
{
	// These are three separate writes, each clearing the cache and notifying. A failure part-way
	// leaves the home dashboard partly updated.
	setProperty(kHomeDashboardName, StringUtils.addBookends(triplet.getDashboardName()));
	setProperty(kHomeModuleName, StringUtils.addBookends(triplet.getModuleName()));
	setProperty(kHomeDashboardDomainName, StringUtils.addBookends(triplet.getDomainName()));
}

/**
 * gets the user's "Window States"
 * this is used by Nexus to store infomration about the geometery and state of windows via a string
 * representing a list of ThornhillWindowStateRecords
 *
 * @return the winodws State Strings or null if there aren't any
 * @throws ServerNotAvailableException
 */

public String getWindowStateRecordsString() throws ServerNotAvailableException
{
	return getTrimmedProperty(kWindowStates);
}

/**
 * sets the user's "Window State"
 * See comment for getWindowStatesRecordString()
 * 
 * @param windowStateString - The window State String to set
 * @throws ServerNotAvailableException
 * @throws IOException
 */
public void setWindowStateRecordsString(String windowStateString) throws ServerNotAvailableException, IOException
{
	setProperty(kWindowStates, windowStateString);
}

/**
 * BringToFrontOnNewMessage Property
 *     getBringToFrontOnNewMessage
 * This method returns <true> if there we need to bring the message console to front on new messages, <false> otherwise.
 * @return <true> if the bringToFrontONew message 
 * @throws ServerNotAvailableException
 */
public boolean getBringToFrontOnNewMessage()  throws ServerNotAvailableException
{
	String boolString = getTrimmedProperty(kBringToFrontOnNewMessageName);
	// new Boolean(String) is true only for "true" in any case. Any other stored text reads as
	// false, even though the default here is true.
	boolean result = true; // default is to bring to front
	if (boolString != null) {
		Boolean b = new Boolean(boolString);
		result = b.booleanValue();
	}
	return result;
}
/**
 * BringToFrontOnNewMessage Property
 *     setBringToFrontOnNewMessage
 * This method sets the <bringToFrontOnNewMessage> property.
 * 
 * @param flip - boolean
 * @throws ServerNotAvailableException
 * @throws IOException
 */
public void setBringToFrontOnNewMessage( boolean flip) throws ServerNotAvailableException, IOException
{
	Boolean bFlip = new Boolean (flip);
	String boolString = bFlip.toString();
	setProperty(kBringToFrontOnNewMessageName, boolString);
}

public String getTTParameterType() throws ServerNotAvailableException
{
	return getTrimmedProperty(kTTParameterType);
}

public void setTTParameterType(String type) throws ServerNotAvailableException, IOException
{
	setProperty(kTTParameterType, type);
}

public void setTTParameterOperator(int op) throws ServerNotAvailableException, IOException
{
	setProperty(kTTParameterOperator, Integer.toString(op));
}

public int getTTParameterOperator() throws ServerNotAvailableException
{
	String opString = getTrimmedProperty(kTTParameterOperator);
	if ( opString == null)
	{
		return 0;
	}
	// A stored value that is not an integer throws NumberFormatException to the caller. An unset
	// value gives 0.
	return Integer.parseInt(opString);
}

public boolean getInvestigatorAutoRefreshAppMap()  throws ServerNotAvailableException
{
	String boolString = getTrimmedProperty(kInvestigatorAppMapAutoRefresh);
	boolean result = false; // default is to not auto refresh
	if (boolString != null) {
		Boolean b = new Boolean(boolString);
		result = b.booleanValue();
	}
	return result;
}

public void setInvestigatorAutoRefreshAppMap( boolean autoRefreshAppMap) throws ServerNotAvailableException, IOException
{
	Boolean bAutoRefreshAppMap = new Boolean (autoRefreshAppMap);
	String boolString = bAutoRefreshAppMap.toString();
	setProperty(kInvestigatorAppMapAutoRefresh, boolString);
}

public boolean getTTThresholdDontAsk()  throws ServerNotAvailableException
{
	String boolString = getTrimmedProperty(kTTThresholdDontAsk);
	boolean result = false; // default is to ask
	if (boolString != null) {
		Boolean b = new Boolean(boolString);
		result = b.booleanValue();
	}
	return result;
}

public void setTTThresholdDontAsk(boolean dontAsk) throws ServerNotAvailableException, IOException
{
	Boolean bDontAsk = new Boolean (dontAsk);
	String boolString = bDontAsk.toString();
	setProperty(kTTThresholdDontAsk, boolString);
}
/**
 * SelectHomeDashboardOnOpen Property
 *     hasSelectHomeDashboardOnOpen
 * This method returns <false> if a new DashboardWindow should be opened directly to the last 
 * shown Dashboard, <true> if it should display the Dashboard Selection dialog.
 * @return <true> if the Dashboard Selection dialog should be displayed.
 * @throws ServerNotAvailableException
 */
public boolean hasSelectHomeDashboardOnOpen()  throws ServerNotAvailableException
{
	String boolString = getTrimmedProperty(kSelectHomeDashboardOnOpenName);
	boolean result = true; // default should be to display the chooser
	if (boolString != null) {
		Boolean b = new Boolean(boolString);
		result = b.booleanValue();
	}
	return result;
}
/**
 * SelectHomeDashboardOnOpen Property
 *     setSelectHomeDashboardOnOpen
 * This method sets the <selectHomeDashboardOnOpen> property.
 * 
 * @param flip - boolean
 * @throws ServerNotAvailableException
 * @throws IOException
 */
public void setSelectHomeDashboardOnOpen( boolean flip) throws ServerNotAvailableException, IOException
{
	Boolean bFlip = new Boolean (flip);
	String boolString = bFlip.toString();
	setProperty(kSelectHomeDashboardOnOpenName, boolString);
}

/**
 * FullNameSpecified Property
 *     hasFullNameSpecified
 * This method returns <true> if the user's full name has been specified, <false> otherwise.
 * If the property is not set, <false> is cached for it.
 * @return <true> if the full name has been specified.
 * @throws ServerNotAvailableException
 */
public boolean hasFullNameSpecified()  throws ServerNotAvailableException
{
	String boolString = getTrimmedProperty(kFullNameSpecifiedName);
	boolean result = false; // default is that no full name has been specified
	if (boolString != null) {
		Boolean b = new Boolean(boolString);
		result = b.booleanValue();
	}
	else
	{
		// Caches "false" for an unset key so repeated calls skip the server until the next
		// setProperty clears the cache.
		fPropertyCache.put(kFullNameSpecifiedName, Boolean.toString(false));
	}
	return result;
}
/**
 * FullNameSpecified Property
 *     setFullNameSpecified
 * This method sets the <fullNameSpecified> property.
 * 
 * @param flip - boolean
 * @throws ServerNotAvailableException
 * @throws IOException
 */
public void setFullNameSpecified( boolean flip) throws ServerNotAvailableException, IOException
{
	Boolean bFlip = new Boolean (flip);
	String boolString = bFlip.toString();
	setProperty(kFullNameSpecifiedName, boolString);
}
}
