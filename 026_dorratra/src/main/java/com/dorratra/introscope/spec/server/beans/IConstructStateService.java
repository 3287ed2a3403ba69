package com.dorratra.introscope.spec.server.beans;

import com.dorratra.introscope.spec.metric.NameException;
import com.dorratra.introscope.spec.server.ConstructInUseException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ConstructNotModifiableException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.Collection;
import java.util.Map;

/**
 * Interface for dealing with generic tracking of some form of Statistics
 * construct, as well as any descriptors for those constructs.
 * 
 */
public interface IConstructStateService<I extends AESEConstructID, D extends IDescriptor, T extends IConstruct<I, D>>
		extends IMessageService {
	/**
	 * Get the state of the construct corresponding to the specified identifier.
	 * 
	 * @param sessionToken
	 *            for the current logged on user that the requester is acting on
	 * @param constructID
	 *            the identifier for the construct
	 * @return the state object corresponding to the construct with the given
	 *         identifier
	 * 
	 * @throws ConnectionException
	 *             error in communication
	 */
	public T getConstructByID(SessionToken sessionToken, I constructID)
			throws ConnectionException, IllegalSessionException,
			ConstructNotFoundException;

	/**
	 * Gets the set of constructs whose IDs match the specifier given.
	 * 
	 * @param sessionToken
	 *            for the current logged on user that the requester is acting on
	 * @param specifier
	 *            the {@link IConstructSpecifier} for which to search form
	 *            constructs
	 * @return the map of constructs whose IDs match the specifier, keyed by
	 *         construct ID
	 * @throws ConnectionException
	 * @throws IllegalSessionException
	 */
	public Map<I, T> getMatchingConstructs(SessionToken sessionToken,
			IConstructSpecifier specifier) throws ConnectionException,
			IllegalSessionException;

	/**
	 * The primary item that this {@link IConstructStateService} keeps track of.
	 * 
	 * 
	 * @throws ConnectionException
	 *             error in communication
	 * @return the ITEM_TYPE
	 */
	public ItemType getPrimaryItemType() throws ConnectionException;

	/**
	 * <p>
	 * The persisted strings that should be used to store the {@link FileCategory}
	 * for constructs tracked by this service.
	 * </p><p>
	 * The categories are used during import/export operations to segregate the import/export descriptors by category.
	 * </p> 
	 * @return the categories for this 
	 * @throws ConnectionException
	 *             error in communication
	 */
	public String[] getTrackedCategoryNames() throws ConnectionException;

	/**
	 * Gets all {@link IConstruct} tracked.
	 * 
	 * @param sessionToken
	 *            for the current logged on user that the requester is acting on
	 * @throws ConnectionException
	 *             error in communication
	 * @throws IllegalSessionException
	 * @return the {@link IConstruct constructs} tracked
	 */
	public Collection<T> getConstructs(SessionToken sessionToken)
			throws ConnectionException, IllegalSessionException;

	/**
	 * Create a new {@link IConstruct}.
	 * 
	 * @param sessionToken
	 *            for the current logged on user that the requester is acting on
	 * @param descriptor
	 *            the {@link IDescriptor} describing this new construct.
	 * @param flags
	 *            {@link ESEParameterFlags}
	 * 
	 * @throws ConnectionException
	 *             error in communication
	 * @return the created construct
	 * @throws NameException
	 *             Error in creating the name of the construct
	 * @throws ESEDescriptorException
	 *             the descriptor is not valid
	 * @throws ConstructNotFoundException
	 *             if the construct is not found.
	 * @throws ConstructNotModifiableException
	 *             if the construct is not modifiable.
	 * @throws ESEPermissionException
	 * @throws IllegalSessionException
	 */
	public T createNewConstruct(SessionToken sessionToken,
			IDescriptor descriptor, int flags) throws ConnectionException,
			NameException, ESEDescriptorException, ConstructNotFoundException,
			ConstructNotModifiableException, ESEPermissionException,
			IllegalSessionException;

	/**
	 * Destroy an existing {@link IConstruct}.
	 * 
	 * @param sessionToken
	 *            for the current logged on user that the requester is acting on
	 * @param constructID
	 *            the identifier for the construct. Representation of an
	 *            IConstruct.
	 * @throws ConnectionException
	 *             error in communication
	 */
	public void destroyConstruct(SessionToken sessionToken, I constructID)
			throws ConnectionException, ConstructNotFoundException,
			ConstructNotModifiableException, ConstructInUseException,
			ESEPermissionException, ConstructNotFoundException, IllegalSessionException;

	/**
	 * Change an existing {@link IConstruct}.
	 * 
	 * @param sessionToken
	 *            for the current logged on user that the requester is acting on
	 * @param constructID
	 *            {@link AESEConstructID}
	 * @param oldESEDescriptor
	 *            {@link IDescriptor}
	 * @param newESEDescriptor
	 *            new {@link IDescriptor}
	 * @return the changed construct.
	 * 
	 * @throws ConnectionException
	 *             communication error
	 * @throws ConstructNotFoundException
	 *             if the construct is not found.
	 * @throws ConstructNotModifiableException
	 *             if the construct is not modifiable.
	 * @throws NameException
	 * @throws ESEDescriptorException
	 * @throws ESEPermissionException
	 */
	public T changeConstructDescriptor(SessionToken sessionToken,
			I constructID, IDescriptor oldESEDescriptor,
			IDescriptor newESEDescriptor) throws ConnectionException,
			ConstructNotFoundException, ConstructNotModifiableException,
			NameException, ESEDescriptorException, ESEPermissionException, IllegalSessionException;

	/**
	 * Issue a construct query that will run asynchronously to the construct
	 * tracking service. The query will be run with a snapshot and consistent
	 * view of the data set and deliver the data to the {@link ConstructNotification}. After
	 * the matching snap shot data is delivered, the callback's
	 * {@link IConstructNotification#rewindComplete()} method will be invoked to indicate
	 * the delivered data is complete and "live" services should wake up.
	 * 
	 * @param sessionToken
	 *            for the current logged on user that the requester is acting on
	 * @param queryParams
	 *            {@link IConstructSpecifier}
	 * @param callback
	 *            to be notified of the construct data
	 * 
	 * @throws ConnectionException
	 * @throws EndpointNotFoundException
	 * @throws IllegalSessionException
	 */
	public void executeAsyncConstructsQuery(SessionToken sessionToken,
			IConstructSpecifier queryParams, ConstructNotification callback)
			throws ConnectionException, IllegalSessionException,
			EndpointNotFoundException;
}
