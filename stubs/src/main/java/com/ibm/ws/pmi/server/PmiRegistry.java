/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI) registry
 * (com.ibm.ws.pmi.server.PmiRegistry): the server's modules, each with its configuration and its
 * current values, looked up by path. The server side registers its modules with register.
 */
package com.ibm.ws.pmi.server;

import com.ibm.websphere.pmi.PmiModuleConfig;
import com.ibm.ws.pmi.wire.WpdCollection;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PmiRegistry {

	/** module name -> { PmiModuleConfig, WpdCollection } */
	private static final Map sModules = new LinkedHashMap();

	private PmiRegistry() {
	}

	/** Registers (or replaces) a module under the name of its collection. */
	public static synchronized void register(PmiModuleConfig config, WpdCollection data) {
		sModules.put(data.getName(), new Object[] { config, data });
	}

	/** The configuration of the named module, null where none is registered. */
	public static synchronized PmiModuleConfig getConfig(String moduleName) {
		Object[] module = (Object[]) sModules.get(moduleName);
		return module == null ? null : (PmiModuleConfig) module[0];
	}

	/** The descriptors of all registered modules. */
	public static synchronized DataDescriptor[] listMembers() {
		DataDescriptor[] result = new DataDescriptor[sModules.size()];
		int i = 0;
		for (Iterator it = sModules.keySet().iterator(); it.hasNext();) {
			result[i++] = new DataDescriptor(new String[] { (String) it.next() });
		}
		return result;
	}

	/**
	 * The collection at the path (module, then sub-collection names), null where none is there; not
	 * recursive: the collection's own values only, without its sub-collections.
	 */
	public static synchronized WpdCollection get(DataDescriptor descriptor, boolean recursive) {
		String[] path = descriptor.getPath();
		if (path.length == 0) {
			return null;
		}
		Object[] module = (Object[]) sModules.get(path[0]);
		WpdCollection result = module == null ? null : (WpdCollection) module[1];
		for (int i = 1; i < path.length && result != null; i++) {
			WpdCollection parent = result;
			result = null;
			for (Iterator it = parent.subCollections().iterator(); it.hasNext();) {
				WpdCollection sub = (WpdCollection) it.next();
				if (path[i].equals(sub.getName())) {
					result = sub;
					break;
				}
			}
		}
		if (result != null && !recursive) {
			WpdCollection flat = new WpdCollection(result.getName());
			flat.dataMembers().addAll(result.dataMembers());
			result = flat;
		}
		return result;
	}
}
