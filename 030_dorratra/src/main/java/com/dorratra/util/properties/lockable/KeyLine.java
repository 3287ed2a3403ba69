/*
 * Represents one key line of a properties-style profile, holding its key, an optional value and a
 * commented flag, and rebuilds its text through getLine; the setters change the flag and value in
 * place, so the next getLine reflects them.
 */
package com.dorratra.util.properties.lockable;

public class KeyLine extends ProfileLine {

    private String fKey;
    private boolean fCommented;
    private String fValue;

    public KeyLine(int lineNumber, String key, boolean isCommented, String value) {
        super(lineNumber);
        fKey = key;
        fCommented = isCommented;
        fValue = value;
    }

    public KeyLine(int lineNumber, String key, boolean isCommented) {
        this(lineNumber, key, isCommented, null);
    }

    /**
     * Puts a backslash before each '=', ':' and '\', so "a:b" becomes "a\:b"; other characters,
     * whitespace included, pass through unchanged.
     */
    private String escapeSpecialPropertyFileCharacters(String s) {
        StringBuilder sb = new StringBuilder();
        char[] input = s.toCharArray();

        for (int i = 0; i < input.length; i++) {
            // Escape these symbols if they appear in the string
            if (input[i] == '=' || input[i] == ':' || input[i] == '\\') {
                sb.append('\\'); // escape character
            }
            sb.append(input[i]);
        }
        return sb.toString();
    }

    public String getLine() {
        StringBuilder sb = new StringBuilder((isCommented() ? "#" : "")); // commented or not commented
        sb.append(escapeSpecialPropertyFileCharacters(fKey)).append("=");
        // A null value, as left by the three-argument constructor, still yields the separator, so
        // a commented key "x" with no value renders as "#x=".
        if (fValue!=null) {
            sb.append(escapeSpecialPropertyFileCharacters(fValue));
        }
        return sb.toString();
    }

    public String getKey() {
        return fKey;
    }

    public boolean isCommented() {
        return fCommented;
    }

    public boolean isKey() {
        return true;
    }

    public String getValue() {
        return fValue;
    }

    public void setCommented(boolean commented) {
        fCommented = commented;
    }

    public void setValue(String value) {
        fValue = value;
    }



}
