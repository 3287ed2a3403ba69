/*
 * Base for socket factories. It holds the properties and feedback channel given at construction,
 * both checked to be non-null, and gives subclasses a copy of the properties, the channel and a
 * shared module tag. Socket creation is left to subclasses; this class supplies a fallback type
 * name and the default port.
 */
package com.dorratra.isengard.postofficehub.link.net;

import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;

/**
 * All socket factories should derive from this class.
 */
public abstract class ASocketFactory implements ISocketFactory
{
	/**
	 * Shared by every factory built without properties; it is never handed out directly, because
	 * getProperties copies it.
	 */
	private static final IndexedProperties kEmptyProperties = new IndexedProperties();

	private static final Module sModule = Module.kIsengardMessaging;

	private IndexedProperties fProperties;
	private IModuleFeedbackChannel fFeedback;

	private final int kDefaultPort = 5001;

	public ASocketFactory( IModuleFeedbackChannel feedback )
	{
		this (kEmptyProperties, feedback);
	}

	public ASocketFactory( IndexedProperties properties, IModuleFeedbackChannel feedback )
	{
		CheckParameter.notNull( "Properties", properties );
		CheckParameter.notNull( "Feedback Channel", feedback );
		fProperties = properties;
		fFeedback = feedback;
		// getSocketType is called during construction, so a subclass override's value appears in
		// this debug message.
		if (feedback.isDebugEnabled( sModule ))
			feedback.debug( sModule, "Creating " + getSocketType() + " client socket factory." );
	}

	@Override
	public String getSocketType(){return "unknown";}

	protected final IndexedProperties getProperties()
	{
		// Returns a new object filled by putAll, so adding or removing entries in it leaves
		// fProperties unchanged.
		IndexedProperties result = new IndexedProperties();
		result.putAll( fProperties );
		return result;
	}

	protected final IModuleFeedbackChannel getFeedbackChannel(){return fFeedback;}

	protected final Module getModule(){return sModule;}

	@Override
	public int getPort()
	{
		// Every instance reports 5001 unless a subclass overrides getPort.
		return kDefaultPort;
	}
}
