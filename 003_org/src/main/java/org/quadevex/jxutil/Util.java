package org.quadevex.jxutil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Utilities.
 */
public final class Util {

	private Util() {
		//forbidden
	}

	/**
	 * Derived from the path separator; on a platform with any other separator both flags are
	 * false.
	 */
	public static final boolean isWin = '\\' == File.separatorChar;
	public static final boolean isUnix = '/' == File.separatorChar;

	/**
	 * Immutable empty Set instance.
	 */
	public static final Set EMPTY_SET = Collections.EMPTY_SET;

	/**
	 * Immutable empty Map instance.
	 */
	public static final Map EMPTY_MAP = Collections.EMPTY_MAP;

	/**
	 * Immutable empty iterator.
	 */
	public static final Iterator EMPTY_ITERATOR = new Iterator() {
	
		/**
		 * Always false.
		 */
		public boolean hasNext() {
			return false;
		}
	
		/**
		 * Will always throw NoSuchElementException.
		 */
		public Object next() {
			throw new NoSuchElementException();
		}
	
		/**
		 * Will always throw UnsupportedOperationException.
		 */
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	};

	/**
	 * Split string into tokens.
	 */
	public static final String[] split(String s, String delim) {
		// Each char of delim is a separate delimiter, and runs of delimiters yield no empty
		// tokens: split("a,,b", ",") gives {"a", "b"}. An empty or all-delimiter s gives an empty
		// array.
		StringTokenizer st = new StringTokenizer(s, delim);
		// countTokens is taken before any token is consumed, so the array is sized exactly.
		String[]	array = new String[st.countTokens()];
		for (int i = 0;i < array.length; i++) {
			array[i] = st.nextToken();
		}
		return array;
	}

	/**
	 * Enum to Iterator Adapter.
	 */
	public static final Iterator enum2Iterator(final Enumeration enumeration) {
		// The iterator shares the enumeration's position; advancing either advances both.
		return new Iterator() {

			public boolean hasNext() {
				return enumeration.hasMoreElements();
			}

			public Object next() {
				return enumeration.nextElement();
			}

			public void remove() {
				throw new UnsupportedOperationException("not supported");
			}
		};
	}

	/**
	 * Enumeration to Collection adapter.
	 */
	public static final Collection iter2Collection(Collection col, Enumeration iter) {
	    // Elements are added to the given collection, which is returned as is.
	    while (iter.hasMoreElements())
	        col.add(iter.nextElement());
	    return col;		
	}

	/**
	 * Enumeration to Collection adapter.
	 */
	public static final Collection iter2Collection(Enumeration iter) {
	    return iter2Collection(new java.util.ArrayList(), iter);
	}

	/**
	 * Iterator to Collection adapter.
	 */
	public static final Collection iterator2Collection(Collection col, Iterator iter) {
	    while (iter.hasNext())
	        col.add(iter.next());
	    return col;		
	}

	/**
	 * Iterator to Collection adapter.
	 */
	public static final Collection iterator2Collection(Iterator iter) {
	    return iterator2Collection(new java.util.ArrayList(), iter);
	}

        
	/**
	 * Convert integer to hex string.
	 * @param i integer
	 * @param len string length
	 * @return hex string
	 */
	public static final String toHexString(int i, int len) {
		// Padding only lengthens, and a longer result is never truncated. Example: (255, 4) gives
		// "00ff", and (-1, 2) gives "ffffffff".
		String s = Integer.toHexString(i);
		int len1 = len - s.length();
		if (len1 <= 0)
			return s;
		char[] array = new char[len1];
		Arrays.fill(array, '0');
		return new StringBuffer().append(new String(array)).append(s).toString();
	}

	/**
	 * Convert integer to binary string. 
	 * @param i integer
	 * @param len string length
	 * @return binary string
	 */
	public static final String toBinaryString(int i, int len) {
		// Example: (5, 8) gives "00000101"; negative values always give 32 digits.
		String s = Integer.toBinaryString(i);
		int len1 = len - s.length();
		if (len1 <= 0)
			return s;
		char[] array = new char[len1];
		Arrays.fill(array, '0');
		return new StringBuffer().append(new String(array)).append(s).toString();
	}

	/**
	 * Map helper method to find first key corresponding to value.
	 * @param m map to search key in
	 * @param value value to find key for
	 * @return Key corresponding to the given value
	 * @throws NoSuchElementException if key with such value is not contained in the map
	 */
	public static Object keyForValue(Map m, Object value) throws NoSuchElementException {
		// Null is matched in its own loop because value.equals would throw. A key mapped to null
		// is found this way, which get alone cannot tell from an absent key.
		if (null == value) {
			for (Iterator iterator = m.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				if (null == entry.getValue())
					return entry.getKey();
			}
			throw new NoSuchElementException();
		}
		// When several keys share the value, the first in the map's iteration order wins.
		for (Iterator iterator = m.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			if (value.equals(entry.getValue()))
				return entry.getKey();
		}
		throw new NoSuchElementException();
	}

	/**
	 * Dictionary version of {@link Map#putAll(Map)}.
	 * @param to Dictionary to put to
	 * @param from Dictionary to copy data from
	 */
	public static void putAll(Dictionary to, Dictionary from) {
	    for (Enumeration enumeration = from.keys(); enumeration.hasMoreElements();) {
		Object key = enumeration.nextElement();
		// Keys already present in to are overwritten.
		to.put(key, from.get(key));
	    }
	}

    /**
     * Return stack trace of the given Throwable as string. 
     * @param x Throwable instance
     * @return String representation of the given Throwable.
     */
    public static String throwable2String(Throwable x) {
		StringWriter sw = new StringWriter();
		x.printStackTrace(new PrintWriter(sw));
		return sw.toString();
    }

    /**
     * Compare two values.
     * @param a first value
     * @param b second value
     * @return -1 if a less than b, 0 if a equals b and 1 if a greater than b
     */
    public static int compareTo(short a, short b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    /**
     * Compare two values.
     * @param a first value
     * @param b second value
     * @return -1 if a less than b, 0 if a equals b and 1 if a greater than b
     */
    public static int compareTo(int a, int b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    /**
     * Compare two values.
     * @param a first value
     * @param b second value
     * @return -1 if a less than b, 0 if a equals b and 1 if a greater than b
     */
    public static int compareTo(Comparable a, Object b) {
        // Null sorts before any non-null value and two nulls compare equal; otherwise
        // a.compareTo(b) is returned unchanged.
        return null == a ? (null == b ? 0 : -1) : (null == b ? 1 : a.compareTo(b));
    }

 
}
