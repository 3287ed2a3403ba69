package com.dorratra.introscope.agent.upgrade.merge;

/**
 * An entry of a mergeable file (a profile key, a PBL entry, a PBD directive) that the rules engine
 * can be asked about. The rules match entries by their key.
 */
public interface IMetadataEntry
{
	/**
	 * @return the name the merge rules refer to this entry by
	 */
	public String getKey();
}
