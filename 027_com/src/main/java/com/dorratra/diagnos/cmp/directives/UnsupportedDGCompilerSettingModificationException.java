/*
 * A checked exception that declares no constructors or fields except serialVersionUID.
 */
package com.dorratra.diagnos.cmp.directives;

public class UnsupportedDGCompilerSettingModificationException extends Exception
	{
	private static final long serialVersionUID = 8776956814258216011L;
	}
