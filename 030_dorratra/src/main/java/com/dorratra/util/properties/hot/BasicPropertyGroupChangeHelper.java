/*
 * Keeps the last seen IndexedProperties and, when onChange receives a new set, checks each
 * registered listener's key group against old and new values. Only listeners whose group differs
 * are called, and the new set then becomes the baseline for the next comparison.
 */
package com.dorratra.util.properties.hot;

import com.dorratra.util.properties.IndexedProperties;

import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class BasicPropertyGroupChangeHelper implements PropertyGroupChangeHelper {
	
	private IndexedProperties props;
	
	private final CopyOnWriteArrayList<PropertyGroupListner> listeners = new CopyOnWriteArrayList<PropertyGroupListner>();
	
	public BasicPropertyGroupChangeHelper(IndexedProperties props) {
		this.props = props;
	}

	@Override
	public boolean registerListener(PropertyGroupListner listener) {
		return listeners.add(listener);
	}

	@Override
	public boolean removeListener(PropertyGroupListner listener) {
		return listeners.remove(listener);
	}
	
	private boolean hasChanged(PropertyGroupListner listener, IndexedProperties oldProps, IndexedProperties newProps) {
		HashSet<String> allKeys = new HashSet<String>(oldProps.getAllKeys());
		allKeys.addAll(newProps.getAllKeys());
		String keyGroupPrefix = listener.getKeyGroupPrefix();
		for (String key : allKeys) {
			// A key belongs to the group when the prefix appears anywhere in it, not only at its
			// start.
			if (key.indexOf(keyGroupPrefix) < 0) {
				continue;
			}
			String oldValue = oldProps.getTrimmedProperty(key);
			String newValue = newProps.getTrimmedProperty(key);
			// A key counts as changed when it was added, removed or its trimmed value differs;
			// keys with no value on either side are skipped.
			if (oldValue != null) {
				if (newValue != null && oldValue.equals(newValue)) {
					continue;
				}
				return true;
			}
			if (newValue != null) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onChange(IndexedProperties newProps) {
		for (PropertyGroupListner listener : listeners) {
			boolean hasChanged = hasChanged(listener, this.props, newProps);
			if (hasChanged) {
				listener.onChange(newProps);
			}
		}
		this.props = newProps;
	}
}
