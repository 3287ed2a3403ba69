package com.dorratra.introscope.probebuilder.lexer;

import com.dorratra.introscope.probebuilder.intelligent.instrumentation.parser.ByteCodeParserConstants;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.parser.Token;

import java.util.Set;

public class LexerUtils
{

	private static final String	kTokenAndImageDelimiter	= ":";
	private static final char	kDelimiter				= '$';

	/**
	 *  @param methodName current name and signature of the calling instrumentable method 
	 *  @param calledMethodName the current method name that we recognize by pattern matching. We cannot 
	 *    get the callee signature but the TPI knows its own codebase
	 *  @param customPrefixes a set of strings for custom pattern of package matching to be
	 *  	considered uninteresting
	 *   
	 *  @return kind an int representing the interesting outcome of the analysis, based to
	 *  compile .jj type that must be updated if the constants are altered
	 */

	public static int getMethodCallKind(String methodName, String calledMethodName, Set<String> customPrefixes) {
		
		// Names are built by combineMethodArtifacts as "a/b/Class.method(desc)". The class part
		// ends at the first '.', so class names must use '/' separators. A name without a '.'
		// makes substring throw.
		if (methodName.equals(calledMethodName)) {
			return 14; 
		}
		
		// check same class
		String methodClassName = methodName.substring(0,methodName.indexOf("."));
		String calledMethodClassName = calledMethodName.substring(0,calledMethodName.indexOf("."));

		if (methodClassName.equals(calledMethodClassName)) {
			return 10; 
		}
		
		// breaks the package name into chunks
		String[] methodNameArr = methodClassName.split("/");
		String[] calledMethodNameArr = calledMethodClassName.split("/");
		
		// Only the caller's package is tested against the custom prefixes.
		if(isUninteresting(methodNameArr, customPrefixes)) {
			return 9; 
		}
		
		// compare the first two package segments
		int retVal = scanLeftToRight(methodNameArr, calledMethodNameArr, 2);
		
		// they differ
		if (retVal != -1) 
			return 13; 
		
		//check third party, different packages
		//   check all but last are equal
		
		if(methodNameArr.length != calledMethodNameArr.length) {
			return 12;
		}
		
		// at this point same number of segments
		retVal = scanRightToLeft(methodNameArr, calledMethodNameArr);
		
		if (retVal == -1) 
			return 11;
		
		return 12; 
		

	}


	/**
	 * Tells whether the package segments start with one of the custom prefixes.
	 * @param methodNameArr
	 * @param customPrefixes dot-separated package prefixes
	 * @return true if a prefix matches
	 */
	private static boolean isUninteresting(String[] methodNameArr, Set<String> customPrefixes) {
		// Matching is by whole segments, so "com.foo" matches "com/foo/bar/X" but "com.fo" does
		// not match it. A prefix longer than the name never matches, and an empty set returns
		// false.
		for (String s : customPrefixes ) {
			String[] chunks = s.split("\\.");
			int i = 0;
			do {
				if (i >= chunks.length) return true;
				if (i < methodNameArr.length && chunks[i].equals(methodNameArr[i]) ) {
					i++;
					continue;
				}
				break;
			} while(true);
		}
		return false;
	}


	private static int scanLeftToRight(String[] arr1, String[] arr2, int maxSegmentComparisons) {
		for (int i=0; i<maxSegmentComparisons; i++ ) {
			if (!arr1[i].equals(arr2[i]))
				return i;
		}
		return -1;
	}


	private static int scanRightToLeft(String[] arr1, String[] arr2) {
		for (int i=arr1.length-2; i>=0; i--) {
			if (!arr1[i].equals(arr2[i]))
				return i;
		}
		return -1;
	}


	public static Token createToken(int kind) {

		String image = ByteCodeParserConstants.tokenImage[kind];
		return Token.newToken(kind, image);
	}

	public static void genTokenNameAndImageStream(Token token, StringBuffer buffer) {
		genStream(token, buffer, true);

	}

	/**
	 * Appends the images of the token chain to the buffer, optionally prefixed by the token name.
	 * @param token
	 * @param buffer
	 */
	private static void genStream(Token token, StringBuffer buffer, boolean prefixtokenName)
	{
		Token temp = token;
		while (temp != null)
		{
			if (prefixtokenName)
			{
				// Output is "NAME:image " per token; every image, including the last, is followed
				// by a space.
				buffer.append(ByteCodeParserConstants.tokenImage[temp.kind] + kTokenAndImageDelimiter);
			}
			buffer.append(temp.image + " ");
			temp = temp.next;
		}
	}

	/**
	 * Appends the images of the token chain to the buffer.
	 * @param token
	 * @param buffer
	 */
	public static void genTokenImageStream(Token token, StringBuffer buffer)
	{
		genStream(token, buffer, false);
	}

	/**
	 * Builds "class.name" followed by the type.
	 * @param clazz
	 * @param name
	 * @param type
	 * @return String
	 */
	public static String combineMethodArtifacts(String clazz, String name, String type)
	{
		StringBuffer buffer = new StringBuffer(clazz);
		buffer.append("." + name);
		buffer.append(type);
		return buffer.toString();
	}

	public static String getBranchImage(int currentLine, int jumpTarget)
	{

		StringBuffer buffer = new StringBuffer(Integer.toString(currentLine));
		// For example, 12 and 40 give "12$40".
		buffer.append(kDelimiter);
		buffer.append(Integer.toString(jumpTarget));
		return buffer.toString();
	}

}
