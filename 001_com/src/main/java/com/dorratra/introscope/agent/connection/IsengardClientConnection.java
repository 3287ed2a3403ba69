/*
 * Wraps one Isengard client built for an agent, fixing its credential, listener, class loader and
 * thread factory at construction. The constructor only builds the client; opening the link is left
 * to connect, and tearDownConnection closes it. In between, callers can reach the client's main
 * post office and register beans in its bean container.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.agent.util.AgentResourceClassLoader;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.api.IIsengardClient;
import com.dorratra.isengard.api.IsengardClient;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.isengard.container.BeanContainerCore;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.thread.IThreadFactory;

import java.io.IOException;

public class IsengardClientConnection {

	private final IModuleFeedbackChannel fFeedback;
	private final IsengardClient fIsengardClient;
	private final IIsengardClient fConnectionListener;
	private final String fClientTransportString;

	public IsengardClientConnection(TransportConfiguration transportConfig, ServerInstanceLocator serverLocator,
			String credential, IThreadFactory threadFactory, IModuleFeedbackChannel feedback,
			IIsengardClient connectionListener) throws IOException, IsengardException {

		fFeedback = feedback;
		// The listener and feedback must be stored before createClient runs, because createClient
		// reads fConnectionListener and, through getFeedbackChannel, fFeedback; assigned later
		// they would reach the client as null.
		fConnectionListener = connectionListener;
		fIsengardClient = createClient(transportConfig, serverLocator, threadFactory, credential);
		// Kept as "host:port", for example "localhost:5001", taken from the locator used to build
		// the client.
		fClientTransportString = serverLocator.getHostName() + ":" + serverLocator.getPort();
	}

	public void connect() throws IOException {
		// Registry caching is switched off on the client just before every connect call.
		fIsengardClient.setCacheRegistry(false);
		fIsengardClient.connect();
	}

	public PostOffice getPostOffice() {
		return fIsengardClient.getMainPO();
	}

	public void tearDownConnection() {
		fIsengardClient.close();
	}

	public String getClientTransportString() {
		return fClientTransportString;
	}

	@SuppressWarnings("rawtypes")
	public void addBean(Class beanClass, Object param) throws BeanActivationException {
		// The descriptor is the initial one for beanClass under the name "controller", with param
		// attached as its instance data before it is added.
		IsengardBeanDescriptor des = IsengardBeanDescriptor.getInitialBeanDescriptor("controller", beanClass);
		des.setInstanceData(param);
		IsengardClient client = fIsengardClient;
		BeanContainerCore core = client.getBeanContainer();
		core.addBean(des);
	}

	private IsengardClient createClient(TransportConfiguration transportConfig, ServerInstanceLocator serverLocator,
			IThreadFactory threadFactory, String credential) throws IsengardException {

		// A null or zero-length credential is replaced by a fixed built-in default, so the client
		// never receives an empty one.
		if (credential == null || credential.length() == 0) {
			credential = "DEFAULT_AGENT_CREDENTIAL_PLACEHOLDER"; // default credential
		}
		return new IsengardClient(getFeedbackChannel(), "Agent", credential, transportConfig, serverLocator,
				fConnectionListener, AgentResourceClassLoader.getInstance(), threadFactory);
	}

	private IModuleFeedbackChannel getFeedbackChannel() {
		return fFeedback;
	}

	public boolean isConnected() {
		return fIsengardClient != null && fIsengardClient.isConnected();
	}
}
