/*
 * Collects the settings for a new bundle and turns them into an ESEBundleDescriptor when asked.
 * The name, initial activation and creation flags go to the superclass. The jar file name, agent
 * expressions, domain ID and writable domains are kept here. The generic descriptor entry point
 * hands off to the bundle-specific builder, so both return the same kind of freshly built object.
 * The jar file name and domain ID can be changed after construction, and each build reads their
 * current values.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.descriptor.AESEDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBundleDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.id.ESEDomainID;
import com.dorratra.introscope.util.LocalizedStringMap;

/**
 *	BundleCreationParameters class
 */
public class BundleCreationParameters extends AConstructCreationParameters {

	/**
	 * Starts true and has no setter, so every descriptor built from these parameters is marked
	 * editable.
	 */
	private boolean fEditable = true;
	private String fJarFileName;
	private IAgentNameSpecifierIgnoringDomain[] fAgentExpressions;
	private ESEDomainID fDomainID; 
	/**
	 * Holds the array passed in as availableDomains, and the getter hands back that same array
	 * reference.
	 */
	private ThornhillDomain[] fWriteableDomains;

	/**
	 *	Constructor for BundleCreationParameters
	 */
	public BundleCreationParameters(String name,boolean initiallyActive,int creationFlags,String jarFileName,IAgentNameSpecifierIgnoringDomain[] agentExpressions,ESEDomainID domainId,ThornhillDomain [] availableDomains) {
		super(name,initiallyActive,creationFlags);

		fJarFileName = jarFileName;
		fAgentExpressions = agentExpressions;
		fDomainID = domainId;
		fWriteableDomains = availableDomains;
	}

	public ThornhillDomain[] getWriteableDomains() {
		return fWriteableDomains;
	}

	private boolean getEditable() {
		return fEditable;
	}

	public String getJarFileName() {
		return fJarFileName;
	}
	
	public void setJarFileName(String jarFileName) {
		fJarFileName = jarFileName;
	}

	public IAgentNameSpecifierIgnoringDomain[] getAgentExpressions() {
		return fAgentExpressions;
	}

	public ESEDomainID getDomainID() {
		return fDomainID;
	}
	
	public void setDomainID(ESEDomainID domainID) {
		fDomainID = domainID;
	}
	
	public AESEDescriptor IConstructCreationParameters_getConcreteDescriptor() throws BadlyFormedNameException, ESEDescriptorException {
		return getESEBundleDescriptor();
	}
	
	public ESEBundleDescriptor getESEBundleDescriptor() throws BadlyFormedNameException, ESEDescriptorException {
		// Each call builds a new descriptor, wrapping the plain name in a LocalizedStringMap;
		// either constructor may raise the declared exceptions, which pass straight to the caller.
		return new ESEBundleDescriptor(new LocalizedStringMap( getName() ), getInitiallyActive(), getEditable(), getJarFileName(), getDomainID(), getAgentExpressions() );
	}
}/* BundleCreationParameters */
