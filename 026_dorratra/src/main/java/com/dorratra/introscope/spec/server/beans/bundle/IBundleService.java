/*
 * Declares a bundle service that extends the construct state service. Its keys are ESEModuleID
 * values, its descriptors are ESEBundleDescriptor values, and its constructs are domain-aware.
 * Module cloning and the resource methods take a SessionToken and work on one module ID.
 * getAllBundles takes no token and returns BundleName records, each holding a domain, jar file
 * name, bundle name and active flag.
 */
package com.dorratra.introscope.spec.server.beans.bundle;

import com.dorratra.introscope.spec.metric.NameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ConstructNotModifiableException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.beans.IConstructStateService;
import com.dorratra.introscope.spec.server.beans.IDomainAwareConstruct;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.ESEBundleDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.io.IOException;

/**
 * The generic parameters fix the key, descriptor and construct types for every state operation
 * inherited from IConstructStateService.
 */
public interface IBundleService extends IConstructStateService<ESEModuleID, ESEBundleDescriptor, IDomainAwareConstruct<ESEModuleID, ESEBundleDescriptor>>
{
    /**
     * Takes the ID of an existing module and a descriptor for the new one, and returns an
     * ESEModuleID. It can fail on naming, descriptor, lookup, modifiability, session or permission
     * grounds. The meaning of configuration is left to implementations.
     */
    public abstract ESEModuleID cloneModule(SessionToken token,
                                            ESEModuleID moduleIDToClone,
                                            ESEBundleDescriptor newModuleDescriptor,
                                            int configuration) throws ConnectionException,
                                                                      NameException,
                                                                      ESEDescriptorException,
                                                                      ConstructNotFoundException,
                                                                      ConstructNotModifiableException,
                                                                      IllegalSessionException, ESEPermissionException;

    /**
     * Add a managed bundle to the bundle's resources.
     */
    public abstract String addBundleResource(SessionToken sessionToken, ESEModuleID moduleID, String resourceName, byte[] data) throws ConnectionException,
                                                                                                                                      ConstructNotFoundException,
                                                                                                                              	 ESEPermissionException, 
                                                                                                                                      IOException, IllegalSessionException;

    /**
     * Retrieves a resource for a given bundle.
     * 
     * @param moduleID
     * @param resourceName
     * @exception ConnectionException
     * @exception ConstructNotFoundException
     * @exception ESEPermissionException
     * @exception IllegalSessionException
     * @return resource as a byte[]
     */
    public abstract byte[] getBundleResource(SessionToken sessionToken, ESEModuleID moduleID, String resourceName) throws ConnectionException,
                                                                                                                          ConstructNotFoundException,
                                                                                                                          	ESEPermissionException,
                                                                                                                          IllegalSessionException;

    /**
     * Retrieves a list of all of the <i>BundleName </i> objects for the enterprise.
     * 
     * @return an array of <b>BundleName </b> objects for the enterprise
     * @throws ConstructNotFoundException
     * @throws ESEPermissionException
     * @throws ConnectionException
     * @throws IllegalSessionException
     */
    public BundleName[] getAllBundles() throws ConnectionException, ConstructNotFoundException, ESEPermissionException, IllegalSessionException;

}
