package com.dorratra.introscope.agent.upgrade.merge.profile;

import com.dorratra.introscope.agent.upgrade.merge.IMergeable;
import com.dorratra.introscope.agent.upgrade.merge.IMetadataEntry;
import com.dorratra.introscope.agent.upgrade.merge.IRulesEngine;
import com.dorratra.introscope.agent.upgrade.merge.LineV2;
import com.dorratra.introscope.agent.upgrade.merge.diff.ProfileFileMergeDiff;
import com.dorratra.introscope.agent.upgrade.merge.util.KMergeConstants;
import com.dorratra.introscope.agent.upgrade.merge.util.UpgradeUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;

public class ProfileV2 implements IMergeable<ProfileV2>{
	
	public static final String COPIED_AS_IS_FROM_OLD_INSTALLATION = "### Below property is copied as is from old installation ###";
	/**
	 * Properties are keyed by name and comments by a decimal counter, and insertion order is
	 * output order. Putting an existing key again replaces the line but keeps its position.
	 */
	HashMap<String, LineV2> lines;
	private ProfileFileMergeDiff fProfileFileMergeDiff;
	
	/**
	 * This is a constructor used to set lines container object.
	 */
	public ProfileV2() {
		lines = new LinkedHashMap<String, LineV2>();
		fProfileFileMergeDiff = new ProfileFileMergeDiff();
	}
	
    /**
     * @return the profileDiffObject
     */
    public ProfileFileMergeDiff getProfileDiffObject()
    {
    	return this.fProfileFileMergeDiff;
    }

	@Override
	public ProfileV2 merge(ProfileV2 other) {
		return null;
	}
	
	/**
	 * This is the merge method which takes two ProfileV2 objects one new and One old
	 * and based on the merge rules of the rules engine, this method returns the 
	 * merged result. 
	 * @param old
	 * @param rulesEngine
	 * @return ProfileV2 - merged profile.
	 */
	@Override
	public ProfileV2 merge(ProfileV2 old, IRulesEngine rulesEngine) {
		ProfileV2 profile =  new ProfileV2();

		handleRenamedKeys(old, rulesEngine);
		
		int count = 0;
		for (String key : lines.keySet()) {
			LineV2 line = lines.get(key);
			count++;
			if (line instanceof PropertyV2) {
				PropertyV2 propertyInNewFile=(PropertyV2)line;
				
	            // Removing the key from old lets the new line through unchanged and stops the old
	            // line being carried forward below.
	            if (rulesEngine.isEntryDelete(IRulesEngine.MergeableType.PROFILE,propertyInNewFile.fKey))
	            {
	            	old.lines.remove(propertyInNewFile.fKey.getKey());
	            }
				
				String keyToFind=propertyInNewFile.fKey.getKey();
				if(old.lines.containsKey(keyToFind)) {
					/*
					 * this part should handle the collision of properties.
					 * based on merging type property is preferred from old and new file.
					 */
					
					IRulesEngine.PreferenceType type=rulesEngine.getPreferredType(IRulesEngine.MergeableType.PROFILE, propertyInNewFile.fKey);
					
					LineV2 oldline=old.lines.get(keyToFind);
					PropertyV2 oldProperty=(PropertyV2)oldline;

					boolean isRenamed=oldProperty.fKey.isKeyRenamed();
					// CURRENT passes the new-file property as the one to comment out, keeping the
					// installed line; UPGRADE does the reverse. The extra count++ gives the
					// "#oldProperty" line a key of its own, distinct from the next comment's.
					if(type==IRulesEngine.PreferenceType.CURRENT)
					{
						count++;
						handleCommonKey(propertyInNewFile,oldProperty,profile,count, isRenamed);
					}
					else if(type==IRulesEngine.PreferenceType.UPGRADE)
					{

						count++;
						handleCommonKey(oldProperty,propertyInNewFile,profile,count,isRenamed);
					
					}
					
				}
				else
				{
					profile.add(propertyInNewFile.fKey.getKey(), line);
				}
			}
			else if (line instanceof CommentV2) {
				profile.add(String.valueOf(count), line);
			}
		}
		
		for (LineV2 line : old.lines.values()) {
			if (line instanceof PropertyV2) {
				PropertyV2 prop = (PropertyV2) line;
				// profile.lines is checked as well, because a renamed property stays under its
				// former name in lines but is added to profile under the new name.
				if (!lines.containsKey(prop.fKey.getKey()) && !profile.lines.containsKey(prop.fKey.getKey())) {
					LineV2 carryForwardComment = new CommentV2(COPIED_AS_IS_FROM_OLD_INSTALLATION, ++count);
					profile.add(String.valueOf(count), new CommentV2("", ++count));
					profile.add(String.valueOf(count), carryForwardComment);
					profile.add(prop.fKey.getKey(), line);
					
					/*
					 * Creating key of uuid type (key associated with lines)
					 */
					UUID keyId = profile.getProfileDiffObject().generatePropertyId();
					profile.getProfileDiffObject().setNewProperty(keyId,
							prop.fKey.getKey(), prop.fValue);
				}
			}
		}
		
		return profile;
	}

		/**
		 * The first parameter is the line to comment out, not necessarily one from the old
		 * installation. When values differ, that line is prefixed "#oldProperty: ", marked
		 * commented and placed before the preferred line. E.g. old a=1 under UPGRADE with new a=2
		 * writes "#oldProperty: a=1" then "a=2".
		 */
		private void handleCommonKey(PropertyV2 old, PropertyV2 preferred, ProfileV2 profile, int index, boolean isRenamed)
	{
		Value oldValue=old.fValue;
		if(oldValue!=null && !oldValue.equals(preferred.fValue))
		{
			old.lineContent="#oldProperty: " + old.lineContent; //additional text.
			old.fValue.setCommented();
			profile.add(String.valueOf(index), old);
			if(isRenamed)
			{
				// The preferred raw line still carries its former name. It is rebuilt from old's
				// key, which handleRenamedKeys set to the renamed Key.
				preferred.lineContent = old.fKey.getKey() + "=" + preferred.fValue.getValue();	
			}
			profile.add(preferred.fKey.getKey(), preferred);
			
			// **************************code for ProfileFileMergeDiff object**************************
			
            /*
             * Creating key of uuid type (key associated with lines)
             */
             UUID keyId = profile.getProfileDiffObject().generatePropertyId();
            // Add the associated old value to the object using the above created
             //keyId            
             profile.getProfileDiffObject().setOldProperty(keyId,
                     preferred.fKey.getKey(), oldValue);
                     
             /*
              * add the associated new value to the object for that key
              * keyId
              */             
             profile.getProfileDiffObject().setNewProperty(keyId,
            		 preferred.fKey.getKey(), preferred.fValue);
				
		}
		else {
			if(isRenamed)
			{
				preferred.lineContent = preferred.fKey.getKey() + "=" + preferred.fValue.getValue();
			}
			profile.add(preferred.fKey.getKey(), preferred);
		}
	}

	/**
	 * Writes each raw lineContent, so lines keep their original spacing. The writer is flushed,
	 * not closed.
	 */
	@Override
	public void write(Writer writer) throws IOException {
		StringBuilder stringBuilder = new StringBuilder();
		for (LineV2 line : lines.values()) {
			stringBuilder.append(line.lineContent).append(KMergeConstants.kNewline);
		}
		writer.write(stringBuilder.toString());
		writer.flush();
	}
	
	private void add(String key, LineV2 line) {
		lines.put(key, line);
	}

	/**
	 * This function depends on new Line class in merger package; comment and
	 * blank lines are only kept when asked for.
	 * @param reader - BufferedReaderobject pointing to StringBuffer which holds profile content.
	 * @param shouldReadComments - whether comment and blank lines are kept.
	 * @return profileV2
	 * @throws IOException
	 */
	static public ProfileV2 read(BufferedReader reader, boolean shouldReadComments) throws IOException{
		ProfileV2 profile = new ProfileV2();
		String line = null;
		int count = 0;
		while ((line = reader.readLine()) != null) {
			count++;
			// '#' and blank lines are dropped unless shouldReadComments is set. "#oldProperty: "
			// lines are always dropped, so earlier merge markers do not come back.
			if(line.trim().startsWith("#") || UpgradeUtil.isBlank(line)) {
				//Ignoring Old property comment for upgrade.
				if(shouldReadComments && !line.trim().startsWith("#oldProperty: ")) {
					profile.add(String.valueOf(count), new CommentV2(line,count));
				}
				
			}
			else {
				// Every other line must contain '=': one without it makes tokens[1] throw
				// ArrayIndexOutOfBoundsException. The key is not trimmed, and a repeated key
				// replaces the earlier line at its first position.
				String[] tokens = line.trim().split("=", 2);
				
				Value value = new Value(tokens[1],false,null,count);
				profile.add(tokens[0], new PropertyV2(new Key(tokens[0]), value, count,line));
			}
		}
		return profile;
	}
	
	/**
	 * This method applies the key renames of the rules engine to both profiles.
	 * @param oldProfile
	 * @param rulesEngine
	 */
	private void handleRenamedKeys(ProfileV2 oldProfile, IRulesEngine rulesEngine)
	{
		Set<IMetadataEntry> renamedKeys = rulesEngine.getAllRenamedEntries(IRulesEngine.MergeableType.PROFILE);
		if (renamedKeys != null && !renamedKeys.isEmpty())
		{
			for (IMetadataEntry key : renamedKeys)
			{
				if (lines.containsKey(key.getKey()))
				{					
					Key renamedKey = rulesEngine.getRenamedEntry(IRulesEngine.MergeableType.PROFILE, key);
					LineV2 toPushAgain = lines.get(key.getKey());
					((PropertyV2)toPushAgain).fKey=renamedKey;
					lines.put(key.getKey(), toPushAgain);
				}
				if (oldProfile.lines.containsKey(key.getKey()))
				{
					Key renamedKey = rulesEngine.getRenamedEntry(IRulesEngine.MergeableType.PROFILE, key);
					LineV2 toPushAgain = oldProfile.lines.get(key.getKey());
					((PropertyV2)toPushAgain).fKey=renamedKey;	
					oldProfile.lines.remove(key.getKey());
					oldProfile.lines.put(renamedKey.getKey(), toPushAgain);
				}
			}
		}
	}

}
