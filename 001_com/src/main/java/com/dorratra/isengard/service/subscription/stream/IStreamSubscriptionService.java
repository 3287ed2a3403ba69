package com.dorratra.isengard.service.subscription.stream;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.Address;

/**
 * Keeps the stream subscriptions and tells each one of the streams that match its pattern.
 */
public interface IStreamSubscriptionService extends IMessageService {
	/**
	 * @param pattern the pattern the stream names are matched against
	 * @param subscription the address of the {@link IStreamSubscription} to tell
	 */
	public void subscribeToStream(String pattern, Address subscription) throws ConnectionException, QuerySyntaxException;

	public void unsubscribeToStream(Address subscription) throws ConnectionException;
}
