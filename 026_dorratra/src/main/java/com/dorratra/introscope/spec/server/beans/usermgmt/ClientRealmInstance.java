/*
 * A RealmInstance that also carries a map of property values. The map is held in a private HashMap
 * that getPropValues and setPropValues copy, so callers never hold the internal instance.
 */
package com.dorratra.introscope.spec.server.beans.usermgmt;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

public class ClientRealmInstance extends RealmInstance {
	private HashMap<String, Object> fPropValues;

	public ClientRealmInstance(RealmDescriptor descriptor, String id) {
		super(descriptor, id);
		fPropValues = new HashMap<String, Object>(0);
	}

	public ClientRealmInstance(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super(in);
		// Reads the map that writeExternal writes after the superclass fields, so the read order
		// and the write order must stay aligned.
		this.setPropValues((Map) in.readObject());
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(this.fPropValues);
	}

	public final Map<String, Object> getPropValues() {
		return new HashMap<String, Object>(fPropValues);
	}

	public final void setPropValues(Map<String, Object> propValues) {
		fPropValues = new HashMap<String, Object>(propValues);
	}
}
