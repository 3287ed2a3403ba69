/*
 * Carries application names between processes through SharedCrossProcessData parameters, where
 * each value is either a single String or a list of names. Names from the calling process arrive
 * under kAppNameKey, and names of the local process are built up under kAppNameLocalKey. Every
 * setter also removes the outgoing kAppNameKey value, so the callback registered in the
 * constructor can rebuild it with mergeApplicationNameList from the incoming and local names. One
 * shared instance is created when the class loads, which registers that callback once.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppDef;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppMapApplicationCrossProcessHelper extends AppMapCrossProcessHelper {

	/**
	 * Key for names coming from the caller, and for the merged names sent onward.
	 */
	protected static final String kAppNameKey = "AppMapAppNames";
	/**
	 * Key for this process's own names before they are merged into the outgoing key.
	 */
	protected static final String kAppNameLocalKey = "AppMapLocalAppNames";

	private static final AppMapApplicationCrossProcessHelper kInstance = new AppMapApplicationCrossProcessHelper();

	/**
	 * Private, so the callback is registered only by the single static instance.
	 */
	private AppMapApplicationCrossProcessHelper() {
		SharedCrossProcessData.ICrossProcessDataCallBack cbo = new SharedCrossProcessData.ICrossProcessDataCallBack() {

			
			public void prepareOptionalParameters(SharedCrossProcessData data) {
				// merge incoming and local application names into the outgoing list
				mergeApplicationNameList(data);
			}
		};
		SharedCrossProcessData.addCrossProcessDataCallback(cbo);
	}

	public static AppMapApplicationCrossProcessHelper getInstance() {
		return AppMapApplicationCrossProcessHelper.kInstance;
	}

	/**
	 * A single String name is checked before a list; the result is null when the cache is null or
	 * neither form is present.
	 */
	public List getCallingProcessOwners(SharedCrossProcessData cache) {
		if (cache != null) {
			String appName = cache.getStringParamIn(AppMapApplicationCrossProcessHelper.kAppNameKey);
			if (appName != null) {
				List apps = new ArrayList(1);
				AppDef app = AppDef.getInstance(appName);
				apps.add(app);
				return apps;
			}
			else {
				List appNames = (List) cache.getListParamIn(AppMapApplicationCrossProcessHelper.kAppNameKey);
				if (appNames != null) {
					Iterator i = appNames.iterator();
					List apps = new ArrayList(appNames.size());
					while (i.hasNext()) {
						apps.add(AppDef.getInstance((String) i.next()));
					}
					return apps;
				}
			}
		}
		return null;
	}

	/**
	 * The owner name is published only when it is non-null and not the null instance; otherwise
	 * any earlier local name is cleared.
	 */
	public void setCalledProcessOwner(SharedCrossProcessData cache,
			IAppMapOwner owner) {
		if (cache != null) {
			if ((owner != null) && (owner.getName() != null) && ( !owner.isNullInstance())) {
				cache.addParamOut(AppMapApplicationCrossProcessHelper.kAppNameLocalKey, owner.getName());				
			}
			else {
				cache.removeParamOut(AppMapApplicationCrossProcessHelper.kAppNameLocalKey);				
			}
			cache.removeParamOut(AppMapApplicationCrossProcessHelper.kAppNameKey);
		}
	}

	/**
	 * Two or more owners become a list of names, with elements that are not owners kept as they
	 * are. One owner becomes a String, and a null or empty list removes the local name.
	 */
	public void setCalledProcessOwners(SharedCrossProcessData cache,
			List owners) {
		if (cache != null) {
			if ((owners != null) && (! owners.isEmpty())) {
				if (owners.size() != 1) {
					ArrayList l = new ArrayList(owners.size());
					Iterator i = owners.iterator();
					while (i.hasNext()) {
						Object o = i.next();
						if (o instanceof IAppMapOwner)
							o = ((IAppMapOwner) o).getName();
						l.add(o);
					}
					cache.addParamOut(AppMapApplicationCrossProcessHelper.kAppNameLocalKey, l);				
				}
				else {
					Object o = owners.get(0);
					if (o instanceof IAppMapOwner)
						o = ((IAppMapOwner) o).getName();
					if (o != null)
						cache.addParamOut(AppMapApplicationCrossProcessHelper.kAppNameLocalKey, o.toString());				
					else
						cache.removeParamOut(AppMapApplicationCrossProcessHelper.kAppNameLocalKey);
				}
			}
			else {
				cache.removeParamOut(AppMapApplicationCrossProcessHelper.kAppNameLocalKey);				
			}
			cache.removeParamOut(AppMapApplicationCrossProcessHelper.kAppNameKey);
		}
	}

	/**
	 * Adds a name to the local value. An ArrayList grows in place, and a String "A" with "B" added
	 * becomes ["A","B"]. A missing value, or one of any other type, becomes the added name alone.
	 */
	public void setCalledProcessOwnersStringOnly(SharedCrossProcessData cache,
			String addedOwner) {
		if (cache != null) {
			Object o= cache.getObjectParamOut(AppMapApplicationCrossProcessHelper.kAppNameLocalKey);
			String currentOwner = (o == null) ? null : ((o instanceof String) ? ((String) o).toString() : null);
			ArrayList currentOwners = (o == null) ? null : ((o instanceof ArrayList) ? ((ArrayList) o) : null);
			
			if (currentOwners != null) {
				currentOwners.add(addedOwner);
				cache.addParamOut(AppMapApplicationCrossProcessHelper.kAppNameLocalKey, currentOwners);				
			}
			else if (currentOwner != null) {
				currentOwners = new ArrayList();
				currentOwners.add(currentOwner);
				currentOwners.add(addedOwner);
				cache.addParamOut(AppMapApplicationCrossProcessHelper.kAppNameLocalKey, currentOwners);				
			}
			else {
				cache.addParamOut(AppMapApplicationCrossProcessHelper.kAppNameLocalKey,  addedOwner);
			}
			cache.removeParamOut(AppMapApplicationCrossProcessHelper.kAppNameKey);
		}
	}
	

	/**
	 * Asks the callback for a name only when no local value exists yet, so the name is worked out
	 * only when needed; the callback must not be null in that case.
	 */
	public void setCalledProcessOwnersStringOnlyIfEmpty(
			SharedCrossProcessData cache, ICallbackOnLazyPushOwnerName callback) {
		if (cache != null) {
			Object o= cache.getObjectParamOut(AppMapApplicationCrossProcessHelper.kAppNameLocalKey);
			if (o != null)
				return;
			else 
				setCalledProcessOwnersStringOnly(cache, callback.getOwnerName());
		}
	}

	/**
	 * Removes one name from a local list: one name left becomes a String, and none removes the
	 * key. A String value is removed only when it equals the given name.
	 */
	public void removeCalledProcessOwnersStringOnly(
			SharedCrossProcessData cache, String removedOwner) {
		if (cache != null) {
			Object o= cache.getObjectParamOut(AppMapApplicationCrossProcessHelper.kAppNameLocalKey);
			String currentOwner = (o == null) ? null : ((o instanceof String) ? ((String) o).toString() : null);
			ArrayList currentOwners = (o == null) ? null : ((o instanceof ArrayList) ? ((ArrayList) o) : null);
			
			if (currentOwners != null) {
				currentOwners.remove(removedOwner);
				if (currentOwners.size() == 0) {
					cache.removeParamOut(AppMapApplicationCrossProcessHelper.kAppNameLocalKey);				
				}
				else if (currentOwners.size() == 1) {
					cache.addParamOut(AppMapApplicationCrossProcessHelper.kAppNameLocalKey, (String) currentOwners.get(0));				
				}
				else {
					cache.addParamOut(AppMapApplicationCrossProcessHelper.kAppNameLocalKey, currentOwners);				
				}
			}
			else if ((currentOwner != null) && (currentOwner.equals(removedOwner))){
				cache.removeParamOut(AppMapApplicationCrossProcessHelper.kAppNameLocalKey);
			}
			cache.removeParamOut(AppMapApplicationCrossProcessHelper.kAppNameKey);
		}
	}

	/**
	 * Returns early when an outgoing value already exists. Otherwise it counts the incoming and
	 * local names. Incoming "A" with local ["B","C"] gives a count of 3 and sends out
	 * ["A","B","C"], incoming first. A count of 1 sends a single String, and 0 adds nothing.
	 */
	private void mergeApplicationNameList(SharedCrossProcessData data) {
		String appIn = data.getStringParamIn(AppMapApplicationCrossProcessHelper.kAppNameKey);
		List appsIn = data.getListParamIn(AppMapApplicationCrossProcessHelper.kAppNameKey);
		String appLocal = data.getStringParamOut(AppMapApplicationCrossProcessHelper.kAppNameLocalKey);
		List appsLocal = data.getListParamOut(AppMapApplicationCrossProcessHelper.kAppNameLocalKey);
		String appOut = data.getStringParamOut(AppMapApplicationCrossProcessHelper.kAppNameKey);
		List appsOut = data.getListParamOut(AppMapApplicationCrossProcessHelper.kAppNameKey);
		
		//only handle case if _OUT_ is now empty
		if ((appOut != null) || (appsOut != null))
			return;
		
		int len = 0;
		if (appIn != null) {
			len++;
			appOut = appIn;
		}
		else if (appsIn != null) {
			len += appsIn.size();
		}
		
		if (appLocal != null) {
			len++;
			appOut = appLocal;
		}
		else if (appsLocal != null) {
			len += appsLocal.size();
		}
		
		//nothing to add if both _IN_ and _LOCAL_ were empty
		if (len == 1) {
			if (appOut != null)
				data.addParamOut(AppMapApplicationCrossProcessHelper.kAppNameKey,  appOut);
			else if ((appsIn != null) && ( appsIn.size() == 1))
				data.addParamOut(AppMapApplicationCrossProcessHelper.kAppNameKey,  (String) appsIn.get(0));
			else if ((appsLocal != null) && (appsLocal.size() == 1))
				data.addParamOut(AppMapApplicationCrossProcessHelper.kAppNameKey,  (String) appsLocal.get(0) );
		}
		else if (len != 0) {
			appsOut = new ArrayList(len);
			if (appIn != null)
				appsOut.add(appIn);
			else if (appsIn != null)
				appsOut.addAll(appsIn);
			if (appLocal != null)
				appsOut.add(appLocal);
			else if (appsLocal != null)
				appsOut.addAll(appsLocal);
			data.addParamOut(AppMapApplicationCrossProcessHelper.kAppNameKey, (ArrayList) appsOut);
		}
		// The local key is always cleared, so the local names are sent only inside the merged
		// value.
		data.removeParamOut(AppMapApplicationCrossProcessHelper.kAppNameLocalKey);
	}
	
}
