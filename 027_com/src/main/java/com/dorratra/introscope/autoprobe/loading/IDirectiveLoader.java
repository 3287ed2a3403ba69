/*
 * Contract every directive loader meets: add its directives to a shared master list, report a
 * precedence number, and expose a file-name array that can be replaced.
 */
package com.dorratra.introscope.autoprobe.loading;

import com.dorratra.diagnos.cmp.directives.DirectivesException;
import com.dorratra.diagnos.cmp.directives.DirectivesFileList;
import com.dorratra.diagnos.cmp.directives.parser.DGParserException;
import com.dorratra.util.resource.InvalidResourceException;

import java.io.FileNotFoundException;
import java.io.IOException;

public interface IDirectiveLoader 
{
	/**
	 * Fixed name string shared by all implementers.
	 */
	public static final String kSignedJARExtensionName = "Introscope Signed JAR Directive Loader";
	
	public void loadDirectives(final DirectivesFileList masterList) throws InvalidResourceException, DirectivesException, FileNotFoundException,
			IOException, DGParserException;
	
	public int getPrecedence();
	
	public String[] getDirectiveFiles();
	
	public void updateDirectiveFiles(String[] newFiles);
}
