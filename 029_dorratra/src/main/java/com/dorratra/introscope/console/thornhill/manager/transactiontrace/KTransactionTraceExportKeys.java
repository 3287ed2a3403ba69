/*
 * Constants naming the export resource bundle and the property keys that list the trace export
 * formats and describe each one.
 */
package com.dorratra.introscope.console.thornhill.manager.transactiontrace;

public class KTransactionTraceExportKeys
{
   /**
    * Built from this class's package name plus ".TransactionTraceExport", so the name follows the
    * class if the package moves.
    */
   static public final String kResourceBundleName = KTransactionTraceExportKeys.class.getPackage().getName() + ".TransactionTraceExport";
	
	static public final String kExportFormats              = "introscope.workstation.transactiontracer.export.formats";
   static public final String kExportFormat = "introscope.workstation.transactiontracer.export.format";
	static public final String kExportFormatXSL 			= "xsl";
	static public final String kExportFormatDescription	= "description";
	static public final String kExportFormatExtension     = "extension";
}
