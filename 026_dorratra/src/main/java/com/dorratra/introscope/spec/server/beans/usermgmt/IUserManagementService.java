package com.dorratra.introscope.spec.server.beans.usermgmt;

import com.dorratra.introscope.permission.PermissionException;
import com.dorratra.introscope.spec.server.beans.session.EncryptedPassword;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.user.LoginFailedException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.security.Principal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Interface for all of the features of the UserManagementService.
 */
public interface IUserManagementService extends IMessageService {
    /**
     * @param  principal  user name
     * @param  q  encrypted password
     * @return Principal object if the authentication succeeds
     * @throws LoginFailedException if the authentication fails
     */
    public Principal authenticate(UserKey principal, EncryptedPassword q)
		throws ConnectionException, LoginFailedException;

    /**
     * Retrieves all of the Realms
     * @param sessionToken A key indicating security context.
     * @return A List of ClientRealmInstances
     */
    List<ClientRealmInstance> getRealms(SessionToken sessionToken) throws ConnectionException, PermissionException;

    /**
     * @param sessionToken A key indicating security context.
     * @param realmID id of realm
     */
    Map<String, Object>
	getRealmProperties(
		SessionToken sessionToken,
		String realmID )
	    throws ConnectionException, UserMgmtException, PermissionException;


    /**
     * Retrieves RealmDescriptors for available Realm types to populate a client display with
     * information for creating a new realm (by realm type)
     * @param sessionToken A key indicating security context.
     * @return A Collection of the available RealmDescriptors
     */
    Collection<RealmDescriptor> getRealmTypes(SessionToken sessionToken) throws ConnectionException;

    /**
     * Creates a new Realm on the server and sets its properties
     * @param sessionToken  A key indicating security context.
     * @param realmInstance  the properties of the Realm
     */
    void createRealm(SessionToken sessionToken, ClientRealmInstance realmInstance)
		throws ConnectionException, UserMgmtException, PermissionException, UserException;

    /**
     * Applies new property values to a Realm on the server
     * @param realmID  the key to the realm
     * @param propValues  the new property values
     */
    void updateRealm(String realmID, Map<String, Object> propValues)
		 throws ConnectionException, UserMgmtException, UserException;


    /**
     * Deletes a Realm on the server
     * @param sessionToken  A key indicating security context.
     * @param realmID  the key to the realm
     */
    void deleteRealm(SessionToken sessionToken, String realmID)
    		throws ConnectionException, UserMgmtException, PermissionException;

    /**
     * Activates the specified Realm.
     * @param realmID the key to the realm
     * @return the active Realm
     */
    ClientRealmInstance activateRealm(SessionToken sessionToken, String realmID)
    		throws ConnectionException, UserMgmtException, PermissionException, UserException;

    /**
     * Deactivate the specified Realm
     * @param realmID the key to the realm
     * @return  the deactivated Realm.
     */
    ClientRealmInstance deactivateRealm(SessionToken sessionToken, String realmID)
    		throws ConnectionException, UserMgmtException, PermissionException;

    /**
     * Checks if a specified Realm is active
     */
    boolean isRealmActive(SessionToken sessionToken, String realmID)
    		throws ConnectionException, UserMgmtException, PermissionException;

    /**
     * Sets the order of the specified Realms
     * @param realmIDs the ids of the Realms in the order they should appear.
     * @return A List of ClientRealmInstances reflecting the new realm sequence
     */
    List<ClientRealmInstance> updateRealmSequence(SessionToken sessionToken, List<String> realmIDs)
		throws ConnectionException, PermissionException, UserMgmtException;

    /**
     * Creates a user in the given realm with the given password.
     * @param principal  the user to create
     * @param password  the user's password
     * @return the created user
     */
    User createUser(SessionToken sessionToken, String realmID,
		User principal, EncryptedPassword password)
    	throws ConnectionException, InvalidPrincipalException,
    		UserMgmtException, PermissionException;

    /**
     * Sets the password for a user in the given realm.
     * @param user  the user
     * @param password  the new password
     */
    public User setPassword(SessionToken sessionToken,
		String realmID, User user, EncryptedPassword password)
		throws ConnectionException, InvalidPrincipalException, StaleObjectException,
			PermissionException, UserMgmtException, UnsupportedOperationException,
			UserException;


    /**
     * Delete the specified User
     *
     * @param user the user to delete
     *
     * @throws InvalidPrincipalException  - user not found
     */
    void deleteUser(SessionToken sessionToken, String realmID,
		User user)
		throws ConnectionException, InvalidPrincipalException, StaleObjectException,
			PermissionException, UserMgmtException;

    /**
     * Takes one qualified name. The overload below takes the realm and the user name separately.
     * Both declare InvalidPrincipalException for a user that cannot be resolved.
     */
    User getUser(SessionToken sessionToken, String qualUserName)
    	throws ConnectionException, InvalidPrincipalException, PermissionException,
    		UserMgmtException;

    /**
     * realmID selects the realm, and userName is the name within it.
     */
    User getUser(SessionToken sessionToken, String realmID, String userName)
    	throws ConnectionException, InvalidPrincipalException, PermissionException,
    		UserMgmtException;

    /**
     * Has no realm argument; the two-argument overload restricts the listing to one realmID.
     */
    Collection<User> getUsers(SessionToken sessionToken)
    	throws ConnectionException, UserMgmtException, PermissionException;

    /**
     * Same result type as the overload above, limited to the given realmID.
     */
    Collection<User> getUsers(SessionToken sessionToken, String realmID)
    	throws ConnectionException, UserMgmtException, PermissionException;


    // group api start

    Collection<Group> getGroups(SessionToken sessionToken)
    	throws ConnectionException, UserMgmtException, PermissionException;

    /**
     * Realm-scoped form of getGroups; it returns full Group objects, whereas getGroupsForUser
     * returns GroupKeys only.
     */
    Collection<Group> getGroups(SessionToken sessionToken, String realmID)
    	throws ConnectionException, UserMgmtException, PermissionException;

    /**
     * Retrieves the requested group from a realm
     * @param realmID  the id of the realm
     * @param groupName The name of the group
     * @return a Group
     */
    Group getGroup(SessionToken sessionToken, String realmID, String groupName)
    	throws ConnectionException, UserMgmtException, InvalidPrincipalException,
    		PermissionException;

    /**
     * Retrieves the requested group by its qualified name.
     * @param qualGroupName  qualified name of the group
     * @return a Group
     */
    Group getGroup(SessionToken sessionToken, String qualGroupName)
    	throws ConnectionException, UserMgmtException, InvalidPrincipalException,
			PermissionException;


    /**
     * Returns a Collection of the Groups to which the given user belongs.
     * @param userKey  the key of the user
     * @return a Collection of GroupKeys of the Groups the specified user belongs to
     */
    Collection<GroupKey> getGroupsForUser(SessionToken sessionToken, String realmName, UserKey userKey)
    	throws ConnectionException, PermissionException, UserMgmtException;


    /**
     * Adds a Group in the given realm with the given description
     * @param qualifiedName  the key of the group to be added
     * @param description  the description of the group
     * @return created Group
     */
    Group addGroup(SessionToken sessionToken, String realmName,
		GroupKey qualifiedName, String description)
			throws ConnectionException, InvalidPrincipalException,
				UserMgmtException, PermissionException;


    /**
     * Returns the updated Group. Like setPassword and deleteUser, it declares
     * StaleObjectException, which addPrincipalToGroup and removePrincipalFromGroup do not.
     */
    Group updateGroupDesc(SessionToken sessionToken, String realmID,
		GroupKey key, String desc)
    	throws ConnectionException, InvalidPrincipalException, StaleObjectException,
			PermissionException, UserMgmtException;


    /**
     * Adds the given principal to the Group.
     *
     * @param groupKey  the key of the group
     * @param key  the key of the principal to add
     * @return the updated group
     * @throws InvalidPrincipalException  - group or user not found
     */
    Group addPrincipalToGroup(SessionToken sessionToken, String realmID,
		GroupKey groupKey, PrincipalKey key)
			throws ConnectionException, InvalidPrincipalException,
				UserMgmtException, PermissionException;


    /**
     * Removes the given principal from the Group.
     * @param groupKey  the key of the group
     * @param key  the key of the principal to remove
     * @return the updated group
     * @throws InvalidPrincipalException  - group or user not found
     */
    Group removePrincipalFromGroup(SessionToken sessionToken, String realmID,
		GroupKey groupKey, PrincipalKey key)
			throws ConnectionException, InvalidPrincipalException,
				UserMgmtException, PermissionException;


    /**
     * Delete the specified Group
     * @param group  the group to delete
     * @throws InvalidPrincipalException  - group not found
     */
    void deleteGroup(SessionToken sessionToken, String realmID, Group group)
    	throws ConnectionException, InvalidPrincipalException, UserMgmtException,
			PermissionException;


// group api end

    public PrincipalWithKey getPrincipal(SessionToken sessionToken, PrincipalKey key)
    	throws ConnectionException, InvalidPrincipalException, UserMgmtException,
			PermissionException;


    /**
     * Returns PrincipalKeys rather than loaded objects. Since addPrincipalToGroup accepts any
     * PrincipalKey, members may be user or group keys, and getPrincipal resolves each one.
     */
    public Collection<PrincipalKey> getGroupMembers(
    	SessionToken sessionToken, String realmID, GroupKey g)
    	throws ConnectionException, UserMgmtException, PermissionException;

    /**
     * Returns group names as plain strings, not GroupKeys. The realm parameter here is named realm
     * rather than realmID.
     */
    public List<String> getApplicationUserGroups(SessionToken sessionToken, String realm) throws ConnectionException, UserMgmtException, PermissionException;

    /**
     * Users and groups are passed as name strings, not keys. The parameter list is identical to
     * modifyAccessPolicy.
     */
    public void createAccessPolicy(SessionToken sessionToken,String realmProvider, String policyName, String policyPrivilege, boolean policyEnabled, boolean recursive, List<String> policyResources, List<String> policyAction, String description, List<String> users, List<String> groups) throws ConnectionException, UserMgmtException, PermissionException;
    /**
     * Same parameters in the same order as createAccessPolicy; keep the two signatures in step,
     * because callers may pass the same argument set to either.
     */
    public void modifyAccessPolicy(SessionToken sessionToken,String realmProvider, String policyName, String policyPrivilege, boolean policyEnabled, boolean recursive, List<String> policyResources, List<String> policyAction, String description, List<String> users, List<String> groups) throws ConnectionException, UserMgmtException, PermissionException;
    /**
     * Takes a list of policy names, so several policies can be removed in one call.
     */
    public void deleteAccessPolicy(SessionToken sessionToken,String realmProvider,List<String> policyNames) throws ConnectionException, UserMgmtException, PermissionException;
    public List<String> getActionsForResourceClass(SessionToken sessionToken, String realmProvider, String privilegeName) throws ConnectionException, UserMgmtException, PermissionException;

    /**
     * The single enableFlag applies to every policy named in policyNames.
     */
    public void enableDisableAccessPolicy(SessionToken sessionToken,String realmProvider,List<String> policyNames, boolean enableFlag) throws ConnectionException, UserMgmtException, PermissionException;

    /**
     * Narrows the match to one resourceName within the privilege. The overload below matches on
     * the privilege alone.
     */
    public List<SecurityAccessPolicy> getMatchingPoliciesByResource(SessionToken sessionToken, String realmProvider, String privilege, String resourceName) throws ConnectionException, UserMgmtException, PermissionException;
    public List<SecurityAccessPolicy> getMatchingPoliciesByResourceClass(SessionToken sessionToken, String realmProvider, String privilege) throws ConnectionException, UserMgmtException, PermissionException;
    /**
     * Looks up one policy by name within the given realmProvider.
     */
    public SecurityAccessPolicy getAccessPolicy(SessionToken sessionToken,String realmProvider, String policyName) throws ConnectionException, UserMgmtException, PermissionException;

    /**
     * Get the details of a user
     *
     * @param user  user's qualified name
     *
     * @return The user's details
     */
    public UserDetails getUserDetails(SessionToken sessionToken, String realmID, String user)
    	throws ConnectionException, UserMgmtException, PermissionException;



	/**
	 * The only call here that declares NoPermissioningRealmException. It is a subclass of
	 * UserMgmtException, so a caller's catch for it must come before any catch for
	 * UserMgmtException.
	 */
	boolean hasPermission(SessionToken sessionToken, UserKey user, String privilege, String resource, String action)
		throws NoPermissioningRealmException, ConnectionException, UserMgmtException, PermissionException;




	/**
	 * Looks up the realm of the given user.
	 * @param user the user name to look up
	 * @return a realm name
	 */
 	String checkUserExists(String user)	throws ConnectionException, UserMgmtException;


}
