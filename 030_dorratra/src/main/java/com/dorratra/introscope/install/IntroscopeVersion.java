/*
 * Reads the release, build number and build name from a string localizer once, at construction,
 * and serves them through the IVersion accessors. The banner method prints the product name with
 * release and build, then the running JVM's name, version and vendor taken from system properties.
 * For the three Introscope server and client products, it also parses the Java specification
 * version and warns when it is below the supported minimum or cannot be parsed.
 */
package com.dorratra.introscope.install;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;

/** This class provides the Introscope-specific version information. */
public final class IntroscopeVersion implements IVersion
{
  private final String fReleaseString;
  private final String fBuildNumberString;
  private final String fBuildNameString;

  /**
   * Lowest Java specification version accepted, compared as a float, so "1.8" passes and "1.6"
   * triggers the warning.
   */
  private final float kSupportedJREVersion = 1.7F;

  /** Creates a new version object. */
  private IntroscopeVersion()
  {
    // Fields are final, so this unused private constructor must still assign them; it gives an
    // object with no version text.
    fReleaseString = null;
    fBuildNumberString = null;
    fBuildNameString = null;
  }


  /** Creates a new Introscope version object. */
  public IntroscopeVersion( IStringLocalizer localizer )
  {
    // All three strings come from the localizer's resources rather than constants, so a build
    // changes them by changing the resource text.
    fReleaseString = localizer.IStringLocalizer_getLocalizedString( "Release_String_Key" );
    fBuildNumberString = localizer.IStringLocalizer_getLocalizedString( "Build_Number_String_Key" );
    fBuildNameString = localizer.IStringLocalizer_getLocalizedString( "Build_Name_String_Key" );
  }


  public String IVersion_getBuildNumberString()
  {
    return fBuildNumberString;
  }


  public String IVersion_getBuildNameString()
  {
    return fBuildNameString;
  }


  public String IVersion_getReleaseString()
  {
    return fReleaseString;
  }


  public String IVersion_getReleaseAndBuildString( IStringLocalizer localizer )
  {
    return localizer.IStringLocalizer_getFormattedLocalizedString( "FormattedIntroscopeReleaseAndBuildString",
                                                              IVersion_getReleaseString(), IVersion_getBuildNumberString() );
  }

  public String IVersion_getNameAndBuildString(IStringLocalizer localizer )
  {    
    // Reuses the release-and-build format key but fills its first slot with the build name instead
    // of the release.
    return localizer.IStringLocalizer_getFormattedLocalizedString( "FormattedIntroscopeReleaseAndBuildString",
        IVersion_getBuildNameString(), IVersion_getBuildNumberString() );
  }

  public void IVersion_writeProductVersionBanner( IStringLocalizer localizer, IModuleFeedbackChannel feedback, String productName )
  {
    feedback.info(localizer.IStringLocalizer_getFormattedLocalizedString( "FormattedProductNameAndReleaseAndBuildString",
                                                              productName, IVersion_getReleaseAndBuildString( localizer) ));

    // Localized fallbacks are kept if a property lookup below throws, for example under a
    // restrictive security manager. The spec version starts as the VM-version fallback text.
    String vmVersion = localizer.IStringLocalizer_getLocalizedString( "JavaVMVersionUnavailableString" );
    String vmSpecVersion = localizer.IStringLocalizer_getLocalizedString( "JavaVMVersionUnavailableString" );
    String vmVendor = localizer.IStringLocalizer_getLocalizedString( "JavaVMVendorUnavailableString" );
    
    try
    { vmVendor = System.getProperty( "java.vendor" ); } catch( Throwable e) { }
    try
    { vmVersion = "\""+System.getProperty( "java.vm.name" )+" "+System.getProperty( "java.version" )+"\""; 
      vmSpecVersion = System.getProperty( "java.specification.version" ); } catch( Throwable e ) {}                                                              
    
    feedback.info(localizer.IStringLocalizer_getFormattedLocalizedString( "FormattedJavaVersionAndVendorString", vmVersion, vmVendor ));

    // Check the specification version for enterprise, WebView and workstation. It must be at LEAST as high as kSupportedJREVersion.
    if( productName.equals(localizer.IStringLocalizer_getLocalizedString( "Introscope_Enterprise_Manager_Long_Name" )) ||
        productName.equals(localizer.IStringLocalizer_getLocalizedString( "Introscope_WebView_Long_Name" )) ||
        productName.equals(localizer.IStringLocalizer_getLocalizedString( "Introscope_Workstation_Long_Name" )))
    {
      // A spec version of "1.6" parses to 1.6F, which is below 1.7F and warns with "1.7.x"; "9"
      // parses to 9.0 and passes.
      try
      {
        float specVersion = (Float.parseFloat( vmSpecVersion ));
        if( specVersion < kSupportedJREVersion )
        {
          feedback.warn(localizer.IStringLocalizer_getFormattedLocalizedString( "JavaVMVersion_Warning", new StringBuilder().append(Float.toString( kSupportedJREVersion )).append(".x").toString() ));
        }
      }
      catch( NumberFormatException e )
      {
        // Reached when the text is not a plain float, such as "1.7.1" or the unreadable fallback
        // text.
        feedback.warn(localizer.IStringLocalizer_getLocalizedString( "JavaVMSpecVersionUnavailable" ));
      }
    }
  }

}
