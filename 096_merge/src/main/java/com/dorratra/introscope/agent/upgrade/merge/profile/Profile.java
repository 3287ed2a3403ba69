/*
 * Parses property-style agent profile text into keys, each holding an ordered list of values that
 * may be commented out and that carry the comment lines read above them, then merges two such
 * profiles and writes the result back as text. read walks the input once, gathering comment and
 * blank lines until a property or commented property claims them. Both merge methods take this
 * profile's keys first, put each key found only in the other profile after the last key of its
 * group, rebuild an ordered entry map from that key list, and record old and new values in a
 * ProfileFileMergeDiff. getProfile renders the header, then every value's comments and its
 * key=value line, for write and toString.
 */
package com.dorratra.introscope.agent.upgrade.merge.profile;

import com.dorratra.introscope.agent.upgrade.merge.IMergeable;
import com.dorratra.introscope.agent.upgrade.merge.IMetadataEntry;
import com.dorratra.introscope.agent.upgrade.merge.IRulesEngine;
import com.dorratra.introscope.agent.upgrade.merge.Line;
import com.dorratra.introscope.agent.upgrade.merge.diff.ProfileFileMergeDiff;
import com.dorratra.introscope.agent.upgrade.merge.util.KMergeConstants;
import com.dorratra.introscope.agent.upgrade.merge.util.UpgradeUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Container class for agent profile files used in the smart file merges
 * during agent upgrade.
 * 
 */
public class Profile implements IMergeable<Profile>
{
	
    /**
     * Lines written before all entries; read does not fill it, only setHeader does.
     */
    private List<Line> fHeader;
    /**
     * Maps a group to the key most recently added or placed for it; the merges use it to find
     * where keys of that group end.
     */
    private Map<String, Key> fGroupMap;
    /**
     * Insertion-ordered, so the order in which keys are first added is the order getProfile writes
     * them.
     */
    private Map<Key, List<Value>> fEntryMap;
    /**
     * Used by merge(Profile) only; it becomes the result's entry map, so the result shares this
     * map object with this profile.
     */
    private Map<Key, List<Value>> fFinalMergedMap;
    /**
     * Key order built by merge(Profile); it is never reset there, so each call appends to what
     * earlier calls left.
     */
    private List<Key> fKeyOrderList;
    private ProfileFileMergeDiff fProfileFileMergeDiff;

    public Profile()
    {
        fHeader = new ArrayList<Line>();
        fGroupMap = new HashMap<String, Key>();
        fEntryMap = new LinkedHashMap<Key, List<Value>>();
        fKeyOrderList = new LinkedList<Key>();
        fFinalMergedMap = new LinkedHashMap<Key, List<Value>>();
        fProfileFileMergeDiff = new ProfileFileMergeDiff();
    }

    /**
     * @return the profileDiffObject
     */
    public ProfileFileMergeDiff getProfileDiffObject()
    {
        return fProfileFileMergeDiff;
    }

    /**
     * Read-only view of the live header list.
     */
    public List<Line> getHeader()
    {
        return Collections.unmodifiableList(fHeader);
    }

    /**
     * Copies the elements into the existing list, so later changes to the caller's list do not
     * reach this header.
     */
    public void setHeader(List<Line> header)
    {
        fHeader.clear();
        for (Line line : header)
        {
            fHeader.add(line);
        }
    }

    /**
     * A key read more than once, for example as "#port=80" and then "port=8080", keeps every value
     * in the order added rather than replacing the first.
     */
    public void add(Key key, Value value)
    {
        fGroupMap.put(key.getGroup(), key);
        List<Value> values = null;
        if (!fEntryMap.containsKey(key))
        {
            values = new ArrayList<Value>();
            fEntryMap.put(key, values);
        }
        else
        {
            values = fEntryMap.get(key);
        }
        values.add(value);
    }

    /**
     * Read-only view backed by the entry map, so it reflects later adds and renames.
     */
    public Set<Key> getKeys()
    {
        return Collections.unmodifiableSet(fEntryMap.keySet());
    }

    /**
     * Reads line by line, with count as the 1-based line number; pending comment lines attach to
     * the next property, commented or not, that is parsed.
     */
    public static Profile read(BufferedReader reader) throws IOException
    {
        Profile profile = new Profile();
        int header = 0;
        List<Line> comments = new ArrayList<Line>();
        String line = null;
        int count = 0;
        while ((line = reader.readLine()) != null)
        {
            count++;
            if (UpgradeUtil.isCompleteHashedLine(line))
            {
                // A line made only of hashes is kept as a comment line.
                comments.add(new Line(line, count));
                continue;
            }
            else if (UpgradeUtil.isBlank(line))
            {
                // Blank lines are stored as empty comment lines so the spacing above a property is
                // written back.
                comments.add(new Line("", count));
                continue;
            }

            else if (line.trim().startsWith("#oldProperty: "))
            {
                // Marker lines written by getProfile are dropped; otherwise "#oldProperty:
                // port=80" would parse as a commented key named "oldProperty: port".
                continue;
            }
            else if (line.trim().startsWith("#"))
            {
                // "#port=80" becomes a commented value "80" of key "port" and takes the pending
                // comments; "# some text" has no '=' and stays a comment line.
                boolean success = isCommentedKey(profile, line, comments,
                        count);

                if (success)
                {
                    comments.clear();
                }
                else
                {
                    comments.add(new Line(line, count));
                }
            }
            else
            {
                // A non-comment line is taken as an uncommented property; the pending comments are
                // given to it and then dropped from the list.
                handleKey(profile, line, comments, false, count);
                comments.clear();
            }
        }
        return profile;
    }

    @Override
    public void write(Writer writer) throws IOException

    {
        // The writer is flushed but not closed; closing is left to the caller.
        writer.write(getProfile());
        writer.flush();
    }

    @Override
    public Profile merge(Profile otherProfile)
    {
        Profile profile = new Profile();

        // The merged header is the other profile's header.
        profile.setHeader(otherProfile.fHeader);
        Set<Key> commonKeys = new HashSet<Key>();

        fProfileFileMergeDiff.setFileKey("fileKey");
        // Handling of non colliding keys and both files colliding keys with
        // old file priority
        for (Key key : fEntryMap.keySet())
        {
            /*
             * Creating key of uuid type (key1 associated with lines)
             */
            UUID keyId = fProfileFileMergeDiff.generatePropertyId();

            // Keys of this profile keep their order in the merged result
            fKeyOrderList.add(key);

            // For a shared key all of this profile's values come first; values only the other
            // profile has follow, matched by Value.equals.
            if (otherProfile.fEntryMap.containsKey(key))
            {
                commonKeys.add(key);
                List<Value> lvalues = fEntryMap.get(key);
                boolean uncommentedKeyFlag = false;
                for (Value value : lvalues)
                {

                    profile.add(key, value);
                    fProfileFileMergeDiff.setOldProperty(keyId, key.getKey(),
                            value);
                    if (!value.isCommented())
                    {
                        uncommentedKeyFlag = true;
                    }
                }
                List<Value> rvalues = otherProfile.fEntryMap.get(key);
                for (Value value : rvalues)
                {
                    if (!lvalues.contains(value))
                    {
                        // If this side already has a live value, a differing live value from the
                        // other side is added commented out and without comments, so old "port=80"
                        // and new "port=8080" give "port=80" followed by "#port=8080".
                        if (!value.isCommented() && uncommentedKeyFlag)
                        {
                            profile.add(key, new Value(
                                    value.getValue(),
                                    true,
                                    new ArrayList<Line>(),
                                    value
                                            .getLineNumber()));

                            fProfileFileMergeDiff.setNewProperty(keyId,
                                    key.getKey(), value);
                        }
                        else
                        {
                            profile.add(key, value);
                            fProfileFileMergeDiff.setNewProperty(keyId,
                                    key.getKey(), value);
                        }

                    }
                }
            }
            else
            {
                // Keys only in this profile keep all their values and are recorded as old
                // properties under one id.
                List<Value> values = fEntryMap.get(key);
                for (Value value : values)
                {
                    profile.add(key, value);
                    fProfileFileMergeDiff.setOldProperty(keyId, key.getKey(),
                            value);
                }
            }
        }
        // for the property present only in the new file
        for (Key key : otherProfile.fEntryMap.keySet())
        {
            /*
             * Creating key of uuid type (key1 associated with lines)
             */
            UUID keyId = fProfileFileMergeDiff.generatePropertyId();
            if (!commonKeys.contains(key))
            {

                int index = fKeyOrderList.indexOf(fGroupMap.get(key.getGroup()));
                if (index != -1)
                {
                    fKeyOrderList.add(index + 1, key);
                }
                else
                {
                    fKeyOrderList.add(key);
                }
                fGroupMap.put(key.getGroup(), key);
                List<Value> values = otherProfile.fEntryMap.get(key);
                for (Value value : values)
                {
                    profile.add(key, value);
                    fProfileFileMergeDiff.setNewProperty(keyId, key.getKey(),
                            value);
                }
            }
        }
        commonKeys.clear();
        for (Key key : fKeyOrderList)
        {
            // Rebuilds the map in fKeyOrderList order from the values gathered in the result
            // profile.
            fFinalMergedMap.put(key, profile.fEntryMap.get(key));
        }
        profile.fEntryMap = fFinalMergedMap;

        return profile;
    }

    /**
     * Merges this profile with another plugin profile based on the given merging rules
     * @param otherProfile
     * @param rulesEngine
     * @return
     */
    @Override
    public Profile merge(Profile otherProfile, IRulesEngine rulesEngine)
    {
        Profile profile = new Profile();

        // Renames run first so that both profiles use the new key name before membership and order
        // are checked.
        handleRenamedKeys(otherProfile, rulesEngine);

        Map<Key, List<Value>> finalMergedMap = new LinkedHashMap<Key, List<Value>>();
        List<Key> keyOrderList = new LinkedList<Key>();

        /*
         * The keys keep the order in which they are present in this profile;
         * keys present only in the other profile are placed after the last
         * key of their group, or at the end.
         */
        for (Key key : fEntryMap.keySet())
        {
            keyOrderList.add(key);
        }

        Set<Key> commonKeys = new HashSet<Key>();
        for (Key key : fEntryMap.keySet())
        {
            if (rulesEngine.isEntryDelete(IRulesEngine.MergeableType.PROFILE, key))
            {
                // A deleted key is left out of the result; since it is not added to commonKeys, a
                // copy in the other profile is still added by handleNonCollidingKeys.
                keyOrderList.remove(key);
                continue;
            }
            if (otherProfile.fEntryMap.containsKey(key))
            {
                commonKeys.add(key);
                // CURRENT makes this profile's values preferred and keeps their comments in place
                // of the other file's; UPGRADE makes the other profile's values preferred.
                IRulesEngine.PreferenceType type = rulesEngine.getPreferredType(IRulesEngine.MergeableType.PROFILE, key);
                if (type == IRulesEngine.PreferenceType.CURRENT)
                {
                    handleCommonKey(key, profile, this, otherProfile, true);
                }
                else if (type == IRulesEngine.PreferenceType.UPGRADE)
                {
                    handleCommonKey(key, profile, otherProfile, this, false);
                }
            }
            else
            {
                /*
                 * Creating uuid type key (uuid is associated with lines)
                 */
                UUID keyId = profile.getProfileDiffObject().generatePropertyId();

                // Keys only in this profile keep all their values, each recorded as an old
                // property under one new id.
                List<Value> values = fEntryMap.get(key);
                for (Value value1 : values)
                {
                    profile.add(key, value1);
                    profile.getProfileDiffObject().setOldProperty(keyId,
                            key.getKey(), value1);
                }
            }
        }
        // for the property present only in the new file
        handleNonCollidingKeys(commonKeys, profile, otherProfile, keyOrderList, rulesEngine);
        
        commonKeys.clear();

        /*
         * Iterating the complete key list (keys of both the maps) to maintain
         * the ordering.
         */
        for (Key key : keyOrderList)
        {
            // Keys placed by handleNonCollidingKeys are already in keyOrderList, so this loop sets
            // the final order for both sides.
            finalMergedMap.put(key, profile.fEntryMap.get(key));
        }
        profile.fEntryMap = finalMergedMap;

        return profile;
    }
    
    /**
     * Returns the corresponding Value object from the input values list, for the passed in value.
     * @param values 
     * @param value
     * @return
     */
    private Value getMatchedValue(List<Value> values, Value value)
    {
        // Uses Value.equals; when nothing matches, the passed value itself is returned, so the
        // caller keeps that value's own comments.
        for (Value v : values)
        {
            if (v.equals(value))
            {
                return v;
            }
        }
        return value;
    }
    
    
    /**
     * Helper method used to handle colliding keys.
     * @param key
     * @param profile
     * @param profileWithPreferredValue
     * @param profileOtherValue
     * @param overwriteNewFileComments
     */
    private void handleCommonKey(Key key, Profile profile, Profile profileWithPreferredValue, Profile profileOtherValue, boolean overwriteNewFileComments)
    {
        Value value;
        // lvalues are the preferred side, rvalues the other side; which profile each comes from
        // depends on the preference type.
        List<Value> lvalues = profileWithPreferredValue.fEntryMap.get(key);
        List<Value> rvalues = profileOtherValue.fEntryMap.get(key);
        
        boolean uncommentedKeyFlag = false;

        for (Value value1 : lvalues)
        {
            value = value1;
            
            /*
             * When preference is given to the old file version, the new file's comments have to be
             * overwritten with that of the old file's comments.
             */
            if(value != null && overwriteNewFileComments)
            {
                // Rebuilds each preferred value with the comments of its equal value on the other
                // side, keeping its text, commented flag and line number.
                value = new Value(value1.getValue(), value1.isCommented(), getMatchedValue(rvalues, value1).getComments(), value1.getLineNumber());
            }
            profile.add(key, value);
            if (!value.isCommented())
            {
                uncommentedKeyFlag = true;
            }

        }
        // Sized for the worst case where every other-side value is new; slots for values already
        // present stay null.
        Key[] tempkeys = new Key[rvalues.size()];
        Value[] tempValues = new Value[rvalues.size()];
        boolean shouldPropertyAddToMergeDiff = false; // Set when values only
                                                     // present in the other
                                                     // profile were added
        int counter = 0;
        for (Value value1 : rvalues)
        {
            if (!lvalues.contains(value1))
            {
                value = value1;

                // A live preferred value exists, so a differing live value is added commented out
                // with no comments.
                if (!value.isCommented() && uncommentedKeyFlag)
                {
                    value = new Value(value1.getValue(), true,
                            new ArrayList<Line>(), value1.getLineNumber(), true);
                    profile.add(key, value);
                    /*
                     * Keeping track of keys and values as value objects
                     * might have null old values
                     */
                    tempkeys[counter] = key;
                    tempValues[counter] = value;

                    // To note to add ProfileFileMergeDiff objects

                    shouldPropertyAddToMergeDiff = true;

                }
                else
                {
                    profile.add(key, value1);
                    /*
                     * Keeping track of keys and values as value objects
                     * might have null old values
                     */
                    tempkeys[counter] = key;
                    tempValues[counter] = value1;

                    shouldPropertyAddToMergeDiff = true;
                }
                counter++;
            }
        }
        // add the properties and their corresponding new values to property
        // properties list of ProfileFileMergeDiff
        if (shouldPropertyAddToMergeDiff)
        {
            /*
             * Creating a uuid type key (uuid is associated with lines)
             */
            UUID keyId = profile.getProfileDiffObject().generatePropertyId();

            // Every preferred value is recorded as old and only the added values as new, all under
            // one id.
            for (Value val : lvalues)
            {
                profile.getProfileDiffObject().setOldProperty(keyId,
                        key.getKey(), val);
            }
            // Null slots belong to other-side values that were already present and are skipped.
            for (int i = 0; i < tempkeys.length; i++)
            {
                /*
                 * Keys and values are kept in parallel arrays so that each
                 * new value stays paired with its key.
                 */
                if (tempkeys[i] != null)
                {
                    profile.getProfileDiffObject().setNewProperty(keyId,
                            tempkeys[i].getKey(), tempValues[i]);
                }
            }
        }
    }
    
    /**
     * Helper method used to handle non-colliding keys.
     * @param commonKeys
     * @param profile
     * @param otherProfile
     * @param keyOrderList
     * @param rulesEngine
     */
    private void handleNonCollidingKeys(Set<Key> commonKeys, Profile profile, Profile otherProfile, List<Key> keyOrderList, IRulesEngine rulesEngine)
    {
        for (Key key : otherProfile.fEntryMap.keySet())
        {
            if (!commonKeys.contains(key))
            {
                int index = keyOrderList.indexOf(fGroupMap.get(key.getGroup()));
                if (index != -1)
                {
                    keyOrderList.add(index + 1, key);
                }
                else
                {
                    keyOrderList.add(key);
                }
                fGroupMap.put(key.getGroup(), key);
                List<Value> values = otherProfile.fEntryMap.get(key);
                for (Value value1 : values)
                {
                    // Values are added even for keys the rules engine deletes; only the diff
                    // record is skipped for them.
                    profile.add(key, value1);

                    /*
                     * Only record the property in the diff if the rules
                     * engine does not delete it
                     */
                    if (!(rulesEngine.isEntryDelete(IRulesEngine.MergeableType.PROFILE,key)))
                    {
                        UUID keyId = profile.getProfileDiffObject().generatePropertyId();
                        profile.getProfileDiffObject().setNewProperty(keyId,key.getKey(), value1);
                    }

                }
            }
        }
        // Empties the caller's set; merge clears it again afterwards with no further effect.
        commonKeys.clear();
    }
    
    public void clear()
    {
        // Each value list is emptied before the maps are cleared, so any other holder of the same
        // list object sees it empty too.
        fGroupMap.clear();
        for (List<Value> values : fEntryMap.values())
        {
            values.clear();
        }
        fEntryMap.clear();
        fFinalMergedMap.clear();
        fKeyOrderList.clear();
        fHeader.clear();
    }

    /*
     * private helper methods
     */

    private static boolean isCommentedKey(Profile profile, String line,
            List<Line> comments, int lineNumber)
    {
        boolean success = false;
        if (line.trim().startsWith("#"))
        {
            line = line.trim();

            String modLine = "";

            // Strips all leading '#' characters, so "##port=80" becomes "port=80"; a line made
            // only of '#' leaves modLine empty and is rejected.
            for (int i = 0; i < line.length(); i++)
            {
                if (line.charAt(i) != '#')
                {
                    modLine = line.substring(i);
                    break;
                }
            }

            modLine = modLine.trim();

            // Splits at the first '=' only, so "#a=b=c" gives tokens "a" and "b=c".
            String[] tokens = modLine.trim().split("=", 2);

            if ((tokens.length == 2 || modLine.endsWith("=")))
            {
                // Rejects lines such as "#=value" whose key part is empty; read then keeps them as
                // comment text.
                if (isValidKey(tokens[0]))
                {
                    success = handleKey(profile, modLine, comments, true,
                            lineNumber);
                }
            }
        }
        return success;

    }

    private static boolean isValidKey(String key)
    {
        return key != null && !key.isEmpty();
    }

    private static boolean handleKey(Profile profile, String line,
            List<Line> comments, boolean commented, int lineNumber)
    {
        boolean success = false;
        // "key=" splits into "key" and an empty string, so it is stored as a value of length zero.
        String[] tokens = line.trim().split("=", 2);

        if (line.trim().endsWith("=") && tokens.length == 1)
        {
            Key key = new Key(tokens[0]);
            Value value = new Value("", commented, comments, lineNumber);
            profile.add(key, value);
            success = true;
        }
        else if (tokens.length == 2)
        {
            Key key = new Key(tokens[0]);
            Value value = new Value(tokens[1], commented, comments, lineNumber);
            profile.add(key, value);
            success = true;
        }
        return success;

    }

    @Override
    public String toString()
    {
        // Same text as write produces, after a one-line class label.
        StringBuilder strBldr = new StringBuilder("Class: Profile\n");
        strBldr.append(getProfile());
        return strBldr.toString();
    }

    private String getProfile()
    {

        StringBuilder strBldr = new StringBuilder();
        String newLine = KMergeConstants.kNewline;

        for (Line line : fHeader)
        {
            // Header lines are appended through their toString, while value comments below use
            // getContent.
            strBldr.append(line).append(newLine);
        }

        for (Key key : fEntryMap.keySet())
        {
            List<Value> values = fEntryMap.get(key);
            // Keys whose value list is empty produce no output, not even their comments.
            if (!values.isEmpty())
            {
                for (Value value : values)
                {
                    List<Line> lines = value.getComments();
                    for (Line line : lines)
                    {
                        strBldr.append(line.getContent()).append(newLine);
                    }
                    // A commented old value is written as "#oldProperty: port=80", which read
                    // later skips.
                    if (value.isCommented())
                    {
                        strBldr.append("#");
                    }
                    /*
                     * We need to append this line
                     * "#oldProperty: propertyname=oldvalue"
                     */
                    if (value.isOldValue())
                    {
                        strBldr.append("oldProperty: ");
                        strBldr.append(key.getKey() + "=" + value.getValue()).append(newLine);
                    }
                    else
                    {
                        strBldr.append(key.getKey() + "=" + value.getValue()).append(newLine);
                    }

                }
            }
        }
        return strBldr.toString();
    }
    
    /**
     * Must run before any key ordering, because renamed entries are matched and placed under their
     * new key.
     */
    private void handleRenamedKeys(Profile otherProfile, IRulesEngine rulesEngine)
    {
        Set<IMetadataEntry> renamedKeys = rulesEngine.getAllRenamedEntries(IRulesEngine.MergeableType.PROFILE);
        if (renamedKeys != null && !renamedKeys.isEmpty())
        {
            for (IMetadataEntry key : renamedKeys)
            {
                if (fEntryMap.containsKey(key))
                {
                    Key renamedKey = rulesEngine.getRenamedEntry(IRulesEngine.MergeableType.PROFILE, key);
                    List<Value> toPushAgain = fEntryMap.get(key);
                    // Removing and putting again moves the renamed entry to the end of the
                    // insertion-ordered map, so it is written after all other keys.
                    fEntryMap.remove(key);
                    fEntryMap.put(renamedKey, toPushAgain);
                }
                // The other profile is renamed the same way, so a shared key still collides under
                // its new name.
                if (otherProfile.fEntryMap.containsKey(key))
                {
                    Key renamedKey = rulesEngine.getRenamedEntry(IRulesEngine.MergeableType.PROFILE, key);
                    List<Value> toPushAgain = otherProfile.fEntryMap.get(key);
                    otherProfile.fEntryMap.remove(key);
                    otherProfile.fEntryMap.put(renamedKey, toPushAgain);
                }
            }
        }
    } 
}
