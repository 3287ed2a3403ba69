/*
 * Reads the product's release and build strings once from a localizer and writes a startup banner
 * through a feedback channel. The banner gives product name, release and build, then the running
 * JVM's name, version and vendor from system properties. Localized "unavailable" text stays in
 * place only if reading those properties throws. For three products matched by localized long
 * name, it parses the Java specification version as a float and warns when it is below the
 * supported minimum.
 */
package com.dorratra.introscope.install;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;

public final class IntroscopeVersion implements IVersion {
	/**
	 * Both final fields must still be assigned, so they are set to null here.
	 */
	private IntroscopeVersion() {
		fReleaseString = null;
		fBuildNumberString = null;
	}
	
	/**
	 * Both strings are resolved once here; the getters return these fixed values.
	 */
	public IntroscopeVersion(IStringLocalizer localizer) {
		fReleaseString = localizer.IStringLocalizer_getLocalizedString("Release_String_Key");
		fBuildNumberString = localizer.IStringLocalizer_getLocalizedString("Build_Number_String_Key");
	}
	
	public String IVersion_getBuildNumberString() {
		return fBuildNumberString;
	}
	
	public String IVersion_getReleaseString() {
		return fReleaseString;
	}
	
	public String IVersion_getReleaseAndBuildString(IStringLocalizer localizer) {
		return localizer.IStringLocalizer_getFormattedLocalizedString(
			"FormattedIntroscopeReleaseAndBuildString",
			IVersion_getReleaseString(),
			IVersion_getBuildNumberString());
	}
		
	public void IVersion_writeProductVersionBanner(
			IStringLocalizer localizer,
			IModuleFeedbackChannel feedback,
			String productName) {
		String productTypeString = productName;
		feedback.info(
				localizer.IStringLocalizer_getFormattedLocalizedString(
						"FormattedProductNameAndReleaseAndBuildString", 
						productTypeString,
						IVersion_getReleaseAndBuildString(localizer)
				)
		);
		
		String javaVMFullVersionString = localizer.IStringLocalizer_getLocalizedString("JavaVMVersionUnavailableString");
		String javaVMVersionString = localizer.IStringLocalizer_getLocalizedString("JavaVMVersionUnavailableString");
		String javaVMVendorString = localizer.IStringLocalizer_getLocalizedString("JavaVMVendorUnavailableString");
		
		try { javaVMVendorString = System.getProperty("java.vendor"); } catch (Throwable e) { }
		try { 
			// The VM name and java.version are joined by a space inside double quotes.
			javaVMFullVersionString = "\"" + System.getProperty("java.vm.name") + " " + System.getProperty("java.version") + "\"";
			javaVMVersionString = System.getProperty("java.specification.version"); 
		} catch (Throwable e) {	}
		
		feedback.info(localizer.IStringLocalizer_getFormattedLocalizedString(
			"FormattedJavaVersionAndVendorString",
			javaVMFullVersionString,
			javaVMVendorString));

		// productName must be non-null here, or equals throws NullPointerException.
		if(productName.equals(localizer.IStringLocalizer_getLocalizedString("Introscope_Enterprise_Manager_Long_Name")) 
				|| productName.equals(localizer.IStringLocalizer_getLocalizedString("Introscope_WebView_Long_Name")) 
				|| productName.equals(localizer.IStringLocalizer_getLocalizedString("Introscope_Workstation_Long_Name"))) {
			// support JRE version >= 1.7
			try {
				// For example, "1.6" parses to 1.6 and triggers the warning, while "11" parses to
				// 11.0 and passes; a non-numeric value goes to the catch.
				float vmVersion = Float.parseFloat(javaVMVersionString); 
				if (vmVersion < kSupportedJREVersion) {  
					feedback.warn(localizer.IStringLocalizer_getFormattedLocalizedString("JavaVMVersion_Warning", Float.toString(kSupportedJREVersion) + ".x"));
				}
			} catch(NumberFormatException e) {
				feedback.warn(localizer.IStringLocalizer_getLocalizedString("JavaVMSpecVersionUnavailable"));
			}
		}
	}

	private final String fReleaseString;
	private final String fBuildNumberString;
	/**
	 * Float.toString renders this as "1.7", so the warning shows "1.7.x".
	 */
	private final float kSupportedJREVersion = 1.7F;

}
