package com.dorratra.introscope.spec.server.beans.domain;

import com.dorratra.introscope.domain.DomainException;
import com.dorratra.introscope.permission.PermissionException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.beans.IConstructStateService;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.ESEAgentIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.ESEDomainDescriptor;
import com.dorratra.introscope.spec.server.id.ESEDomainID;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.List;

/**
 * Domain service built on the generic construct state service, with ESEDomainID and
 * ESEDomainDescriptor as keys and Domain as the construct type. Lookups by name or ID return null
 * when nothing matches rather than throwing. getAgentMappings and getAgents throw
 * ConstructNotFoundException for an unknown ID. Methods that change domains take a SessionToken
 * and can fail with PermissionException. addOrUpdateDomain is deprecated, while addDomain and
 * updateDomain take the same kind of arguments as separate calls. getDomains returns no particular
 * order; updateDomainSequence returns domains sorted by the new order.
 */
public interface IDomainService extends IConstructStateService<ESEDomainID, ESEDomainDescriptor, Domain> {

    /**
     * Get list of agentGroup names for a given domain
     * @param aName
     */
    public List<String> getAgentMappings(ESEDomainID aName) throws ConnectionException, ConstructNotFoundException;
    /**
     * Get an array descriptors of agents mapped to a domain
     * @param aName
     */
    public ESEAgentIntrinsics[] getAgents(ESEDomainID aName) throws ConnectionException, ConstructNotFoundException;
    /**
     * Looks up a domain by name, returns null if no such domain exists with that name
     * @param aName
     */
    public Domain getDomainByName(String aName) throws ConnectionException;
    /**
     * Looks up a domain by ID, returns null if no such domain exists with that ID
     * @param aDomainID
     */
    public Domain getDomain(ESEDomainID aDomainID) throws ConnectionException;
    /**
     * Takes no arguments and no SessionToken, like the other read-only lookups here, and returns a
     * single Domain.
     */
    public Domain getSuperDomain() throws ConnectionException;
    /**
     * Adds or updates a domain.
     */
    @Deprecated
    public Domain addOrUpdateDomain(SessionToken aSessionToken, String aName, String aDescription, String[] aAgentMappings) throws ConnectionException, DomainServiceException, PermissionException;

    /**
     * Delete the domain specified - this implicitly requires modify permissions for the given domain
     * @param aSessionToken
     * @param aDomain Identifies the domain to delete
     * @throws ConnectionException
     */
    public void deleteDomain(SessionToken aSessionToken, ESEDomainID aDomain) throws ConnectionException, PermissionException, ConstructNotFoundException, DomainException;

    /**
     * Return an unordered array of domains that are visible to the current session
     */
    public Domain[] getDomains() throws ConnectionException;
    /**
     * Set the order of domains and return domains sorted by the new order.
     * @param aSessionToken
     * @param aNewDomainOrder
     */
    public Domain[] updateDomainSequence(SessionToken aSessionToken, List<Domain> aNewDomainOrder) throws ConnectionException, DomainServiceException, PermissionException;

    /**
     * Adds a new domain with the specified parameters and returns the newly set up domain
     * @param aSessionToken
     * @param aName
     * @param aDescription
     * @param aAgentMappings
     */
    public Domain addDomain(SessionToken aSessionToken, String aName, String aDescription, String[] aAgentMappings) throws ConnectionException, DomainServiceException, PermissionException;

    /**
     * Updates an existing domain, returns null if no such domain exists with the given ID
     * @param aSessionToken
     * @param aOldDomainID
     * @param aDescription
     * @param aAgentMappings
     */
    public Domain updateDomain(SessionToken aSessionToken, ESEDomainID aOldDomainID, String aDescription, String[] aAgentMappings) throws ConnectionException,
            DomainServiceException, PermissionException;
}
