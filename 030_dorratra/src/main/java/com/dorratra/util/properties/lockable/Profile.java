package com.dorratra.util.properties.lockable;

import com.dorratra.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps every line in file order, so writing back preserves comments and layout. fActiveKeys holds
 * one uncommented line per key; when a key appears twice, the later line wins there but both stay
 * in fLines. fInactiveKeys holds each key's commented-out lines in file order.
 */
public class Profile {
    private final List fLines = new ArrayList();
    private final Map fActiveKeys = new HashMap();
    private final Map fInactiveKeys = new HashMap();

    public List getLines() {
        return Collections.unmodifiableList(fLines);
    }

    /**
     * A snapshot: keys activated later do not appear in it.
     */
    public Collection getActiveKeys() {
        ArrayList intermediate = new ArrayList(fActiveKeys.values());
        return Collections.unmodifiableList(intermediate);
    }

    public Set getInactiveKeyNames() {
        return Collections.unmodifiableSet(fInactiveKeys.keySet());
    }

    /**
     * Returns the stored list itself, so changes to it alter the profile and clear() empties it.
     * An unknown key gets a fresh empty list that is not stored.
     */
    public List getInactiveKeyValue(String key) {
        if (fInactiveKeys.containsKey(key)) {
            return (List) fInactiveKeys.get(key);
        }
        return new ArrayList();
    }


    private static boolean isComment(char ch) {
        if (ch == '#' || ch == '!') {
            return true;
        }
        return false;
    }

    private static boolean isKeyValueSeparator(char ch, boolean inComment) {
        // in a commented-out line only = or : separate key and value,
        // otherwise any whitespace is a separator as well
        if (inComment) {
            if (ch == '=' || ch == ':') {
                return true;
            }
            return false;
        }
        if (ch == '=' || ch == ':' || Character.isWhitespace(ch)) {
            return true;
        }
        return false;
    }

    /**
     * Lines are trimmed before scanning, so mode 0 never sees whitespace. A comment that starts
     * with a letter or digit and holds = or : becomes a commented-out key: "#note: see below" is
     * stored as inactive key "note" with value "see below". "#hello world" stays a plain comment,
     * and blank lines are kept as comment lines.
     */
    public static Profile read(BufferedReader reader) throws IOException {
        Profile profile = new Profile();
        String line = null;
        int mode = 0; // 0 = start of line
        // 1 = comment mode
        // 2 = key mode
        // 3 = commented key mode
        // 4 = other commented stuff mode
        int count = 0;
        StringBuilder accumulator = new StringBuilder();
        String key = null;
        boolean escaped = false;

        loop: while ((line = reader.readLine()) != null) {
            count++;
            String trimmedLine = line.trim();
            // Deal with Empty Line
            if(trimmedLine.length() == 0){
                CommentLine cl = new CommentLine(count, line);
                profile.fLines.add(cl);
                continue loop;
            }
            for (int i = 0; i < trimmedLine.length(); i++) {
                char c = trimmedLine.charAt(i);

                if (mode == 0) {
                    // we are at the start of a line
                    if (Character.isWhitespace(c)) {
                        // do nothing yet
                    } else {
                        if (isComment(c)) {
                            mode = 1;
                        } else {
                            accumulator.append(c);
                            mode = 2;
                        }
                    }
                } else if (mode == 1) {
                    // Deal with a line starting with "comment"
                    // Note: this could be a commented out key value, or just regular old comment.
                    // since even whitespace can appear before a comment line.
                    // "   #hello" = "#hello"

                    if (Character.isLetterOrDigit(c)) {
                        // we are a commented out key value line...
                        accumulator.append(c);
                        mode = 3;
                    } else {
                        if (Character.isWhitespace(c)) {
                            // we are whitespace after a comment
                            // drop the whitespace
                        } else {
                            // we are another comment
                            mode = 4; // other comment stuff
                            break; // stop scanning this line
                        }
                    }

                } else if (mode == 2) {
                    // Deal with an uncommented key-value line
                    if (c == '\\' && !escaped) {
                        // If we pass in an escaped slash,
                        // or the escape character it removes their "specialness"
                        escaped = true;
                    } else if (escaped) {
                        // append this character without check
                        // since we are escaped, always add this char into accumulator
                        accumulator.append(c);
                        // The backslash itself is dropped and the next character is kept
                        // literally, so "a\=b=c" gives key "a=b" and value "c". No \n or \t
                        // translation is done.
                        escaped = false;
                    } else if (isKeyValueSeparator(c, false) && key == null) {
                        key = accumulator.toString().trim();
                        accumulator.setLength(0);
                    } else {
                        // part of the key or value, including separators after the key
                        accumulator.append(c);
                    }
                } else if (mode == 3) {
                    // Deal with a commented out key-value line
                    if (c == '\\' && !escaped) {
                        escaped = true;
                    } else if (escaped) {
                        accumulator.append(c);
                        escaped = false;
                    } else if (isKeyValueSeparator(c, true) && key == null) {
                        key = accumulator.toString().trim();
                        accumulator.setLength(0);
                    } else {
                        accumulator.append(c);
                    }
                }

            } // look through all chars of the current line

            KeyLine kl;
            switch (mode) {
                // Deal with another commented line
                case 1:
                case 4:
                    CommentLine cl = new CommentLine(count, line);
                    profile.fLines.add(cl);
                    mode = 0;
                    key = null;
                    accumulator.setLength(0);
                    escaped = false;
                    break;
                // Deal with a uncommented line
                case 2:
                    // A trailing backslash leaves escaped set and mode at 2, so the entry
                    // continues on the next line. "a=b\" followed by "c" gives value "bc", and the
                    // KeyLine records the later line's number.
                    if (!escaped) {
                        String value;
                        if (key == null) {
                            key = accumulator.toString().trim();
                            kl = new KeyLine(count, key, false);
                        } else {
                            value = accumulator.toString().trim();
                            if (value.length() == 0) {
                                kl = new KeyLine(count, key, false);
                            } else {
                                // Only one leading = or : is stripped, which covers a whitespace
                                // separator followed by =. "a = = b" keeps value "= b".
                                if(value.charAt(0) == '=' || value.charAt(0) == ':'){
                                    value = value.substring(1).trim();
                                }
                                kl = new KeyLine(count, key, false, value);
                            }
                        }
                        profile.fLines.add(kl);
                        profile.fActiveKeys.put(kl.getKey(), kl);
                        mode = 0;
                        key = null;
                        accumulator.setLength(0);
                    }
                    break;

                // Deal with a commented line.
                case 3:
                    if (key != null) {
                        String value = accumulator.toString().trim();
                        if (value.length() == 0) {
                            kl = new KeyLine(count, key, true);
                        } else {
                            kl = new KeyLine(count, key, true, value);
                        }

                        profile.fLines.add(kl);

                        if (profile.fInactiveKeys.containsKey(kl.getKey())) {
                            List keyLines = (List) profile.fInactiveKeys.get(kl.getKey());
                            if (keyLines == null) {
                                keyLines = new ArrayList();
                            }
                            keyLines.add(kl);
                        } else {
                            List keyLines = new ArrayList();
                            keyLines.add(kl);
                            profile.fInactiveKeys.put(kl.getKey(), keyLines);
                        }
                    } else {
                        cl = new CommentLine(count, line);
                        profile.fLines.add(cl);
                    }
                    mode = 0;
                    key = null;
                    accumulator.setLength(0);
                    // Escape state is reset here, so a trailing backslash never continues a
                    // commented-out line.
                    escaped = false;
                    break;
            }
            // go to the next line
        }
        // Leave method, there are no more lines to read
        return profile;
    }

    public void write(Writer writer) throws IOException{
        writer.write(getProfile());
        writer.flush();
    }

    private KeyLine findKeyLineByValue(List keyLines, String value) {
        KeyLine kl;
        for (Iterator it = keyLines.iterator(); it.hasNext();) {
            kl = (KeyLine) it.next();
            if (StringUtils.nullHandlingEquals(value, kl.getValue())) {
                return kl;
            }
        }
        return null;
    }

    /**
     * fLines is never reordered. A change is made by flipping comment markers or editing a line in
     * place, and only unknown keys are appended. A null map value gives a line written as "key=".
     */
    public void update(Map props){
        for (Iterator it = props.keySet().iterator(); it.hasNext();) {
            Object rawKey = it.next();
            String keyString = ((String)rawKey).trim();
            String newValueString = null;
            if (props.get(rawKey)!=null) {
                newValueString  =  props.get(rawKey).toString();
            }
            if (fActiveKeys.containsKey(keyString)) {
                KeyLine kl = (KeyLine) fActiveKeys.get(keyString);
                if (!StringUtils.nullHandlingEquals(newValueString, kl.getValue())) {
                    // the new value is not equal to the existing value
                    List keyLines = (List) fInactiveKeys.get(keyString);
                    if (keyLines != null && !keyLines.isEmpty()) {
                        // we know we have a list of inactive keys
                        // might be equal to new value
                        KeyLine ikl = findKeyLineByValue(keyLines, newValueString);
                        // A commented line already holding the new value is preferred over
                        // editing. With "a=1" and "#a=2", updating a to 2 yields "#a=1" and "a=2"
                        // in their original positions.
                        if (ikl != null) {
                            // we known we found one

                            keyLines.remove(ikl);
                            ikl.setCommented(false);
                            KeyLine previous = (KeyLine) fActiveKeys.put(keyString, ikl);
                            if (previous != null) {
                                // there was a previously active key there
                                previous.setCommented(true); // make it inactive
                                keyLines.add(previous); // push it to the inactive list
                            }
                        } else {
                            // We know we have to change the value in the active Key line
                            kl.setValue(newValueString); // and now it is the same as its input
                        }
                    } else {
                        // We know we have to change the value in the active Key line
                        kl.setValue(newValueString); // and now it is the same as its input
                    }
                }
            } else if (fInactiveKeys.containsKey(keyString)) {
                List keyLines = (List) fInactiveKeys.get(keyString);
                if (keyLines != null && !keyLines.isEmpty()) {
                    KeyLine kl = findKeyLineByValue(keyLines, newValueString);
                    // Prefers the commented line holding the new value; otherwise the first in the
                    // list is uncommented.
                    if (kl == null) {
                        // there was not a keyline with an identical value
                        // so just grab a keyLine and set it to active
                        kl = (KeyLine) keyLines.get(0);
                    }
                    keyLines.remove(kl);
                    kl.setCommented(false);
                    KeyLine previous = (KeyLine) fActiveKeys.put(keyString, kl);
                    if (previous != null) {
                        previous.setCommented(true);
                        keyLines.add(previous);
                    }
                }
            } else {
                // The number counts fLines entries, so it is one past the current line count.
                KeyLine kl = new KeyLine(fLines.size() + 1, keyString, false,
                        newValueString);
                fLines.add(kl);
                fActiveKeys.put(keyString, kl);
            }
        }
    }

    public void clear() {
        fLines.clear();
        // Inactive lists are emptied before the map is cleared, so lists already handed out by
        // getInactiveKeyValue become empty too.
        Iterator it = fInactiveKeys.values().iterator();
        while (it.hasNext()) {
            List values = (List) it.next();
            values.clear();
        }
        fInactiveKeys.clear();
        fActiveKeys.clear();
    }

    public String toString(){
        return (new StringBuilder("Class: Profile\n")).append(getProfile()).toString();

    }

    private String getProfile(){
        StringBuilder strBldr = new StringBuilder();
        // Uses the JVM's line separator, and the last line is followed by it too.
        String newLine = System.getProperty("line.separator");
        for (Iterator it = fLines.iterator(); it.hasNext();) {
            ProfileLine line = (ProfileLine) it.next();
            strBldr.append(line.getLine()).append(newLine);
        }
        return strBldr.toString();
    }

    /**
     * Returns null both for an unknown key and for an active key that has no value.
     */
    public String getActiveKeyValue(String key) {
        KeyLine kl = (KeyLine) fActiveKeys.get(key);
        if (kl != null) {
            return kl.getValue();
        } else {
            return null;
        }
    }
}
