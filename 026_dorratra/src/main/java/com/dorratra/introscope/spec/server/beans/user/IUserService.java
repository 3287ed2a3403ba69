/*
 * Declares a session-scoped message service for reading and writing per-user preference properties
 * and for reading permissions and visible domain specifiers. Every method takes a SessionToken
 * first and declares IllegalSessionException, so a caller needs a session before any call. Most
 * operations appear twice, once plainly named and once with an RUser_ prefix and an identical
 * signature. setIndexedPreferenceProperty exists only in its RUser_ form, and the two domain
 * specifier getters exist only in plain form. Preferences are either single name/value strings or
 * indexed groups addressed by a tag array and returned as String[][].
 */
package com.dorratra.introscope.spec.server.beans.user;

import com.dorratra.introscope.spec.server.DuplicateIndexedPropertyException;
import com.dorratra.introscope.spec.server.IllegalPropertyChangeException;
import com.dorratra.introscope.spec.server.PermissionPair;
import com.dorratra.introscope.spec.server.UncheckedException;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.io.IOException;

public interface IUserService extends IMessageService {

	public  String getName(SessionToken token) throws ConnectionException, IllegalSessionException;
	
	public  String RUser_getName(SessionToken token)
		throws ConnectionException, IllegalSessionException;
	
	public  String getPreferenceProperty(SessionToken token, String name)
		throws ConnectionException, UncheckedException, ConnectionException, IllegalSessionException;
	
	public  String RUser_getPreferenceProperty(SessionToken token, String name)
		throws ConnectionException, UncheckedException, ConnectionException, IllegalSessionException;
		
	/**
	 * Reads indexed preferences for the given tags as String[][], the same shape that
	 * RUser_setIndexedPreferenceProperty accepts as val.
	 */
	public  String[][] getIndexedPreferenceProperty(SessionToken token, String [] tag)
		throws ConnectionException, UncheckedException, ConnectionException, IllegalSessionException;
	
	public  String[][] RUser_getIndexedPreferenceProperty(SessionToken token, String [] tag)
		throws ConnectionException, UncheckedException, ConnectionException, IllegalSessionException;

	/**
	 * Setters also declare IOException, which none of the getters here do.
	 */
	public  void setPreferenceProperty(SessionToken token, String name, String value)
		throws ConnectionException,IOException, UncheckedException, ConnectionException, IllegalSessionException;
	
	public  void RUser_setPreferenceProperty(SessionToken token, String name, String value)
		throws ConnectionException,IOException, UncheckedException, ConnectionException, IllegalSessionException;
	
	public  void RUser_setIndexedPreferenceProperty(SessionToken token, String[] tag, String[][] val)
		throws ConnectionException,IOException, UncheckedException, ConnectionException, IllegalSessionException;
	
	/**
	 * Takes tags and values as two one-dimensional arrays, unlike the String[][] setters. The
	 * overwrite flag and DuplicateIndexedPropertyException are the only duplicate handling the
	 * signature exposes.
	 */
	public  void addIndexedProperties(
		SessionToken token,
		String[] groupTags,
		String[] groupVals,
		boolean overwrite)
			throws
				ConnectionException,
				IOException,
				UncheckedException,
				ConnectionException,
				DuplicateIndexedPropertyException, IllegalSessionException;
	
	public void RUser_addIndexedProperties(
		SessionToken token,
		String[] groupTags,
		String[] groupVals,
		boolean overwrite)
			throws
				ConnectionException,
				IOException,
				UncheckedException,
				ConnectionException,
				DuplicateIndexedPropertyException, IllegalSessionException;

	/**
	 * Takes expectedValues in the same String[][] shape as values, and is the only setter pair
	 * that declares IllegalPropertyChangeException.
	 */
	public void setIndexedPreferencePropertyWithCheck(
		SessionToken token,
		String[] tags,
		String[][] values,
		String[][] expectedValues)
			throws
				ConnectionException,
				IOException,
				UncheckedException,
				ConnectionException,
				IllegalPropertyChangeException, IllegalSessionException;
	
	public void RUser_setIndexedPreferencePropertyWithCheck(
			SessionToken token,
			String[] tags,
			String[][] values,
			String[][] expectedValues)
				throws
					ConnectionException,
					IOException,
					UncheckedException,
					ConnectionException,
					IllegalPropertyChangeException, IllegalSessionException;
		
	/**
	 * Returns the session's permissions as an array of PermissionPair.
	 */
	public PermissionPair[] getPermissions(SessionToken token)
		throws ConnectionException, UncheckedException, ConnectionException, IllegalSessionException;
	
	public PermissionPair[] RUser_getPermissions(SessionToken token)
		throws ConnectionException, UncheckedException, ConnectionException, IllegalSessionException;
	

	/**
	 * This getter and the next one have no RUser_ counterpart and return an IDomainSpecifier
	 * rather than strings.
	 */
	public IDomainSpecifier getVisibleDomainSpecifier(SessionToken token)
		throws UncheckedException, ConnectionException, IllegalSessionException;
	
	public IDomainSpecifier getTransactionTracerVisibleDomainSpecifier(SessionToken token)
	throws UncheckedException, ConnectionException, IllegalSessionException;
	
}
