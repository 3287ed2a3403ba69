package com.dorratra.util.interactivecommand;

import com.dorratra.util.texthelp.IHelpProviderListSupplier;
import com.dorratra.util.texthelp.ISingleCommandHelpProvider;
import com.dorratra.util.texthelp.TextualHelpProvider;
import com.dorratra.utilities.properties.Messages;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Parses command strings and dispatches them to the registered
 * interactive commands.
 */
class InteractiveCommandParser {

	/**
	 * Keys are command names upper-cased with Locale.US, so registering a second command whose
	 * name differs only in case replaces the first.
	 */
	private final Hashtable fCommandMap = new Hashtable();
	private final String fDelim;


	/**
	 * Every character of delim is a separator for StringTokenizer, and runs of separators
	 * collapse, so an argument can never be empty.
	 */
	InteractiveCommandParser( String delim ) {
		fDelim = delim;
	}

	
	public synchronized void registerCommand(
		IInteractiveCommand c )
	{
		// Doesn't matter which case the command is in, we'll convert all
		// incoming commands to upper case before looking them up.
		//
		String casedString = c.IInteractiveCommand_getName().toUpperCase( Locale.US );
		fCommandMap.put( casedString, c );
	}


	/**
	 * Parse and execute a command string.
	 * 
	 */
	public synchronized String executeCommandString(
		String s)
		throws InteractiveCommandException
	{
			
		// A string tokenizer as an easy (minimal) command string parser.
		// Unclear what will happen if command contains double quotes, etc.
		//
		StringTokenizer commandEnum = new StringTokenizer( s, fDelim );
		
		// So we don't have to use exceptions to handle an empty string.
		//
		if( !commandEnum.hasMoreElements() )
		{
			// Reached both for an empty string and for one made only of delimiter characters.
			throw new InteractiveCommandException (Messages
				.getString("InteractiveCommandParser.EmptyCommandError_Log")); //$NON-NLS-1$
		}

		// Extract the command name (always the first token in the string)
		//
		String commandString = (String) commandEnum.nextElement();
		
		// Enforce case insensitivity for command names.
		//
		String casedString = commandString.toUpperCase( Locale.US );
		
		// Extract the corresponding command
		//
		IInteractiveCommand command
			= (IInteractiveCommand) fCommandMap.get( casedString );
			
		// In case the caller looked up an invalid command name 
		//
		if( command == null )
		{
			// The message shows the name as the user typed it, not the upper-cased lookup key.
			throw new InteractiveCommandException
			(
				Messages.getString ("InteractiveCommandParser.InteractiveCommandException_Log") //$NON-NLS-1$
				+ commandString
			);
		}

		// Now suck out the arguments to the command.
		//
		Vector strings = new Vector();
		while( commandEnum.hasMoreElements() )
		{
			String nextString = (String) commandEnum.nextElement();
			strings.addElement( nextString );
		}
		// A command given with no arguments gets a zero-length array, never null.
		String [] commands = new String[ strings.size() ];
		strings.copyInto( commands );

		// Argument validation is left to the concrete commands.
		return command.IInteractiveCommand_executeCommand( commands );
	}

	
	/**
	 * Each registered command must also be an ISingleCommandHelpProvider, or copyInto throws
	 * ArrayStoreException. Help order follows Hashtable enumeration, not registration order.
	 */
	private class CommandHelpListSupplier
		implements IHelpProviderListSupplier
	{
		public ISingleCommandHelpProvider [] ICommandListSupplier_getHelpProviders(
			)
		{
			Enumeration commands = fCommandMap.elements();
			Vector bag = new Vector();
			while( commands.hasMoreElements() )
			{
				bag.addElement(
					commands.nextElement()
					);
			}
			
			ISingleCommandHelpProvider [] result = new ISingleCommandHelpProvider[ bag.size() ];
			bag.copyInto( result );
			return result;
		}
	}
	
	
	public
		void printHelp(
			PrintWriter outputChannel
			)
	{
		TextualHelpProvider helpProvider = new TextualHelpProvider(
			new CommandHelpListSupplier()
			);
		helpProvider.printHelp( outputChannel );
		// Flushed here so the help text appears even when the writer buffers.
		outputChannel.flush();
		
	}
}
