package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.util.WilyStringBuilder;

/**
 * The SQL tokenizer is a very, very simple wrapper around a scan of a SQL statement.
 * Usage:
 * <pre>
 * SQLTokenizer tok = new SQLTokenizer("select * from dual");
 * int tokenType;
 * while ((tokenType = tok.getNextTokenType()) != SQLTokenizer.kTokenType_EndOfString) {
 * 	if (tokenType == SQLTokenizer.kTokenType_Number) {
 * 		continue;
 * 	}
 * 	if (tokenType == SQLTokenizer.kTokenType_QuestionMark) {
 * 		continue;
 * 	}
 * 	WilyStringBuilder wsb = new WilyStringBuilder();
 * 	tok.appendCurrentTextToBuffer(wsb);
 * 	System.out.println(wsb);
 * }
 * </pre>
 * 
 * The type of a character is looked up in a 256 entry table; characters above
 * 255 are treated as part of a word.
 * 
 * <b>NOTE</b>: Numbers are an optional minus, digits and at most one decimal point,
 * or hexadecimal numbers starting with "0x".
 * 
 * example: 123. (123.)
 * example: .324 (.324)
 * example: 456.A (456. followed by the word "A")
 * example: 98.76 (98.76)
 * 
 * 
 *   0 == kTokenType_Character
 *   1 == kTokenType_Word
 *   2 == kTokenType_Number
 *   3 == kTokenType_QuotedString
 *   4 == kTokenType_EndOfString
 *   
 *   5 == whitespace and control characters (which we swallow quietly)
 *   
 *   6 == digit (internal character type)
 *   7 == minus or decimal point (internal character type)
 *   
 *  10 == kTokenType_OpenParenthesis
 *  11 == kTokenType_CloseParenthesis
 *  12 == kTokenType_QuestionMark
 *  13 == kTokenType_Comma
 *  14 == kTokenType_ResourceSeparator
 *  15 == kTokenType_MetricSeparator
 *  16 == kTokenType_AtSign
 */
public final class SQLTokenizer
{
      public static final int kTokenType_None = -1 ;
      
      public static final int kTokenType_Character = 0 ;
      
      public static final int kTokenType_Word = 1 ;
      
      public static final int kTokenType_Number = 2 ;
      
      public static final int kTokenType_QuotedString = 3 ;
      
      public static final int kTokenType_EndOfString = 4 ;

      private static final int kTokenType_Whitespace = 5;
      
      private static final int kTokenType_Digit = 6;
      
      private static final int kTokenType_NonDigitNumber = 7;

      public static final int kTokenType_OpenParenthesis = 10;

      public static final int kTokenType_CloseParenthesis = 11;

      public static final int kTokenType_QuestionMark = 12;

      public static final int kTokenType_Comma = 13;

      public static final int kTokenType_ResourceSeparator = 14;

      public static final int kTokenType_MetricSeparator = 15;
      
      public static final int kTokenType_AtSign = 16;
      
		/**
		 * Entries not set below stay 0, which is kTokenType_Character, so any other punctuation
		 * becomes a one-character token of that type.
		 */
		private static final byte[]	fCharacterType	= new byte [256];

		static
		{
			// Initialize character type array.
			int i;

			// Letters (lowercase).
			for (i = 'a'; i <= 'z'; i++)
			{
				fCharacterType [i] = kTokenType_Word;
			}
			// Letters (uppercase).
			for (i = 'A'; i <= 'Z'; i++)
			{
				fCharacterType [i] = kTokenType_Word;
			}
			// Accents etc.
			for (i = 160; i <= 255; i++)
			{
				fCharacterType [i] = kTokenType_Word;
			}
			// Underscores.
			fCharacterType [0x5F] = kTokenType_Word;

			// Quotes.
			if (System.getProperty( "SQLAgentNormalizeDoubleQuoteString" ) != null)
		      {
				// Only the presence of the property matters, not its value; with it set, double
				// quotes delimit quoted strings just like single quotes.
				fCharacterType [0x22] = kTokenType_QuotedString;
			}
			else
			{
				// Otherwise a double quote is a word character, so a quoted identifier without
				// spaces scans as one word, quotes included.
				fCharacterType [0x22] = kTokenType_Word;
			}
			fCharacterType [0x27] = kTokenType_QuotedString;

			// Digits (0-9).
			for (i = '0'; i <= '9'; i++)
			{
		      	fCharacterType [i] = kTokenType_Digit;
			}

			// Minus, decimal point.
			fCharacterType [0x2D] = kTokenType_NonDigitNumber;
			fCharacterType [0x2E] = kTokenType_NonDigitNumber;

			// Whitespace (and control characters).
			for (i = 0; i <= 0x20; i++)
			{
				// Codes 0 to 0x20 cover space, tab, newline and other control characters, all
				// skipped between tokens; none of the entries set afterwards fall in this range.
				fCharacterType [i] = kTokenType_Whitespace;
			}

			// Parentheses.
			fCharacterType [0x28] = kTokenType_OpenParenthesis;
			fCharacterType [0x29] = kTokenType_CloseParenthesis;

			// Then some miscellaneous ones.
			fCharacterType [0x3F] = kTokenType_QuestionMark;
			fCharacterType [0x2C] = kTokenType_Comma;
			fCharacterType [0x40] = kTokenType_AtSign;
			fCharacterType [0x7C] = kTokenType_ResourceSeparator;
			fCharacterType [0x3A] = kTokenType_MetricSeparator;
		}
	
   /**
    * After reuse the buffer may be longer than the current text, so fSrcLen, not fSource.length,
    * bounds every scan.
    */
   private char fSource[];
   private int fSrcLen;
   private int fStartIndex;
   private int fEndIndex;


   public SQLTokenizer(String source)
   {
   	initialize(source);
   }

   public SQLTokenizer()
   {
   }

	/**
	 * Rebinds the tokenizer to new text, reusing the char buffer when it is large enough. Both
	 * indices are set to -1 so the next getNextTokenType starts at position 0.
	 */
	public void initialize(String source)
	{
		fSrcLen = source.length();
		if ((fSource == null) || (fSource.length<fSrcLen)) {
			fSource = new char[fSrcLen];
		}
		source.getChars(0, fSrcLen, fSource, 0);
	   fStartIndex = -1;
	   fEndIndex = -1;
	}

   private char getChar(int index)
   {
   	return fSource[index];
   }
   
   private int getType(char ch)
   {
   	if (ch < 256)
   	{
   		return fCharacterType[ch];
   	}
   	else
   	{
   		// Any characters outside the normal roman character
			// range are treated as part of a word.
   		return kTokenType_Word;
   	}
   }

   private boolean isDigit(char ch)
   {
   	if (getType(ch) == kTokenType_Digit)
   	{
   		return true;
   	}
   	return false;
   }
   
   /**
    * Appends the current token, both ends inclusive and upper-cased, quoted strings included. Only
    * meaningful after getNextTokenType returned a token other than kTokenType_EndOfString.
    */
   public void appendCurrentTextToBuffer(StringBuffer wsb)
   {
   	for (int i=fStartIndex; i<=fEndIndex; i++) {
   		wsb.append(Character.toUpperCase(getChar(i)));
   	}   	
   }
   
   public void appendCurrentTextToBuffer(WilyStringBuilder wsb)
   {
   	for (int i=fStartIndex; i<=fEndIndex; i++) {
   		wsb.append(Character.toUpperCase(getChar(i)));
   	}   	
   }
   
   
   /**
    * Call getNextTokenType first; before that the start index is -1.
    */
   public char getCurrentCharacter()
   {
   	return Character.toUpperCase(getChar(getStartIndex()));
   }
   
   public int getStartIndex()
   {
   	return fStartIndex;
   }
   
   public int getEndIndex()
   {
   	return fEndIndex;
   }
   
   /**
    * Sets the start and end indices (inclusive) to the next token and returns its type. Once the
    * end is reached, every later call returns kTokenType_EndOfString.
    */
   public int getNextTokenType()
   {
   	// Length of the source text.
   	int len = fSrcLen;

		// If end of string already reached, return.
		if (fEndIndex == len)
		{
			// The end-of-string branch below sets fEndIndex to len, so later calls return here
			// without scanning.
			return kTokenType_EndOfString;
		}

		// Start looking at next character.
		fStartIndex = fEndIndex + 1;

		// Scan to (start of) next token.
		while (true) {
			// Check for end of string.
			if (fStartIndex >= len)
			{
				fEndIndex = fStartIndex;
				return kTokenType_EndOfString;
			}

			// Check what's at the current position
			char ch = getChar(fStartIndex);
			int charType = getType(ch);

			if (charType == kTokenType_Whitespace) {
				fStartIndex++;
				continue;
			}
			
			// Check for words.
			if (charType == kTokenType_Word)
			{
				return handleWord(ch, len);
			}
			
			if (charType == kTokenType_QuotedString) {
				return handleQuotedString(ch, len);
			}
			
			if ((charType == kTokenType_Digit) || (charType == kTokenType_NonDigitNumber)) {
				return handleNumber(ch, len);
			}

			// Found a token: single character.
			fEndIndex = fStartIndex;
			// charType is 0 (kTokenType_Character) or one of the punctuation types 10 to 16.
			return charType;
		}
	}

	/**
	 * fStartIndex is on a digit, minus or dot. "-5" and "-.5" are numbers, "--" gives "-" as a
	 * character, "1.2.3" gives "1.2" then ".3", and "-0x1" gives "-0" then the word "x1" because
	 * hex needs a leading "0".
	 */
	private int handleNumber(char ch, int len) {
		// Check for numbers.
		//
		// Formats:
		// [-]<digits>[.][<digits>]
		// [-].<digits>
		// 0x<hex digits>
		// Three dots in a row are returned as a word.
		boolean isDot = false;
   			int i = fStartIndex + 1;
		if (i == len)
		{
			// At end of string, so isolated minus/decimal point.
			// Or single digit is always a number.
			fEndIndex = fStartIndex;
			if ((ch == 0x2D) || (ch == 0x2E))
			{
				return kTokenType_Character;
			}
			return kTokenType_Number;
		}
		char cc = getChar(i);

		// Skip minus.
		if (ch == 0x2D)
		{
			// Not a number if not followed by dot or digit.
			if ((cc != 0x2E) && (!isDigit(cc)))
			{
				// Not a number: emit character.
				fEndIndex = fStartIndex ;
				return kTokenType_Character;
			}
		}
		else if (ch == 0x2E)
		{
			if (!isDigit(cc))
			{
				if (cc == '.')
				{
					if ((i + 1 < len) && (getChar(i+1) == '.'))
					{
						// "..." is returned as a single word.
						fEndIndex = fStartIndex + 2;
						// The token covers all three dots.
						return kTokenType_Word;
					}
				}
				else
				{				
					fEndIndex = fStartIndex ;
					return kTokenType_Character;
				}
			}
			isDot = true;
		}
		else if (ch == '0' && (cc == 'x' || cc == 'X'))
		{
			// check for hex
			if (i + 1 == len)
			{
				// trailing "0x": only the "0" is the number
				fEndIndex = i-1;
				// "0x" ends the text: the token is "0" and the next call scans "x" as a word.
				return kTokenType_Number;
			}
			// get past the x, examine a new char
			i++;
			cc = getChar(i);
			// is it a hex digit?
			while (isDigit(cc) ||
					(cc >= 'A' && cc <= 'F') ||
					(cc >= 'a' && cc <= 'f'))
			{
				i++;
				if (i == len)
					break;
				cc = getChar(i);
			}
			// With no hex digit after the x, as in "0xG", the token is just "0x".
			fEndIndex = i-1;
			return kTokenType_Number;
		}

		// Incorporate digits and at most one decimal point.
		while (isDigit(cc) || (!isDot && cc == '.'))
		{
			// Only one dot is taken, so "98.76.5" stops before the second dot.
			if (cc == '.') {
				isDot = true;
			}

			i++;
			if (i == len)
			{
				// Ran to end of string.
				break;
			}
			cc = getChar(i);
		}	
		// i is the first character not taken, so the token ends one before it.
		fEndIndex = i - 1;
		return kTokenType_Number;
   }
   
	/**
	 * Only the same quote character closes the string. A doubled quote keeps it open, so 'it''s'
	 * is one token; a backslash skips the next character, so 'a\'b' is one token; an unterminated
	 * string runs to the end of the text.
	 */
	private int handleQuotedString(char ch, int len) {
		int i = fStartIndex + 1;
		if (i == len)
		{
			fEndIndex = fStartIndex;
			return kTokenType_QuotedString;
		}
		
		// A backslash skips the next character; a doubled quote is an escaped quote.
		char cc = ch;
		while(i < len) {
			cc = getChar(i);
			if ((cc == '\\') && (i < len-1)) {
				i++;
			}
			if ((cc == ch) && (i < len-1)) {
				i++;
				cc = getChar(i);
				if (cc != ch) {
					break;
				}	
			}
			i++;
		}
			
		if (cc == ch) {
			fEndIndex = i-1;
		} else {
			// After a break, cc is the character after the closing quote, so the token ends at
			// i-1, on that quote.
			fEndIndex = i-1;
		}
		return kTokenType_QuotedString;		
	}

	/**
	 * A word continues through letters, digits, minus and dot, so "schema.table", "a-b" and "col1"
	 * are each one word.
	 */
	private int handleWord(char ch, int len) {
		int i = fStartIndex + 1;
		while (i < len)
		{
			int charType = getType(getChar(i));
			if ((charType == kTokenType_Word)||
				(charType == kTokenType_Digit)||
				(charType == kTokenType_NonDigitNumber))
			{
				i++;
			}
			else
			{
				// End of word.
				fEndIndex = i - 1;
				return kTokenType_Word;
			}
		}
		// end of string
		fEndIndex = i-1;
		return kTokenType_Word;
	}
}
