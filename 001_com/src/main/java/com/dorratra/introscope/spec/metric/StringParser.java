package com.dorratra.introscope.spec.metric;

import com.dorratra.util.adt.CanonicalObjectPool;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;

// A StringParser is a special-format string. It itself is made up of segments All StringParsers
// have to be parseable into segments, and can be reconstituted with a call to getEntireString().

public class StringParser implements Externalizable, CharSequence
{
    private static final long serialVersionUID = 6302697429361907728L;
    
	/**
	 * An empty parser hashes like an empty String, matching the String hash used for non-empty
	 * input.
	 */
	private static final int kEmptyStringHashCode = "".hashCode();
    private static final String[] kEmptyStringArray = new String[0];
    
    private char      fSeparator;
    private String[]  fSegments;
    private int       fHashCode;

    // Constructors.
    public StringParser(char separator, String entireString)
    {
        initializeFromString(separator, entireString);
    }

    public StringParser(char separator, String[] segments)
    {
        initializeFromStringArray(separator, segments, 0, segments.length);
    }

    public StringParser(char separator, String stringList[], int startIndex, int stringCount)
    {
        initializeFromStringArray(separator, stringList, startIndex, stringCount);
    }
    
    /**
     * This constuctor leaves the fSegments field uninitialized
     * so it can only be used for reading from an ObjectInput
     * via readExternal.
     */
    public StringParser() {
    }
    
    // For strings like Agent1|Frames|Started.TOF 08AC1001, return:
    //     Agent1|Frames|Started.TOF 08AC1001 if n = 2.
    public String getPrefixIncludingSegmentN(int n)
    {
        // For "A|B|C" with '|', n = 1 gives "A|B"; a negative n gives an empty string.
        if (n >= getSegmentCount()) {
        	throw new ArrayIndexOutOfBoundsException(n + " >= " + getSegmentCount());
        }

        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i <= n; i++) {
            if (i != 0) {
            	buffer.append(fSeparator);
            }
            buffer.append(this.getSegment(i));
        }

        return buffer.toString();
    }
    
    /**
     * To end of string.
     */
    public  String getSubSegment(int start)
    {
        // A start equal to the segment count is allowed and gives an empty string.
        if (start > getSegmentCount())
            throw new ArrayIndexOutOfBoundsException(start + " > " + getSegmentCount());

        StringBuilder buffer = new StringBuilder();
        int end = this.getSegmentCount();
        for (int i = start; i < end; i++) {
            if (i != start) {
  	            buffer.append(fSeparator);
            }
            buffer.append(this.getSegment(i));
        }
        return buffer.toString();
    }

    public String getSuffixStartingWithSegmentN(int n)
    {
        if (n > getSegmentCount())
            throw new ArrayIndexOutOfBoundsException(n + " > " + getSegmentCount());
        StringBuilder buffer = new StringBuilder();
        for (int i = n; i < this.getSegmentCount(); i++) {
            if (i != n) {
	            buffer.append(fSeparator);
			}
            buffer.append(this.getSegment(i));
        }
        return buffer.toString();
    }
    
    // Splits the string on the separator into canonicalized segments; null or empty gives no segments.
    private void initializeFromString(char separator, String entireString)
    {
        fSeparator = separator;
        // Null and "" both give zero segments, so they cannot be told apart afterwards.
        if ( entireString == null || entireString.length() == 0 ) {
  			fHashCode = kEmptyStringHashCode;
  	     	fSegments = kEmptyStringArray;
        } else {
            ArrayList bag = new ArrayList(32);
            int lastStart = 0;
            for (int i = 0; i < entireString.length(); i++) {
                char c = entireString.charAt(i);

                if (c == separator) {
                    String segment = entireString.substring(lastStart, i);
                    bag.add(CanonicalObjectPool.getCanonicalString(segment));
                    lastStart = i+1;
                }
            }
            // The last segment is always added, so n separators give n + 1 segments: "a|b|" splits
            // into "a", "b" and "".
            String segment = entireString.substring(lastStart,entireString.length());
            bag.add(CanonicalObjectPool.getCanonicalString(segment));
            
            fSegments = (String[]) bag.toArray(new String[bag.size()]);
            
            // perf: we know we're equivalent to a String, so we might as well spare ourselves the StringBuilder and use 
            // String.hashCode() directly
            fHashCode = entireString.hashCode();
        }
    }

    // Used by the array constructors; takes stringCount segments beginning at startIndex.
    private void initializeFromStringArray(char separator, String stringList[], int startIndex, int stringCount)
    {
        fSeparator = separator;
        fSegments = new String[stringCount];
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < stringCount; i++) {
            // Reads stringCount segments from startIndex on; a range past the array end throws.
            fSegments[i] = CanonicalObjectPool.getCanonicalString(stringList[startIndex++]);
            if (i != 0) {
                buffer.append(separator);
            }
            buffer.append(this.getSegment(i));
        }
        // Hashing the joined text keeps both construction paths consistent: equal segments and
        // separator give equal hashes, as equals requires.
        fHashCode = buffer.toString().hashCode();
    }

    // Accessors.
    public String getEntireString()
    {
        StringBuilder b = new StringBuilder(256);
        for (int i = 0; i < fSegments.length; i++) {
            if (i > 0) b.append(fSeparator);
            b.append(fSegments[i]);
        }
        return b.toString();
    }

    public String getSegment(int index) { return fSegments[index]; }
    public int getSegmentCount() {  return fSegments.length; }
    public boolean isEmpty() { return fSegments.length == 0; }

    // Overrides.

    @Override
	public String toString() { return getEntireString(); }

    @Override
	public int hashCode() { return  fHashCode; }

    @Override
	public boolean equals(Object anotherObj)
    {
        if (!(anotherObj instanceof StringParser)) return false;
        // The hash is not compared here; only segments and separator decide equality.
        if (Arrays.equals(this.fSegments, ((StringParser) anotherObj).fSegments)
			&&  (((StringParser) anotherObj).fSeparator == this.fSeparator)) {
			return true;
		}
        return false;
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeChar(fSeparator);
        // Only the joined text is written, so reading splits it again: a segment holding the
        // separator comes back as several, and a single empty segment comes back as none.
        out.writeObject(this.getEntireString());
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        initializeFromString(in.readChar(), (String)in.readObject());
    }
    
    /**
     * The stream holds only the string object, without the leading char that writeExternal writes;
     * the caller supplies the separator.
     */
    public void readExternal(ObjectInput in, byte separator) throws IOException, ClassNotFoundException
    {
        initializeFromString((char) separator, (String)in.readObject());
    }
    
    /**
     * Writes this parser in the external form. Subclasses may override.
     */
    public void smartWriteExternal(ObjectOutput out) throws IOException 
    {
    	writeExternal(out);
    }

    // Implement the CharSequence interface
	public char charAt(int pIndex) {
		// Walks the segments without building the entire string: each segment is followed by
		// one separator position, so the index is reduced by the segment length plus one
		// until it falls inside a segment or exactly on a separator.
		int index = pIndex;
		for(int i=0; i < fSegments.length; i++) {
			if(index < fSegments[i].length()) {
				return fSegments[i].charAt(index);
			} else {
				index = index - fSegments[i].length();
				if(index == 0) return fSeparator;
				index--; // for separator
			}
		}
		throw new IndexOutOfBoundsException("Index " + pIndex + " out of bounds with StringParser len " + getEntireString().length());		
	}

	public int length() {
		int len = 0;
		for(int i=0; i < fSegments.length; i++) {
			// Separators sit only between segments: "ab" and "c" give 2 + 1 + 1 = 4.
			len = len + fSegments[i].length();
			if (i > 0) len++;  // separator
		}
		return len;
	}

	public CharSequence subSequence(int start, int end) {
		// The substring is parsed again, so a range that cuts into a segment or ends on a
		// separator gives different segments, such as an empty last one.
		return new StringParser(fSeparator, getEntireString().substring(start, end));		
	}	
	
	// Reads a StringParser written with writeExternal.
	public static StringParser smartReadExternalESEStringParser(ObjectInput in) throws IOException, ClassNotFoundException {
		// Expects the writeExternal layout: the separator char first, then the string.
		StringParser parser = new StringParser();
		parser.readExternal(in);
		return parser;
	}
}
