/*
 * Holds constant keys that pick localized directive loading messages and names from a string
 * bundle. The version printer passes the basic name pair to its superclass, and the other keys
 * name loader extensions or error messages. The values are lookup keys, not displayed text, so a
 * lookup only succeeds if a key matches its bundle entry character for character.
 */
package com.dorratra.introscope.autoprobe.loading.properties;

public class KDirectiveLoadingStringsKeys {
    /**
     * Each extension has a pair of keys, one for its long name and one for its short name, in the
     * same order the version printer passes them.
     */
    public static final String kSignedJarExtensionName = "Signed_Jar_Loader_Extension_Name";
    public static final String kSignedJarExtensionShortName = "Signed_Jar_Loader_Extension_Short_Name";

    public static final String kBasicExtensionName = "Basic_Loader_Extension_Name";
    public static final String kBasicExtensionShortName = "Basic_Loader_Extension_Short_Name";
    
    public static final String kUnifiedExtensionName = "Unified_Loader_Extension_Name";
    public static final String kUnifiedExtensionShortName = "Unified_Loader_Extension_Short_Name";

    /**
     * The keys from here on select error and warning texts about opening directive files and
     * checking JAR files, certificates, delegates and streams.
     */
    public static final String kErrorOpeningDirectivesFile = "Directive_Loader_Error_Opening_Directive_File";
    public static final String kErrorValidatingJAR = "Directive_Loader_Error_Verifying_JAR";
    public static final String kValidationFailedNoCerts = "Directive_Loader_Validation_Faied_No_Certs";
    public static final String  kValidationFailedNoKeyMatch = "Directive_Loader_Validation_Failed_No_Key_Match";
    public static final String kFileNotJAR = "Directive_Loader_Skipping_Non_JAR_File";
    public static final String  kCertificateError = "Directive_Loader_Err_Certificate";
    public static final String kErrValidatingDelegate = "Directive_Loader_Err_Validate_Delegate";
    public static final String kErrLoadingSignedDelegate = "Directive_Loader_Err_Loading_Signed_Delegate";
    public static final String kErrVerifyingStream = "Directive_Loader_Err_Verifying_Stream";
}
