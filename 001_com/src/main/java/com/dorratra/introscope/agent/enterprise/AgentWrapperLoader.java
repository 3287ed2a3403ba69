package com.dorratra.introscope.agent.enterprise;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Wraps the agent with the first "agentwrapper" plugin found, or returns the given agent
 * unchanged.
 */
final class AgentWrapperLoader
{
	private static final String kAgentWrapperPluginType = "agentwrapper"; //$NON-NLS-1$
	private static final int kCurrentAgentWrapperPluginVersion = 1;
	/**
	 * A wrapper entry point class needs a public constructor taking a single IAgent, the agent it
	 * decorates.
	 */
	private static final Class[] kAgentWrapperConstructorParameterTypes = new Class[] {
		IAgent.class
	};
	
	private final IModuleFeedbackChannel fFeedback;
	private final IStringLocalizer fLocalizer;
	private final ExtensionAdministrator fExtensionAdministrator;
	
	public AgentWrapperLoader(
		IModuleFeedbackChannel feedback,
		IStringLocalizer localizer,
		ExtensionAdministrator extensionAdministrator )
	{
		fFeedback = feedback;
		fLocalizer = localizer;
		fExtensionAdministrator = extensionAdministrator;
	}
	
	private IModuleFeedbackChannel getModuleFeedback()
	{
		return fFeedback;
	}
	
	private IStringLocalizer getStringLocalizer()
	{
		return fLocalizer;
	}
	
	public IAgent createAgentWrapper( final IAgent delegate )
	{
		//Get any client installed agent wrapper plugins.  Locate entry point class if present.
		//Instantiate using entry point class (which must implement IAgent).
		//The instance will wrap the default agent implementation, superceeding it so that commands/events flow proceeding
		//through the customer specified wrapper, using the wrapper as a decorator of implementations for features.
		
		//If there are no agent wrapper plugins located then just return the supplied delegate since it is the default.
		final IPlugin[] plugins = fExtensionAdministrator.getAgentPluginsByType( kAgentWrapperPluginType );
		// With no wrapper plugins the default agent is used as is.
		if(( plugins == null ) || ( plugins.length == 0 ))
		{
			return( delegate );
		}
		
		//If there are multiple agent wrapper plugins we can use then we just use the first one.  We ignore the rest.
		final IPlugin plugin = plugins[0];
		
		//Load the entry point class for the plugin, which implemented the new IAgent wrapper that we will create and return to the caller to use.
		final Class wrapperClass = ExtensionUtilities.loadEntryPointClass( getModuleFeedback(), getStringLocalizer(), plugin, kCurrentAgentWrapperPluginVersion, IAgent.class );
		// If the entry point class can't be loaded, falls through and the default agent is
		// returned.
		if( wrapperClass != null )
		{
			try
			{
				//locate the special constructor from which we will instantiate the wrapper agent class to return to the caller.
				final Constructor constructor = wrapperClass.getConstructor( kAgentWrapperConstructorParameterTypes );
				// The delegate is passed in so the wrapper can forward calls it doesn't override.
				return ( IAgent ) constructor.newInstance( new Object[] { delegate } );
			}
			catch( InvocationTargetException ite )
			{
				// Unwrapped so the log shows the exception thrown by the wrapper's constructor
				// itself.
				Throwable target = ite.getTargetException();
				getModuleFeedback()
					.error( 
						getStringLocalizer()
							.IStringLocalizer_getFormattedLocalizedString( 
								"Agent_Extension_Dynamic_Class_Instance_Creation_Error", wrapperClass.getName() ) );//$NON-NLS-1$
				getModuleFeedback().verbose( target );
			}
			catch( NoSuchMethodException nsme )
			{
				// The class has no public (IAgent) constructor; only the error message is logged.
				getModuleFeedback()
					.error( 
						getStringLocalizer()
						.IStringLocalizer_getFormattedLocalizedString( 
							"Agent_Extension_Dynamic_Class_Invalid_Constructor_Error", wrapperClass.getName() ) );//$NON-NLS-1$
			}
			catch( SecurityException se )
			{
				getModuleFeedback()
					.error( 
						getStringLocalizer()
						.IStringLocalizer_getFormattedLocalizedString( 
							"Agent_Extension_Dynamic_Class_Invalid_Constructor_Error", wrapperClass.getName() ) );//$NON-NLS-1$
			}
			catch( Throwable t )
			{
				// Any other failure, including a created object that isn't an IAgent, is logged
				// with its stack.
				getModuleFeedback()
					.error( 
						getStringLocalizer()
						.IStringLocalizer_getFormattedLocalizedString( 
							"Agent_Extension_Dynamic_Class_Instance_Creation_Error", wrapperClass.getName() ) );//$NON-NLS-1$
				getModuleFeedback().verbose( t );
			}
		}
		
		// Every failure path ends here, so the agent keeps running without a wrapper.
		return( delegate );
	}

}
