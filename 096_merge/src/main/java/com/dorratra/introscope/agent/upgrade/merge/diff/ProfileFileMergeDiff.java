/*
 * Collects groups of old and new property entries for one profile file during a merge. A caller
 * first gets a random id from generatePropertyId, then records entries under that id with
 * setOldProperty and setNewProperty. getProfileMergeDiff then flattens every group into a
 * MergedFileDiff. Recording under an id that generatePropertyId did not create fails, because the
 * map lookup yields null.
 */
package com.dorratra.introscope.agent.upgrade.merge.diff;

import com.dorratra.introscope.agent.upgrade.merge.diff.model.Config;
import com.dorratra.introscope.agent.upgrade.merge.diff.model.MergedFileDiff;
import com.dorratra.introscope.agent.upgrade.merge.diff.model.PropertiesMerged;
import com.dorratra.introscope.agent.upgrade.merge.profile.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

public class ProfileFileMergeDiff extends AFileMergeDiff {
	private MergedFileDiff fileDiff = new MergedFileDiff();
	protected HashMap<UUID, PropertiesMerged> mergedPropertyMap = new HashMap<>();

	public ProfileFileMergeDiff() {
		// This runs before any key can be set, so it stores null; getProfileMergeDiff reads the
		// key again.
		this.fileDiff.fileKey = this.getFileKey();
	}

	public MergedFileDiff getProfileMergeDiff() {
		this.fileDiff.fileKey = this.getFileKey();
		// The list is rebuilt on every call and follows HashMap iteration order, not the order in
		// which ids were generated.
		this.fileDiff.propertiesMerged = new LinkedList<PropertiesMerged>();
		for(final UUID id : this.mergedPropertyMap.keySet()){
			this.fileDiff.propertiesMerged.add(this.mergedPropertyMap.get(id));
		}
		return this.fileDiff;
	}

	public UUID generatePropertyId() {
		final UUID id = UUID.randomUUID();
		final PropertiesMerged propertyDetails = new PropertiesMerged();
		propertyDetails.from = new ArrayList<Config>();
		propertyDetails.to = new ArrayList<Config>();
		this.mergedPropertyMap.put(id, propertyDetails);
		return id;
	}

	public void setOldProperty(UUID id, String key, Value value) {
		final Config from = new Config();
		from.propertyName = key;
		// A commented value gets a leading # in propertyValue, so value x becomes #x, while
		// isCommented keeps the flag separately.
		from.propertyValue = value.isCommented() == true ? "#" + value.getValue() : value.getValue();
		from.lineNumber = value.getLineNumber();
		from.isCommented = value.isCommented();

		final PropertiesMerged propertyDetails = this.mergedPropertyMap.get(id);
		propertyDetails.from.add(from);
		this.mergedPropertyMap.put(id, propertyDetails);
	}

	public void setNewProperty(UUID id, String key, Value value) {
		final Config to = new Config();
		to.propertyName = key;
		// Same rule as for old entries: a commented new value is stored with a # prefix.
		to.propertyValue = value.isCommented() == true ? "#" + value.getValue() : value.getValue();
		to.lineNumber = value.getLineNumber();
		to.isCommented = value.isCommented();

		final PropertiesMerged propertyDetails = this.mergedPropertyMap.get(id);
		propertyDetails.to.add(to);
		this.mergedPropertyMap.put(id, propertyDetails);
	}
}
