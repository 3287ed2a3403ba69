/*
 * Gives the version text, either as the fixed English string "Diagnos Version 2" or through a
 * localizer that receives the version number as argument 0 of its template.
 */
package com.dorratra.diagnos.cmp;

import com.dorratra.util.text.IStringLocalizer;

public class DGVersion {
    public static final int kDiagnosVersion = 2;
    private static final String kDiagnosVersionPrefix = "Diagnos Version ";
    
    public static final String getVersionString() {
        return kDiagnosVersionPrefix + String.valueOf( kDiagnosVersion );
    }
    
    public static final String getVersionString (IStringLocalizer localizer) {
    	return localizer.IStringLocalizer_getFormattedLocalizedString ("Diagnos_Version_Text",
    																   /* 0=version number */ String.valueOf( kDiagnosVersion ));
    }
}
