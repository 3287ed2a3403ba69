package com.dorratra.introscope.agent.upgrade.merge;

import com.dorratra.introscope.agent.upgrade.merge.profile.Key;

import java.util.Set;

/**
 * Interface for the rules engine
 *
 */
public interface IRulesEngine
{
	/**
	 * enumerates the type of file identifiers
	 0 = profile
	 1 = PBD
	 2 = PBL
	 */
	public static enum MergeableType
	{
		/**
		 * Declaration order fixes the ordinals: PROFILE 0, PBD 1, PBL 2, as in the javadoc.
		 */
		PROFILE, PBD, PBL, INVALID;

		public static MergeableType getType(String type)
		{
			// Case-insensitive. A null or unknown string gives INVALID.
			MergeableType returnType = INVALID;
			if ("profile".equalsIgnoreCase(type))
			{
				returnType = PROFILE;
			}
			else if ("pbd".equalsIgnoreCase(type))
			{
				returnType = PBD;
			}
			else if ("pbl".equalsIgnoreCase(type))
			{
				returnType = PBL;
			}
			return returnType;
		}
	}

	/**
	Specifies the preference type of a metadata entry
	 */
	public static enum PreferenceType
	{
		CURRENT, UPGRADE, INVALID;
		public static PreferenceType getType(String type)
		{
			// Only "C" or "U" (either case) are recognised; anything else, including null, gives
			// INVALID.
			PreferenceType returnType = INVALID;
			if ("C".equalsIgnoreCase(type))
			{
				returnType = CURRENT;
			}
			else if ("U".equalsIgnoreCase(type))
			{
				returnType = UPGRADE;
			}
			return returnType;
		}
	}

	/**
	 * Returns true in case the provided file is marked for delete. Otherwise it returns false.
	 * @param type
	 * @param fileToMergeName
	 * @return
	 */
	public abstract boolean isDelete(MergeableType type, String fileToMergeName);

	/**
	 * Returns true in case the provided config is marked for overwrite. False otherwise.
	 * @param type
	 * @param fileName
	 * @return
	 */
	abstract boolean isOverwrite(MergeableType type, String fileName);

	/**
	 * Returns true in case the provided config is marked for merge.
	 * @param type
	 * @param fileName
	 * @return
	 */
	abstract boolean isMerge(MergeableType type, String fileName);

	/**
	 * Returns true if the entry is marked for deletion.
	 * @param type
	 * @param entry
	 * @return
	 */
	public abstract boolean isEntryDelete(MergeableType type, IMetadataEntry entry);

	/**
	 * Returns the preferred type (C/U) of the entry.
	 * @param type
	 * @param entry
	 * @return
	 */
	abstract PreferenceType getPreferredType(MergeableType type, IMetadataEntry entry);

	/**
	 * Returns the renamed entry, if any.
	 * @param type
	 * @param entry
	 * @return
	 */
	abstract Key getRenamedEntry(MergeableType type, IMetadataEntry entry);

	/**
	 * Returns all the renamed entries.
	 * @param type
	 * @return
	 */
	Set<IMetadataEntry> getAllRenamedEntries(MergeableType type);
}
