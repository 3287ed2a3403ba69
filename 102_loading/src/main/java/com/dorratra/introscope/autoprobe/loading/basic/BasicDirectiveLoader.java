/*
 * Adds the locations of configured directive files to a caller's master list. loadDirectives takes
 * each name from the inherited directive file array, resolves it to a location through the
 * inherited resource reader, and adds that location to the list passed in. The six-argument
 * constructor hands all settings to the superclass, which must hold the files and reader before
 * loadDirectives runs. getPrecedence returns the fixed value 3.
 */
package com.dorratra.introscope.autoprobe.loading.basic;

import com.dorratra.diagnos.cmp.directives.DirectivesException;
import com.dorratra.diagnos.cmp.directives.DirectivesFileList;
import com.dorratra.diagnos.cmp.directives.parser.DGParserException;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.autoprobe.loading.ADirectiveLoader;
import com.dorratra.util.resource.IResourceReader;
import com.dorratra.util.resource.InvalidResourceException;
import com.dorratra.util.text.IStringLocalizer;

import java.io.IOException;

/**
 * Adds the configured directive files, resolved through the resource reader, to the master directives list.
 */
public class BasicDirectiveLoader extends ADirectiveLoader {
    
    public BasicDirectiveLoader () {
        super ();
    }

    public BasicDirectiveLoader (IAgent agent, IStringLocalizer localizer, IResourceReader resourceReader, String directivesFileLocation, String[] directivesFiles, ICompilerPersonality personality) {
        super (agent, localizer, resourceReader, directivesFileLocation, directivesFiles, personality);
        
        return;
    }
        
    public void loadDirectives (DirectivesFileList masterList) throws InvalidResourceException, DirectivesException,
                                                               DGParserException, IOException
    {
        String[] dFiles = getDirectiveFiles();

        // A null array leaves the master list untouched, and an empty array adds nothing either;
        // the resolved entries keep the array's order.
        if (dFiles != null) {
            for (int i=0; i < dFiles.length; i++)
            {
                // The list receives the reader's resolved location, not the bare configured name.
                String fullPath = getResourceReader().IResourceReader_getResourceLocation(dFiles[i]);

                masterList.add(fullPath);
            }
        }
    }

    public int getPrecedence () {
        return 3;
    }
}
