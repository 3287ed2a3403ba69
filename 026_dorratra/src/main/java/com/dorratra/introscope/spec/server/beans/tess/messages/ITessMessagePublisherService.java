/*
 * Declares a message service that publishes typed messages. A caller picks one of the
 * MESSAGE_TYPE__ codes and passes its properties in a raw HashMap. It can also pick a
 * PUBLISH_SCOPE__ value through the three-argument sendMessage, or leave the scope to the
 * implementation with the two-argument form.
 */
package com.dorratra.introscope.spec.server.beans.tess.messages;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.HashMap;

public interface ITessMessagePublisherService extends IMessageService {

	
	/**
	 * Message type codes run from 1 to 19 with no gaps or repeats, so a new type should take the
	 * next unused number rather than reuse one already in meaning.
	 */
	public static final int MESSAGE_TYPE__RECORDING_START = 1;
	public static final int MESSAGE_TYPE__RECORDING_END = 2;
	public static final int MESSAGE_TYPE__MONITOR_SYNC_TRIGGERED = 3;
	public static final int MESSAGE_TYPE__BIZDEF_FILTER_UPDATE = 4;
	public static final int MESSAGE_TYPE__CHILD_SERVICE_START = 5;
	public static final int MESSAGE_TYPE__CHILD_SERVICE_STOP= 6;
	public static final int MESSAGE_TYPE__ENTITY_SERVICE_START = 7;
 	public static final int MESSAGE_TYPE__BIZ_EVENT_SETTINGS_CHANGE = 8;
	public static final int MESSAGE_TYPE__BIZ_EVENT_STATE_CHANGE = 9;
	public static final int MESSAGE_TYPE__CHILD_SERVICE_CHANGE = 10;
	public static final int MESSAGE_TYPE__INCIDENT_CHANGED = 11;
	public static final int MESSAGE_TYPE__CHILD_SERVICE_RESTART = 12;
	public static final int MESSAGE_TYPE__FIPS_SETTINGS_CHANGE = 13;
	public static final int MESSAGE_TYPE__CASE_SETTINGS_CHANGE = 14;
	public static final int MESSAGE_TYPE__MONITOR_ENABLED = 15;
	public static final int MESSAGE_TYPE__MONITOR_DISABLED = 16;
	public static final int MESSAGE_TYPE__CLOSE_ASSOCIATED_BIZ_EVENTS = 17;
	public static final int MESSAGE_TYPE__ENTITY_SERVICE_STOP = 18;
	public static final int MESSAGE_TYPE__DATABASE_CHANGED = 19;
	

	/**
	 * Scope codes are only for the publishScope argument of the three-argument sendMessage.
	 */
	public static final int PUBLISH_SCOPE__MOM_OR_STANDALONE_EM_ONLY = 1;
	public static final int PUBLISH_SCOPE__ALLEMS = 2;
	
    /**
     * No scope is passed here, so the implementing class alone decides where the message goes.
     */
    public void sendMessage(int messageType, HashMap messageProperties) throws ConnectionException;

    public void sendMessage(int messageType, HashMap messageProperties, int publishScope) throws ConnectionException;


}
