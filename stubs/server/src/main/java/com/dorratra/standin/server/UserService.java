/*
 * The server's stand-in: the user service of the server (not in this repo), which gives a logged-in console its
 * user's name, permissions and preferences. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.permission.Permission;
import com.dorratra.introscope.spec.server.DomainSpecifier;
import com.dorratra.introscope.spec.server.DuplicateIndexedPropertyException;
import com.dorratra.introscope.spec.server.IllegalPropertyChangeException;
import com.dorratra.introscope.spec.server.PermissionPair;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.domain.Domain;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.beans.user.IUserService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in has no access policy: each user it knows may do everything on its own server (full permission on
 * the server's resources and on each domain), and sees every domain. Each user's preferences are kept in memory
 * while the stand-in runs.
 */
final class UserService implements IUserService {

	private final SessionManagerService fSessions;

	private final Map<String, Map<String, String>> fPreferences = new HashMap<String, Map<String, String>>();

	private final Map<String, Map<String, List<String>>> fIndexedPreferences = new HashMap<String, Map<String, List<String>>>();

	private final DomainService fDomains;

	UserService(SessionManagerService sessions, DomainService domains) {
		fDomains = domains;
		fSessions = sessions;
	}

	public String getName(SessionToken token) throws IllegalSessionException {
		return fSessions.getUser(token);
	}

	public String RUser_getName(SessionToken token) throws IllegalSessionException {
		return getName(token);
	}

	public PermissionPair[] getPermissions(SessionToken token) throws IllegalSessionException {
		fSessions.getUser(token);
		// on the server's resources and on each domain
		List<PermissionPair> permissions = new ArrayList<PermissionPair>();
		permissions.add(new PermissionPair(new Permission(Permission.kFullPermission), true));
		for (Domain domain : fDomains.getDomains()) {
			permissions.add(new PermissionPair(new Permission(Permission.kFullPermission), domain.getDomainID()));
		}
		return permissions.toArray(new PermissionPair[0]);
	}

	public PermissionPair[] RUser_getPermissions(SessionToken token) throws IllegalSessionException {
		return getPermissions(token);
	}

	public IDomainSpecifier getVisibleDomainSpecifier(SessionToken token) throws IllegalSessionException {
		fSessions.getUser(token);
		return DomainSpecifier.getMatchAnyDomainSpecifier();
	}

	public IDomainSpecifier getTransactionTracerVisibleDomainSpecifier(SessionToken token) throws IllegalSessionException {
		return getVisibleDomainSpecifier(token);
	}

	public String getPreferenceProperty(SessionToken token, String name) throws IllegalSessionException {
		synchronized (fPreferences) {
			return preferences(token).get(name);
		}
	}

	public String RUser_getPreferenceProperty(SessionToken token, String name) throws IllegalSessionException {
		return getPreferenceProperty(token, name);
	}

	public void setPreferenceProperty(SessionToken token, String name, String value) throws IllegalSessionException {
		synchronized (fPreferences) {
			preferences(token).put(name, value);
		}
	}

	public void RUser_setPreferenceProperty(SessionToken token, String name, String value) throws IllegalSessionException {
		setPreferenceProperty(token, name, value);
	}

	private Map<String, String> preferences(SessionToken token) throws IllegalSessionException {
		return fPreferences.computeIfAbsent(fSessions.getUser(token), user -> new HashMap<String, String>());
	}

	// indexed preferences: per user and key prefix, a list of values (a column of a table whose rows are the indexes)

	public String[][] getIndexedPreferenceProperty(SessionToken token, String[] tag) throws IllegalSessionException {
		synchronized (fPreferences) {
			Map<String, List<String>> indexed = indexed(token);
			String[][] values = new String[tag.length][];
			for (int i = 0; i < tag.length; i++) {
				List<String> column = indexed.get(tag[i]);
				values[i] = (column == null) ? new String[0] : column.toArray(new String[column.size()]);
			}
			return values;
		}
	}

	public String[][] RUser_getIndexedPreferenceProperty(SessionToken token, String[] tag) throws IllegalSessionException {
		return getIndexedPreferenceProperty(token, tag);
	}

	public void RUser_setIndexedPreferenceProperty(SessionToken token, String[] tag, String[][] val)
			throws IllegalSessionException {
		synchronized (fPreferences) {
			Map<String, List<String>> indexed = indexed(token);
			for (int i = 0; i < tag.length; i++) {
				indexed.put(tag[i], new ArrayList<String>(Arrays.asList(val[i])));
			}
		}
	}

	public void addIndexedProperties(SessionToken token, String[] groupTags, String[] groupVals, boolean overwrite)
			throws IllegalSessionException, DuplicateIndexedPropertyException {
		synchronized (fPreferences) {
			String[][] current = getIndexedPreferenceProperty(token, groupTags);
			int rows = (current.length == 0) ? 0 : current[0].length;
			for (int row = 0; row < rows; row++) {
				boolean same = true;
				for (int i = 0; i < groupTags.length && same; i++) {
					same = (row < current[i].length) && current[i][row].equals(groupVals[i]);
				}
				if (same && !overwrite) {
					throw new DuplicateIndexedPropertyException();
				}
			}
			Map<String, List<String>> indexed = indexed(token);
			for (int i = 0; i < groupTags.length; i++) {
				indexed.computeIfAbsent(groupTags[i], tag -> new ArrayList<String>()).add(groupVals[i]);
			}
		}
	}

	public void RUser_addIndexedProperties(SessionToken token, String[] groupTags, String[] groupVals, boolean overwrite)
			throws IllegalSessionException, DuplicateIndexedPropertyException {
		addIndexedProperties(token, groupTags, groupVals, overwrite);
	}

	public void setIndexedPreferencePropertyWithCheck(SessionToken token, String[] tags, String[][] values,
			String[][] expectedValues) throws IllegalSessionException, IllegalPropertyChangeException {
		synchronized (fPreferences) {
			if (!Arrays.deepEquals(getIndexedPreferenceProperty(token, tags), expectedValues)) {
				throw new IllegalPropertyChangeException();
			}
			RUser_setIndexedPreferenceProperty(token, tags, values);
		}
	}

	public void RUser_setIndexedPreferencePropertyWithCheck(SessionToken token, String[] tags, String[][] values,
			String[][] expectedValues) throws IllegalSessionException, IllegalPropertyChangeException {
		setIndexedPreferencePropertyWithCheck(token, tags, values, expectedValues);
	}

	private Map<String, List<String>> indexed(SessionToken token) throws IllegalSessionException {
		return fIndexedPreferences.computeIfAbsent(fSessions.getUser(token), user -> new HashMap<String, List<String>>());
	}
}
