/*
 * Filters a string iterator down to keys that start with a given prefix, comparing after trimming
 * and, unless case-sensitive comparison is requested, after lower-casing both sides with
 * Locale.US. It looks one element ahead: hasNext fetches and holds the next match, and next hands
 * it out and clears the hold.
 */
package com.dorratra.util.properties;

import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;

class PrefixedKeysIterator implements Iterator<String> {

    private final Iterator<String> iterator;

    private final String keyPrefix;

    private String nextElement; // if hasKey is true, holds the next matching key

    private boolean hasKey;

    private boolean caseSensitiveCompare;

    public PrefixedKeysIterator(Iterator<String> mainIterator, String keyPrefix, boolean caseSensitiveCompare) {
        this.iterator = mainIterator;
        this.caseSensitiveCompare = caseSensitiveCompare;
        // The prefix is lower-cased once here; keys are lower-cased on each comparison in
        // setNextElement.
        if (caseSensitiveCompare || keyPrefix == null) {
            this.keyPrefix = keyPrefix;
        } else {
            this.keyPrefix = keyPrefix.toLowerCase(Locale.US);
        }
    }

    public boolean hasNext() {
        return ((hasKey || setNextElement()) ? true : false);
    }

    /**
     * Without a prior hasNext call this fetches the match itself, so calling next alone still
     * works.
     */
    public String next() {
        if (!hasKey && !setNextElement()) {
            throw new NoSuchElementException();
        }
        hasKey = false;
        return this.nextElement;
    }

    /**
     * Does nothing, so calling remove leaves the underlying collection unchanged.
     */
    public void remove() { //unsupported
    }

    /**
     * Advance the underlying iterator to the next key longer than the prefix that starts with it.
     */
    private boolean setNextElement() {
        // A null prefix or null iterator makes this iterator empty. The length check uses the
        // untrimmed key, so the prefix plus trailing spaces can pass; returned keys keep their
        // original case and spacing.
        while (this.keyPrefix != null && this.iterator != null && this.iterator.hasNext()) {
            final String key = iterator.next();
            if ((key != null) && (key.length() > this.keyPrefix.length())) {
                if (caseSensitiveCompare ? key.trim().startsWith(this.keyPrefix) : key.toLowerCase(Locale.US).trim().startsWith(this.keyPrefix)) {
                    nextElement = key;
                    hasKey = true;
                    return true;
                }
            }
        }
        return false;
    }
}
