package com.dorratra.introscope.install;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;

/** Implementation of IVersion which obtains the Introscope release and build numbers from a string localizer. */
public final class IntroscopeVersion implements IVersion
{
    
    // Fields

    private final String                fReleaseString;
    
    private final String                fBuildNumberString;
    
    private final float                 kSupportedJREVersion        = 1.7f; //J2SE 1.7

    private IntroscopeVersion()
    {
        // Instances are created with a string localizer
        fReleaseString = null;
        fBuildNumberString = null;
    }
    
    /**
     * Release and build strings are read once here, and the getters return these stored values.
     */
    public IntroscopeVersion( final IStringLocalizer theStringLocalizer )
    {
        fReleaseString = theStringLocalizer.IStringLocalizer_getLocalizedString( "Release_String_Key" );
        
        fBuildNumberString = theStringLocalizer.IStringLocalizer_getLocalizedString( "Build_Number_String_Key" );
    }
    

    // IVersion implementation

    public String IVersion_getBuildNumberString()
    {
        return fBuildNumberString;
    }
    
    public String IVersion_getReleaseString()
    {
        return fReleaseString;
    }
    
    public String IVersion_getReleaseAndBuildString( final IStringLocalizer theStringLocalizer )
    {
        return theStringLocalizer.IStringLocalizer_getFormattedLocalizedString( "FormattedIntroscopeReleaseAndBuildString", IVersion_getReleaseString(),
                IVersion_getBuildNumberString() );
    }
    
    public void IVersion_writeProductVersionBanner( final IStringLocalizer theStringLocalizer,
                                                    final IModuleFeedbackChannel theFeedbackChannel, final String theProductName )
    {
        theFeedbackChannel.info( theStringLocalizer.IStringLocalizer_getFormattedLocalizedString( "FormattedProductNameAndReleaseAndBuildString", theProductName,
                IVersion_getReleaseAndBuildString( theStringLocalizer ) ) );
       
        String javaVMVersion = theStringLocalizer.IStringLocalizer_getLocalizedString( "JavaVMVersionUnavailableString" );
        // This default stays in place when the property read below fails, and it then produces the
        // spec-unavailable warning.
        String javaVMSpecVersion = theStringLocalizer.IStringLocalizer_getLocalizedString( "JavaVMVersionUnavailableString" );
        String javaVMVendor = theStringLocalizer.IStringLocalizer_getLocalizedString( "JavaVMVendorUnavailableString" );
        // Separate try blocks keep the vendor value even if the version reads fail, and the other
        // way round.
        try
        {
            //Get Java VM Vendor
            javaVMVendor = System.getProperty( "java.vendor" );
        }
        catch( Throwable e )
        {
            //proceed with the localized "vendor unavailable" text
        }
        try
        {
            //Get Java VM Version
            javaVMVersion = "\"" + System.getProperty( "java.vm.name" ) + " " + System.getProperty( "java.version" ) + "\"";

            //Get Java VM specification Version Number
            javaVMSpecVersion = System.getProperty( "java.specification.version" );
        }
        catch( Throwable e )
        {
            //proceed with the localized "version unavailable" text
        }
        theFeedbackChannel.info( theStringLocalizer.IStringLocalizer_getFormattedLocalizedString( "FormattedJavaVersionAndVendorString", javaVMVersion, javaVMVendor ) );
        
        
        //Compare Java VM Specification version number with required version 
        if( theProductName.equals( theStringLocalizer.IStringLocalizer_getLocalizedString( "Introscope_Enterprise_Manager_Long_Name" ) ) ||
            theProductName.equals( theStringLocalizer.IStringLocalizer_getLocalizedString( "Introscope_WebView_Long_Name" ) ) ||
            theProductName.equals( theStringLocalizer.IStringLocalizer_getLocalizedString( "Introscope_Workstation_Long_Name" ) ) )
        {
            try
            {
                // A spec version such as "1.8" parses to 1.8 and passes, while "9" or "11" parses
                // to 9.0 or 11.0. The localized unavailable text from line 60 fails to parse and
                // reaches the catch below.
                float version = Float.parseFloat( javaVMSpecVersion );
                if( version < kSupportedJREVersion ) //Warn user that minimum required version of JRE is not present
                {
                    // Float.toString(1.7f) gives "1.7", so the message names "1.7.x".
                    theFeedbackChannel.warn( theStringLocalizer.IStringLocalizer_getFormattedLocalizedString( "JavaVMVersion_Warning", Float.toString( kSupportedJREVersion ) + ".x" ) );
                }
            }
            catch( NumberFormatException e ) //Could not determine Java VM Specification version from System properties
            {
                theFeedbackChannel.warn( theStringLocalizer.IStringLocalizer_getLocalizedString( "JavaVMSpecVersionUnavailable" ) );
            }
        }
    }
    
}
