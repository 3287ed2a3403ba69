package com.dorratra.introscope.spec.server.beans.construct;

import com.dorratra.introscope.spec.metric.NameException;
import com.dorratra.introscope.spec.server.ConstructInUseException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ConstructNotModifiableException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.ESEBundleDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEConstructDescriptorPlusID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.io.IOException;

/**
 * This interface defines the operations that can performed with modifiable
 * ESEs, such as working with bundles
 */
@Deprecated
public interface IConstructService extends IMessageService {

    /**
     * Creates a new construct of the correct type and adds it to the list of
     * ESEs
     * 
     * @param aToken The session token
     * @param aConstructType The construct type
     * @param aDescriptor A descriptor to populate the new construct
     * @param aPurpose Why the construct is being created
     * @return An ESE descriptor containing the construct and the new ID of the
     *         construct
     * @throws ConnectionException if the connectin cannot be established
     * @throws NameException if the name of the construct is invalid
     * @throws ESEDescriptorException if the passed in descriptor is invalid
     * @throws ConstructNotFoundException if a referenced construct does not
     *             exist
     * @throws ConstructNotModifiableException if the target construct is not
     *             modifiable
     * @throws ESEPermissionException if the session does not have the required
     *             permissions to perform the action
     * @throws IllegalSessionException if the session is invalid
     */
    @Deprecated
    ESEConstructDescriptorPlusID createNewConstruct(SessionToken aToken, ItemType aConstructType, IDescriptor aDescriptor, int aPurpose) throws ConnectionException, NameException,
            ESEDescriptorException, ConstructNotFoundException, ConstructNotModifiableException, ESEPermissionException, IllegalSessionException;

    /**
     * Update an existing construct's ESEDescriptor
     * 
     * @param aToken The session token
     * @param aConstructID The construct ID
     * @param aOldDescriptor The old descriptor
     * @param aNewDescriptor The new descriptor
     * @throws ConnectionException if the connectin cannot be established
     * @throws NameException if the name of the construct is invalid
     * @throws ESEDescriptorException if the passed in descriptor is invalid
     * @throws ConstructNotFoundException if a referenced construct does not
     *             exist
     * @throws ConstructNotModifiableException if the target construct is not
     *             modifiable
     * @throws ESEPermissionException if the session does not have the required
     *             permissions to perform the action
     * @throws IllegalSessionException if the session is invalid
     */
    @Deprecated
    void changeConstructDescriptor(SessionToken aToken, AESEConstructID aConstructID, IDescriptor aOldDescriptor, IDescriptor aNewDescriptor) throws ConnectionException,
            ConstructNotFoundException, ConstructNotModifiableException, NameException, ESEDescriptorException, ESEPermissionException, IllegalSessionException;

    /**
     * Destroys an existing construct
     * 
     * @param aToken The session token
     * @param aConstructID The constructID
     * @throws ConstructInUseException if the construct cannot be destroyed
     *             because its in use
     * @throws ESEPermissionException if the session does not have the required
     *             permissions to perform the action
     * @throws ConnectionException if the connection could not be established
     * @throws IllegalSessionException if the session is invalid
     * @throws ConstructNotFoundException if the construct does not exist
     * @throws ConstructNotModifiableException if the target construct is not
     *             modifiable
     */
    @Deprecated
    void destroyConstruct(SessionToken aToken, AESEConstructID aConstructID) throws ConnectionException, ConstructNotFoundException, ConstructNotModifiableException,
            ConstructInUseException, ESEPermissionException, ConstructNotFoundException, IllegalSessionException;

    /**
     * Clone a module ESE based off of an original module.
     * 
     * @param aToken The session token
     * @param aOriginalModuleID The original module ID to clone
     * @param aCloneDescriptor The bundle descriptor to create the clone
     * @param aPurpose The reason for cloning
     * @return The ESEModuleID of the cloned bundle ESE
     * @throws ConnectionException if the connection could not be established
     * @throws NameException if the name of the construct is invalid
     * @throws ESEDescriptorException if the passed in descriptor is invalid
     * @throws ConstructNotFoundException if a construct does not exist
     * @throws ConstructNotModifiableException if the construct is not modifiable
     * @throws IllegalSessionException if the session is invalid
     * @throws ESEPermissionException if the session does not have the required
     *             permissions to perform the action
     */
    @Deprecated
    ESEModuleID cloneModule(SessionToken aToken, ESEModuleID aOriginalModuleID, ESEBundleDescriptor aCloneDescriptor, int aPurpose) throws ConnectionException, NameException,
            ESEDescriptorException, ConstructNotFoundException, ConstructNotModifiableException, IllegalSessionException, ESEPermissionException;

    /**
     * Get the bytes for aResourceName in aExistingModuleID
     * 
     * @param aToken The Session token
     * @param aExistingModuleID The existing module in which the file exists
     * @param aResourceName The name of the resource
     * @return A byte array containing the file
     * @throws ConnectionException if the connection could not be established
     * @throws ESEPermissionException if the session does not have the required
     *             permissions to perform the action
     * @throws ConstructNotFoundException if the construct does not exist
     * @throws IllegalSessionException if the session is invalid
     */
    @Deprecated
    byte[] getBundleResource(SessionToken aToken, ESEModuleID aExistingModuleID, String aResourceName) throws ConnectionException, ConstructNotFoundException, ESEPermissionException,
            IllegalSessionException;

    /**
     * Add a bundle resource
     * 
     * @param aToken The session token
     * @param aModuleID The module to add the resource to
     * @param aFileName The file name
     * @param aFileBytes The bytes of the file
     * @return A file name
     * @throws ConnectionException if the connection could not be established
     * @throws ESEPermissionException if the session does not have the required
     *             permissions to perform the action
     * @throws ConstructNotFoundException if the construct does not exist
     * @throws IOException if bundle cannot be serialized
     * @throws IllegalSessionException if the session is invalid
     */
    @Deprecated
    String addBundleResource(SessionToken aToken, ESEModuleID aModuleID, String aFileName, byte[] aFileBytes) throws ConnectionException, ConstructNotFoundException,
            ESEPermissionException, IOException, IllegalSessionException;

    /**
     * Removes the bundle resource from a bundle
     */
    @Deprecated
    void removeBundleResource(SessionToken aToken, ESEModuleID aResourceToRemoveFrom, String aResourceName)
            throws ConnectionException, ConstructNotFoundException, ESEPermissionException, IOException, IllegalSessionException;
}
