package com.dorratra.util;

import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A helper class with static functions that manipulate string data.
 */
public class StringUtils
{
	
	/*** PROTECTED CONSTANTS ***/
	
	/** An array of strings of zero length. */
	protected static final String[] kEmptyStringArray = new String[0];
	
	/** An array of strings with only a single empty string inside. */
	protected static final String[] kArrayWithEmptyString = { "" };

	/*** CLASS FUNCTIONS ***/
	
	/**
	 *	Protected constructor to prevent direct instantiation.
	 */
	protected StringUtils()
	{
	}
	
	/**
	 * Simple static function that returns true if the passed string is null,
	 * the string length is zero, or if everything in the string is whitespace.
	 */
	public static boolean isEmpty(String s)
	{
		if (s == null)
			return true;
		
		final int length = s.length();
		for (int i = 0; i < length; i++)
		{
			// Character.isWhitespace excludes the no-break space, so a string of those is not
			// empty.
			if(!Character.isWhitespace(s.charAt(i)))
				return false;
		}
		
		return true;
	}

	/***
	 * Simple static function that converts numerical objects into a string format.
	 */
	public static String getNumericalText(Object number) {

		// Only these four boxed types are accepted. Null, Short, Byte and other Number types
		// throw.
		if(number instanceof Integer)
			return Integer.toString(((Integer) number).intValue());
		else if(number instanceof Long)
			return Long.toString(((Long) number).longValue());
		else if(number instanceof Float)
			return Float.toString(((Float) number).floatValue());
		else if(number instanceof Double)
			return Double.toString(((Double) number).doubleValue());
		else
			throw new IllegalArgumentException("number must be an Integer, Long, Float or Double");
	}

   /**
    *  The starting bookend.
    */
    public static char kStartingBookend = '{';
    
   /**
    *  The ending bookend.
    */
    public static char kEndingBookend   = '}';
	
	/**
	 * Adds bookends to a string if the passed in string is not null.
	 * \param s The string to add bookends to, or null.
	 * \return The bookended string, or null.
	 */
	public static String addBookends(String s)
	{
		// addBookends and removeBookends read the current values of the public, non-final bookend
		// fields, so changing them affects every later call.
		if (s == null)
			return null;
		return new StringBuilder().append(kStartingBookend).append(s).append(kEndingBookend).toString();
	}

	/**
	 * Removes bookends from a string if the passed in string not null and has bookends.
	 * \param s The string to remove bookends from, or null.
	 * \return The non-bookended string, or null if the bookends are not present.
	 */
	public static String removeBookends(String s)
	{
		// Requiring at least 2 characters keeps a single character from counting as both bookends
		// when the two are equal, which would make substring(1, 0) throw. "{}" yields "".
		if (s == null || s.length() < 2)
			return null;
		else if (s.charAt( 0 ) == kStartingBookend && s.charAt( s.length() - 1 ) == kEndingBookend)
			return s.substring( 1, s.length() - 1 );
		else
			return null;
	}
	
	/**
	 * Converts a byte array into a string in hex.  Each byte is represented by 2 characters.
	 */
	public static String byteArrayToString(byte[] byteArray)
	{
		StringBuilder stringBuffer = new StringBuilder(byteArray.length * 2);
		
		for (byte curByte : byteArray)
		{
			// Masking stops sign extension; byte -1 would otherwise print as "ffffffff" instead of
			// "ff". Output is lowercase.
			String curByteAsHex = Integer.toHexString(curByte & 0x000000FF);
			// Values below 16 give one digit, so 0x0A gives "a", which is padded to "0a".
			if (curByteAsHex.length() == 1)
				curByteAsHex = "0" + curByteAsHex;
			
		    Assertion.wilyAssert(curByteAsHex.length() == 2);
			
			stringBuffer.append(curByteAsHex);
		}
		
		return stringBuffer.toString();
	}

	/**
	 * Converts a string in hex to a byte array.  Each byte is represented by 2 characters.
	 */
	public static byte[] stringToByteArray(String original) 
	{
		// Surrounding whitespace is trimmed before the even-length check.
		char[] charArray = original.trim().toCharArray();	
		
		Assertion.wilyAssert(charArray.length % 2 == 0);
		byte[] byteArray = new byte[charArray.length / 2];

		for (int i = 0; i < byteArray.length; i++)
		{
			String smallHexBuffer = "" + charArray[i * 2] + charArray[i * 2 + 1];
			int curInt = Integer.parseInt(smallHexBuffer, 16);
			// parseInt yields 0 to 255, and the cast wraps values above 127, so "ff" becomes -1.
			// Either letter case is accepted, and a non-hex pair throws NumberFormatException.
			byte curByte = (byte) curInt;

			byteArray[i] = curByte;
		}
		
		return byteArray;
	}
	
	/**
	 * Parses a string using a string tokenizer containing separators.  The string tokenizer will treat
	 * all characters in separatorStr as individual separators.
	 * 
	 * Unlike parseAndTrimList, the tokenizer does not return the delimiters.  Thus, if there are 2 delims in
	 * a row, an empty token will not be placed in between.
	 * 
	 * The strings are trimmed before being placed into the array.
	 */
	public static String[] parseList(String list, String separatorStr)
	{
		List<String> elements = new ArrayList<String>();
		// Each character of separatorStr is its own separator, and consecutive separators
		// collapse.
		StringTokenizer sTok = new StringTokenizer(list, separatorStr);
				
		while( sTok.hasMoreTokens() )
			elements.add(sTok.nextToken().trim());
		
		return elements.toArray( new String[0] );
	}

	/**
	 * Parses a string into the tokens found between any of the separator characters.  The strings
	 * are trimmed before being placed into the array.
	 *
	 * \param list The delimited list to parse
	 * \param separatorStr The separator(s) in the list to be parsed. Each character in this string will
	 *   be considered a separator.  For example, "\t\n " codifies tab, newline, and space as possible separators.
	 */
	public static String[] parseAndTrimList(String list, String separatorStr)
	{
		return parseAndTrimList(list, separatorStr, false);
	}
	
	/**
	 * Like parseAndTrimList above; includeEmptyStrings controls whether empty tokens between,
	 * before or after separators are kept in the returned array.
	 */
	public static String[] parseAndTrimList(String list, String separatorStr, boolean includeEmptyStrings)
	{
        if (list == null)
        {
            return null;
        }
        
        if (list.isEmpty())
        {
        	// An empty list yields either a single empty string or no strings at all.
        	if (includeEmptyStrings)
        		return kArrayWithEmptyString;
        	else
        		return kEmptyStringArray;
        }
        
        if (separatorStr == null || separatorStr.isEmpty())
        {
            // The whole list is returned as is, without trimming.
            return new String[] { list };
        }
		
        String token;
        List<String> elements = new ArrayList<String>();
        boolean lastWasDelimiter = true;
        boolean isFirstToken = true;

          StringTokenizer sTok = new StringTokenizer(list, separatorStr, includeEmptyStrings);
          while( sTok.hasMoreTokens() )
          {
              token = sTok.nextToken();
              
              // With delimiters returned, each separator arrives as a one-character token. A text
              // token can never be contained in separatorStr, because none of its characters is a
              // separator.
              if (includeEmptyStrings && separatorStr.contains(token))
              {
                  // A separator at the start, or two in a row, mark an empty field. For example,
                  // "a,,b," with "," gives "a", "", "b", "".
                  if (lastWasDelimiter)
                  {
                      elements.add("");
                  }
                  
                  lastWasDelimiter = true;
              }
              else
              {
                  // Trimming turns a whitespace-only token into "", even when includeEmptyStrings
                  // is false.
                  elements.add(token.trim());
                  lastWasDelimiter = false;
              }
              isFirstToken = false;
          }
          
          // A trailing separator leaves one more empty field after it.
          if (includeEmptyStrings && lastWasDelimiter && !isFirstToken)
          {
              elements.add("");
          }
          
          String[] finalStrings = new String[elements.size()];
          finalStrings = elements.toArray(finalStrings);
		
		  return finalStrings;
	}

	/** Function similar to parseAndTrimList above, but returns a set instead of a list. */
	public static Set<String> parseAndTrimListToSet(String list, String separatorStr)
	{
		return parseAndTrimListToSet(list, separatorStr, false);
	}
	
	/** Function similar to parseAndTrimList above, but returns a set instead of a list. */
	public static Set<String> parseAndTrimListToSet(String list, String separatorStr, boolean includeEmptyStrings)
	{
		
		String[] resultArray = parseAndTrimList(list, separatorStr, includeEmptyStrings);
		Set<String> result = new HashSet<String>();
		
		if( resultArray != null )
		{
		    for( String s : resultArray )
		    {
		        if( s != null )
		        {
		        	// Drops the "" entries that trimming of whitespace-only tokens yields when
		        	// empty strings are not wanted.
		        	if (includeEmptyStrings ? true : !s.isEmpty())
		        		result.add(s);
		        }
		    }
		}
		
		return result; 
	}
	
	/**
	 * Function that takes a string and returns an array of strings, with each having a length no longer
	 * than length.  Lines are broken at the last space at or before length; a word that is longer than
	 * length is split at length.
	 */
	public static String[] wordWrap(String source, int length)
	{
		ArrayList<String> substrings = new ArrayList<String>();
	
		while (true)
		{
			if (source.length() <= length)
			{
				substrings.add(source);
				break;
			}
			
			// For example, with length 8, "hello world foo" breaks at the space at 5 into "hello",
			// then "world foo" breaks into "world" and "foo".
			int lineBreak = findBreak(source, length);
			substrings.add(source.substring(0, lineBreak));
			source = source.substring(lineBreak);
		
			
			// Only the single space at the break is dropped, so further leading spaces stay on the
			// next line.
			if (!source.isEmpty() && source.charAt(0) == ' ')
				source = source.substring(1);
			
			if (source.isEmpty())
				break;
		}
	
		return substrings.toArray(new String[0]);
	}
	
	public static String wordWrapWithLineBreaks(String source, int length)
	{
		String[] strArray = wordWrap(source, length);
		
		StringBuilder result = new StringBuilder();
		
		String lineSep = System.getProperty("line.separator");
		
		for(String s : strArray)
		{
			result.append(s);
			// A separator follows every line, including the last.
			result.append(lineSep);		}

		return result.toString();
	}
	
	public static String htmlWordWrap(String source, int length) 
	{
		String[] lines = wordWrap(source, length);
		StringBuilder wrappedText = new StringBuilder("<html>");
		
		for (String line : lines) 
		{
			// "<br>" follows every line, including the last.
			wrappedText.append(line).append("<br>");
		}
		wrappedText.append("</html>");
		
		return wrappedText.toString();
	}
	
	/**
	 * Scans from index down to 0, so a line may end exactly at length when the character at length
	 * is a space. Callers pass a source longer than index, which keeps charAt(index) in range.
	 * With no space, the word is cut at index.
	 */
	private static int findBreak(String source, int index)
	{
		for (int i = index; i >= 0; i--)
		{
			if (source.charAt(i) == ' ')
				return i;
		}
		
		return index;
	}
	
	/**
	 * Method that returns true if the end of the passed in string has trailing spaces.
	 */
	public static boolean containsTrailingSpaces(String orig) 
	{
		if ((orig == null) || (orig.isEmpty()))
			return false;
		
		// Only a plain space counts as trailing.
		if (orig.charAt(orig.length() - 1) == ' ')
			return true;
		
		return false;
	}


	/**
	 * Method that removes any ending spaces on a string
	 */
	public static String removeTrailingSpaces(String orig)
	{
		if( orig == null )
			return orig;
		
	    int numSpaces = 0, cursor = orig.length() - 1;
	    
	    // Only ' ' counts, so tabs stay. An all-space string becomes "".
	    while( cursor >= 0 && orig.charAt( cursor ) == ' ' )
	    {
	        cursor--;
	        numSpaces++;
	    }
	    
	    if( numSpaces > 0 )
	        return orig.substring(0, cursor+1);
	
	    return orig;
	}
	
	/**
	 * Method to take a string, look for a source string in it, and replace that with a specified
	 * string.
	 */
	
	public static String replace(String original, String source, String dest)
	{
		StringBuilder buffer = new StringBuilder(original.length()+dest.length());
		
		// indexOf of an empty string matches at start on every pass, so without this return start
		// would never advance.
		if (source.isEmpty())
			return original;
		
		int start = 0;
		int end = 0;
		
		while ((end = original.indexOf(source, start)) >= 0)
		{
			buffer.append(original, start, end);
			buffer.append(dest);
			
			// Matches are non-overlapping, left to right: "aaa" with "aa" replaced by "b" gives
			// "ba".
			start = end + source.length();
		}
		
		buffer.append(original.substring(start));
		
		return buffer.toString();
	}
	
    /**
     * Utility which takes a string and removes leading and/or trailing whitespace characters.
     * @param original string to trim
     * @return trimmed string, or null if original is null.
     */    
    public static String trim( String original )
    { 
    	return original == null ? null : original.trim();
    }

    /**
     * Utility function which ensures that the string which is returned is non-null.  If the
     * incoming string is null an empty String is returned.
     * \param string - The string to check for null.
     * \return An empty string or the same incoming string ( never null anyway ).
     */
    public static String ensureNonNullString( String string )
    {
        return string == null ? "" : string;
    }

    /**
     * Method to take a string, look for any of the source strings in it, and replace each one found
     * with the dest string at the same index.
     */
    
    public static String multipleReplace(String original, String[] source, String[] dest)
    {
    	int start = 0;
    	int[] indexPair = new int[2];
    	
    	findFirstIndexOf(original, start, source, indexPair);
    	
    	if (indexPair[0] < 0)
    		return original;
    	
    	StringBuilder buffer = new StringBuilder();
    	
    	while (indexPair[0] >= 0)
    	{
    		buffer.append(original, start, indexPair[0]);
    		buffer.append(dest[indexPair[1]]);
    		
    		// Moving past the match keeps replacement text from being scanned again. dest needs an
    		// entry for every index of source.
    		start = indexPair[0] + source[indexPair[1]].length();

    		findFirstIndexOf(original, start, source, indexPair);
    	}

   		buffer.append(original.substring(start));

    	return buffer.toString();
    }
    
    /** 
     * Method to return the first of the strings and the index that is the lowest.  This is returned
     * in the 0th and 1st values of array results.  If results[0] is < 0, a match was not found.
     */
    private static void findFirstIndexOf(String original, int start, String[] source, int[] results)
    {
    	results[0] = -1;
    	results[1] = -1;
   	
    	for (int i = 0; i < source.length; i++)
    	{
    		int cur = original.indexOf(source[i], start);
    		
    		// empty search strings never count as a match
    		if (source[i].isEmpty())
    			cur = -1;
    		
    		// The strict less-than keeps the earlier entry of source when two match at the same
    		// position, so order in source decides ties. For example, {"ab","a"} on "ab" picks
    		// "ab".
    		if ((results[0] < 0 || cur < results[0]) && cur >= 0)
    		{
    			results[0] = cur;
    			results[1] = i;
    		}
    	}    	
    }

    
    /** 
     * Method to generate a mnemonic from a string.  This is just the first letter capitalized.  -1 will
     * be returned if no mnemonic could be found.
     */
    public static int stringToMnemonic(String source)
    {
    	if (source == null || source.isEmpty())
    		return -1;
    	
    	// Returns the uppercased character code as an int.
    	return Character.toUpperCase(source.charAt(0));
    }
    
    /**
     * Characters that aren't allowed to be in Java executable program argument strings.
     */
    private static final char kDangerousExecArgumentCharacters[] =
    { '"', '\'' };

    /**
     * Returns true if the passed in character is dangerous in an argument string passed to a java exec call.
     * \param c The character to check.
     */
    private static boolean isDangerousExecArgumentCharacter( char c )
    {
        // A plain space is let through first because Character.isWhitespace also reports it. Tabs,
        // newlines and other whitespace fall through and are replaced.
        if( c == ' ' )
            return false;
        
        if( Character.isWhitespace( c ) )
            return true;
        
        if( Character.isISOControl( c ) )
            return true;

        for( char dangerousCharacter : kDangerousExecArgumentCharacters )
        {
            if( c == dangerousCharacter )
                return true;
        }
        
        return false;
    }
    
	/**
	 * Function to replace dangerous Java executable argument characters in the passed in string with spaces.
	 * \param source The arguments string.
	 * \return A copy of the passed in arguments string, with the dangerous characters removed and replaced with spaces.
	 */
	public static String replaceDangerousExecArgumentCharactersWithSpaces( String source )
	{
	    String result = source;
	    
	    final int length = source.length();
	    for( int i = 0; i < length; i++ )
	    {
	        final char curChar = source.charAt( i );
	        if( isDangerousExecArgumentCharacter( curChar ) )
	            result = result.replace( curChar, ' ' );
	    }
	    
	    return result;
	}
	
	/**
	 * Returns the index of the first digit IN the passed String.
	 * \param source the given string
	 * \returns the index of the first digit, or -1 if there is no digit
	 */
    public static int getIndexOfFirstDigit(String source)
    {
      return getIndexOfFirstDigit(source, 0);
    }

    public static int getIndexOfFirstDigit(String source, int fromIndex)
    {
        int firstDigitIndex = -1;
        
        for (int i = fromIndex; (i < source.length()) && (firstDigitIndex == -1); i++)
        {
            // Character.isDigit also accepts non-ASCII digits. The loop stops at the first digit,
            // and a fromIndex at or past the end returns -1.
            firstDigitIndex = (Character.isDigit(source.charAt(i))) ? i : -1;
        }
        
        return firstDigitIndex;
    }

	/**
	 * This is like String.equals, but allows for one or both of the strings to be null.
	 * \param str1 The left string to compare.
	 * \param str2 The right string to compare.
	 * \return true if str1 and str2 are both null, or if they are both non-null and have the same contents.
	 */
	public static boolean nullHandlingEquals( String str1, String str2 )
	{
		if( str1 == null )
			return str2 == null;
		return str1.equals(str2);
	}
	
	/** 
	 * Finds all instances of origChar in stringToClean and replaces them with destinationChar.
	 * Then cleans the string up and trims.
	 * \param stringToClean The string to clean up.
	 * \param origChar The character to be replaced.
	 * \param destChar The character to replace each origChar with.
	 * \return The string stringToClean with all instances replaced and trimmed.
	 */
	public static String replaceCharAndTrim( String stringToClean, char origChar, char destChar )
	{
		return stringToClean.replace(origChar, destChar).trim();
	}
	
	/**
	 * Replaces illegal characters in a string with a passed in character.
	 * \param source A String to process.
	 * \param illegalChars An array of illegal characters.
	 * \param replacementChar The character to replace any found illegal characters with.
	 */
	
	public static String replaceIllegalChars(String source, char[] illegalChars, char replacementChar)
	{
		if (source == null || illegalChars == null)
			return source;
		
		for(char illegalChar : illegalChars)
		{
			if(source.indexOf(illegalChar) != -1)
				source = source.replace(illegalChar, replacementChar);
		}

		return source;
	}

	public static String replaceNonAlphaNumericCharacters( String originalStr,
			                                               char replacementChar )
	{
		// No point in dealing with null...can't process it.
		if( originalStr == null )
		{
			return null;
		}
		
		// Build up an array buffer for a string buffer
		int originalChars = originalStr.length();
		StringBuilder buff = new StringBuilder( originalChars );

		for( int i=0; i<originalChars; i++ )
		{
			char nextChar = originalStr.charAt( i );
			// Only ASCII letters and digits are kept. Accented and other Unicode letters are
			// replaced, and the length is unchanged.
			if( ( nextChar >= 'a' && nextChar <= 'z' ) ||
				( nextChar >= 'A' && nextChar <= 'Z' ) ||
				( nextChar >= '0' && nextChar <= '9' ) )
			{
				buff.append( nextChar );
			}
			else
			{
				buff.append( replacementChar );
			}
		}
		
		return buff.toString();
	}

	public static boolean isWhitespace( String string )
	{
		// A null string throws here, and "" returns true.
		for( int i=0; i<string.length(); i++ )
		{
			if( !Character.isWhitespace( string.charAt( i ) ) )
			{
				return false;
			}
		}
		return true;
	}

	public static String escapeHTMLSpecialCharacters(String text)
	{
		// Only &, < and > are escaped, and the same instance is returned when none occur. Each
		// character is handled once, so "&lt;" already in the text becomes "&amp;lt;".
		if (text.indexOf('<') == -1 && text.indexOf('>') == -1 && text.indexOf('&') == -1)
		{
			return text;
		}
		else
		{
			StringBuilder result = new StringBuilder(text.length() + 5);
			for (int i = 0; i < text.length(); i++ )
			{
				switch( text.charAt( i ) )
				{
				case '&': result.append("&amp;"); break;
				case '<': result.append("&lt;"); break;
				case '>': result.append("&gt;"); break;
				default: result.append(text.charAt(i));
				}
			}
			return result.toString();
		}
	}
	
	public static String concatAndEscapeStrings( String first, String second, char seperationChar, char replacementChar )
	{
		String result = "";
		if (first == null)
			first = "";
		if (second == null)
			second = "";
		// Separator occurrences inside the parts are replaced, so the joining separator stays
		// unambiguous as long as replacementChar differs from it. For example, ("a|b", "c", '|',
		// '_') gives "a_b|c". Null parts count as "".
		result = first.replace(seperationChar, replacementChar);
		result = result + seperationChar;
		result = result + second.replace(seperationChar, replacementChar);
		return result;
	}
	
	public static String concatAndEscapeStrings( String first,
	                                             String second,
	                                             String third,
	                                             char   seperationChar,
	                                             char   replacementChar )
	{
		String result = concatAndEscapeStrings( first, second, seperationChar, replacementChar );
		if( third == null )
			third = "";
		result = result + seperationChar;
		result = result + third.replace( seperationChar, replacementChar );
		return result;
	}
	
	/**
	 * Removes special characters from a given string that may come from query refinements.
	 * Replaces instances of: + - ( ) [ ] * " ~ : ^ ?
	 * 
	 * @param s
	 * @return The string with all the special characters replaced by spaces.
	 */
	public static String stripQuerySpecialChars(String s)
	{
		return stripQuerySpecialChars( s, ' ' );
	}
	
	/**
	 * Removes special characters from a given string that may come from query refinements.
	 * Replaces instances of: + - ( ) [ ] * " ~ : ^ ?
	 * 
	 * @param s
	 * @return The string with all the special characters replaced by newChar.
	 */
	public static String stripQuerySpecialChars(String s, char newChar)
	{
		char[] queryChars = { '+', '-', '(', ')', '[', ']', '*', '"', '~', ':', '^', '?' };
		for( char c : queryChars )
		{
			// The length of s is unchanged.
			s = s.replace(c, newChar);
		}
		
		return s;
	}
	/**
	 * Returns true if the item was in the array. False otherwise.
	 */
	public static boolean contains(String[] array, String item) 
	{
		for (String s : array) 
		{
			// Entries must be non-null; a null item just never matches.
			if (s.equals(item)) 
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns true if the item was in the array, irregardless of case. False otherwise.
	 */
	public static boolean containsIgnoreCase(String[] array, String item)
	{
		for (String s : array) 
		{
			if (s.equalsIgnoreCase(item)) 
			{
				return true;
			}
		}
		
		return false;
	}
}
