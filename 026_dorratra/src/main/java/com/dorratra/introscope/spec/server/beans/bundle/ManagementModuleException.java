package com.dorratra.introscope.spec.server.beans.bundle;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * ManagementModuleException is used as the base class for ManagementModuleExceptions throughout the ManagementModule code.
 */
public class ManagementModuleException extends ESEException
{

    	/**
    	 * A fixed value keeps serialized instances readable after the class changes.
    	 */
    	private static final long serialVersionUID = -4710761880380780188L;
    	
    	/**
         * Construct exception with localized user message
         *
         * @param userMessage The user message object
         */
        public ManagementModuleException( ILocalizableMessage userMessage )
        {
          super( userMessage );
        }


        /**
         * Construct exception with internal features
         *
         * @param internalMessage The internal message.
         * @param userMessage     The user message object
         */
        public ManagementModuleException( String internalMessage, ILocalizableMessage userMessage )
        {
            super(internalMessage, userMessage );
        }

        /**
         * Construct exception with cause and internal features
         *
         * @param internalMessage The internal message.
         * @param cause           Causing exception
         * @param userMessage     The user message object
         */
        public ManagementModuleException( String internalMessage, Throwable cause, ILocalizableMessage userMessage )
        {
          super(internalMessage, cause, userMessage );
        }

        /**
         * Construct exception with localized user message and cause
         *
         * @param cause       Causing exception
         * @param userMessage The user message object
         */
        public ManagementModuleException( Throwable cause, ILocalizableMessage userMessage )
        {
          super( cause, userMessage );
        }

        /**
         * Construct an ManagementModuleException with an ESEException
         *
         * @param t - the exception to be wrapped
         */
        public ManagementModuleException( ESEException t )
        {
          // Java picks this overload only when the argument's static type is ESEException. A
          // Throwable-typed variable holding one goes to the Throwable constructor instead.
          super(t);
        }

        /**
         * Construct exception with throwable
         * @param t throwable that caused the exception
         */
        public ManagementModuleException( Throwable t )
        {
            super(t);
        }
        
}
