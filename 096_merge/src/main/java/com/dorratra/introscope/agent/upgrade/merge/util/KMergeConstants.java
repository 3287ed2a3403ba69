/*
 * Shared constants for the merge utility: file type names, output and working folder names, a
 * message template and property-file markers, plus one mutable flag.
 */
package com.dorratra.introscope.agent.upgrade.merge.util;

public class KMergeConstants {
	public static final String kNewline = System.lineSeparator();

	public static final String kProfileType = "profile";
	public static final String  kPblType = "pbl";
	public static final String  kPbdType = "pbd";
	public static final String  kPropertiesType = "properties";

	public static final String  kSkipMergeTag = "Skip.Merge";

	/**
	 * Message template with two positional placeholders, {0} and {1}.
	 */
	public static final String kMergeExceptionMessage = "Failed to merge {0} because {1}.";

	/**
	 * Minimum number of '#' characters that UpgradeUtil.isCompleteHashedLine needs before it
	 * treats a line of only '#' as a header delimiter.
	 */
	public static final int kHeaderDelimitDeterminer = 10;

	public static final String kMergeLogFile = "mergeutility.log";

	public static final String kMergedOutputFolderName = "mergedoutput";
	public static final String kWorkingDirectoryName = ".acc";

	public static final String kExtensionPropertyFile = "bundle.properties";
 	public static final String  kTmpFolder = "tmp";

	public static final String  kExtensionTarGZ = "gz";

	//Flag that used in merge properties files. Default merge disabled properties as false.
	public static boolean kMergeDisabledProperties = false;

	public static final String kCommentChar = "#";
	public static final String kEqualsChar = "=";
	public static final String kOLD_PROPERTY ="oldProperty: ";
	public static final String kCOMMENTED_OLD_PROPERTY ="#oldProperty: ";

}
