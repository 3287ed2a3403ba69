/*
 * Gives managed items collation keys for their simple and full names, computed with the owning
 * manager's collator and cached in two static maps that every instance shares.
 */
package com.dorratra.introscope.console.thornhill.manager;

import java.text.CollationKey;
import java.util.HashMap;
import java.util.Map;

public abstract class AManagedThornhillItem extends AThornhillItem {
	// collation key caches shared by all managed items
	private static final Map sSimpleNameCollationKeys = new HashMap();
	private static final Map sFullNameCollationKeys = new HashMap();

	protected abstract AThornhillConsoleManager getOwningManager();

	@Override
	public CollationKey getSimpleNameCollationKey() {
		String simpleName = getSimpleName();
		CollationKey answer;
		// Lookup and insert share the map's monitor; nothing here removes entries, so the first
		// key made for a name serves every later item with that name.
		synchronized (sSimpleNameCollationKeys) {
			answer = (CollationKey) sSimpleNameCollationKeys.get(simpleName);
			if (answer == null) {
				answer = getOwningManager().getCollator().getCollationKey(simpleName);
				sSimpleNameCollationKeys.put(simpleName, answer);
			}
		}
		return answer;
	}
	@Override
	public CollationKey getFullNameCollationKey() {
		String fullName = getFullName();
		CollationKey answer;
		synchronized (sFullNameCollationKeys) {
			answer = (CollationKey) sFullNameCollationKeys.get(fullName);
			if (answer == null) {
				answer = getOwningManager().getCollator().getCollationKey(fullName);
				sFullNameCollationKeys.put(fullName, answer);
			}
		}
		return answer;
	}
}
