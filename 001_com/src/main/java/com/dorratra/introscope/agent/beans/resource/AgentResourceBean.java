/*
 * Returns the full contents of a file named by path, for a remote service request.
 */
package com.dorratra.introscope.agent.beans.resource;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.agent.beans.resource.IAgentResourceService;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.container.beans.AIsengardBean;
import org.quadevex.jxutil.io.StreamCopier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AgentResourceBean extends AIsengardBean implements IAgentResourceService {
	
	private IAgent fAgent;


	public void activate() throws IsengardException {
        fAgent = (IAgent) getBeanDescriptor().getInstanceData();        
	}

	/**
	 * Copies the whole file into memory and decodes the bytes with the platform default charset.
	 * The path is used as given, with no restriction on location, and a missing file raises
	 * FileNotFoundException.
	 */
	public String getResource(String path) throws IOException {
		File file = new File(path);
		if (!file.exists()) {
			throw new FileNotFoundException("Unable to find file " + path);
		}
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		InputStream iStream = new FileInputStream(file);
		StreamCopier.copy(iStream, outStream);
		iStream.close();
		outStream.close();
		return outStream.toString();
	}

}
