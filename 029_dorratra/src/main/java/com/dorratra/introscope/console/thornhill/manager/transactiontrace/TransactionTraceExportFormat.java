/*
 * Carries, through getters only, a description, a file extension and compiled XSLT templates that
 * together make up one export choice.
 */
package com.dorratra.introscope.console.thornhill.manager.transactiontrace;

import javax.xml.transform.Templates;

public class TransactionTraceExportFormat {
    private String      fDescription;
    private String      fExtension;
    private Templates   fTemplates;
    
    /**
     * The constructor is package-private, so formats are built inside this package, as the export
     * helper does.
     */
    TransactionTraceExportFormat( String description, String extension, Templates document ) {
        fDescription = description;
        fExtension = extension;
        fTemplates = document;
    }
    
    public String getDescription() {
        return fDescription;
    }
    
    public String getExtension() {
        return fExtension;
    }
    
    public Templates getTemplates() {
        return fTemplates;
    }

}
