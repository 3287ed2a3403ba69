/*
 * Runs commands against an Enterprise Manager from the command line. main chooses a mode from the
 * first argument: no argument pings the connection and prints usage, "usage" only prints usage,
 * "-i" reads commands line by line from standard input, and anything else is run once. Each run
 * parses logon credentials, logs on, looks up the remote ICommandLineWorkstationService and
 * submits the arguments asynchronously. The submission carries a callback notification and a
 * CLWClientService for local file access. run then blocks until the callback reports completion
 * and returns its status as the exit code, with logoff always following in run's finally block.
 */
package com.dorratra.introscope.clws;

import com.dorratra.introscope.clws.protocol.LogonCredentials;
import com.dorratra.introscope.clws.protocol.LogonCredentialsParser;
import com.dorratra.introscope.spec.server.beans.clw.CommandNotification;
import com.dorratra.introscope.spec.server.beans.clw.DefaultCommandNotification;
import com.dorratra.introscope.spec.server.beans.clw.ICommandLineWorkstationService;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Properties;

public class CommandLineWorkstation
{
	/**
	 * Names a system property that, when set, points the service lookup at a given location
	 * instead of the default one.
	 */
	private static final String CLW_SERVICE_SYSTEM_PROPERTY = "com.dorratra.introscope.clw.service";
    private final static String CLW_DEBUG_PROPERTY = "introscope.clw.debug";
	/**
	 * Local property forwarded to the Enterprise Manager by getLocalProperties.
	 */
	private static final String kShowDynamicInstrumentationAPI = "introscope.showAllDynamicInstrumentationAPI";

	public static void main( String[] args ) throws Exception
	{
	    // When out.file is set, standard output and standard error are both redirected into that
	    // one file for the rest of the process.
	    String fileOut = System.getProperty( "out.file" );
        FileOutputStream fStream = null;
	    if ( fileOut != null )
	    {
	        fStream = new FileOutputStream( fileOut );
    	    PrintStream printStream = new PrintStream( fStream );
    	    System.setErr( printStream );
    	    System.setOut( printStream );
	    }
		try
		{
			int result = 0;
			if ( args.length == 0 )
			{
				// With no arguments, usage is shown whether the ping succeeds or fails, because
				// suppressusage is not consulted here.
				ping( true, false );
			}
			else if ( args[ 0 ] != null && args[ 0 ].equals("usage") )
	        {
                // "usage" exits with 0 without contacting the Enterprise Manager.
                usage();
                System.exit( 0 );
            }
			else
			{
			    // Credentials are checked before any command runs. Usage appears only if the ping
			    // fails and -Dsuppressusage=true is not set.
			    ping( false, getSystemBooleanProperty ( "suppressusage" ) );
				if ( args[ 0 ] != null && args[ 0 ].equals( "-i" ) )
				{
				    interactiveMode();
				}
				else
				{
                    result = run( args, true );
                }
			}

			// The exit code is the command's return status, or 0 after interactive mode ends at
			// end of input.
			System.exit( result );
		}
		catch ( ConnectionException ce )
		{
			// Connection failures print only the message and exit with -2. Any other Throwable
			// prints the arguments and a stack trace and exits with -1.
			System.err.println( ce.getMessage() );
			System.exit( -2 );
		}
		catch ( Throwable t )
		{
			System.err.println( "Unable to complete the requested command: " + Arrays.asList( args ) );
			t.printStackTrace( System.err );
			System.exit( -1 );
		}
        finally
        {
            if ( fStream != null )
            {
                fStream.close();
            }
        }
	}
	
	
    
    /**
     * Only "true", in any letter case, gives true; an unset property or any other value gives
     * false.
     */
    private static boolean getSystemBooleanProperty ( String key )
    {
        String val = System.getProperty ( key );
        if ( val != null && val.equalsIgnoreCase( "true" ) )
        {
            return  true;
        }
        return false;
    }


	/*
	 * Pings the EM connection to ensure credentials are valid
     * display - whether to display the usage when the ping succeeds
	 */
	private static void ping( boolean display, boolean suppressUsage ) throws Exception
	{
	    String args [] = {"help"};
	    try
        {
            LogonCredentials logonCredentials = new LogonCredentials();
            new LogonCredentialsParser().parseInto( logonCredentials );
            logonCredentials.pingConnection();

            if ( display && !suppressUsage )
            {
                usage();
            }		            
        }
       catch(Exception e)
        {
            // On failure usage is printed unless suppressed, and the exception is rethrown so that
            // main maps it to an exit code.
            if ( !suppressUsage )
            {
                usage();
            }
            throw e;
        }
    }
	


	private static void interactiveMode() throws Exception
	{
	    int result = 0;
        // Reads standard input with the platform default charset.
        BufferedReader commandInput = new BufferedReader( new InputStreamReader( System.in ) );
        String command = commandInput.readLine();

        // An empty or absent first line prints a hint to stderr and exits with 1.
        if ( command == null || command.equals( "" ) )
        {
            System.err.println("Enter a command to execute, or 'help' for a list of commands.");
            System.exit( 1 );
        }
        
        // result changes only after run, and a nonzero result exits inside the loop, so in
        // practice the loop ends at end of input.
        while( command != null && result == 0 )
        {
            // A prefix match after lowercasing, so "Exit", "quit now" and "exiting" all end the
            // process with status 0.
            if ( command.toLowerCase().matches( "(exit.*|quit.*)" ) )
            {
	            System.exit( result );
            }
            else if ( command.toLowerCase().matches( "usage" ) )
            {
    	        usage();
            }
            else if ( command.length() > 0 && !command.matches( "\\s*#.*" ) )
            {
                // The whole line becomes a single argument. Each command gets its own credentials
                // parse, logon and logoff through run.
                result = run( new String[] { command }, true );
                
                if ( result != 0 )
                {
                    System.exit( result );
                }
                
                // A command starting with shutdown ends the session once it has run successfully.
                if ( command.toLowerCase().matches( "(shutdown.*)" ) )
                {
                    System.exit( result );
                }
            }
            
            command = commandInput.readLine();
        }
	}
	
	/**
	 * Builds the whole help text with the platform line separator and prints it to standard output
	 * in one call.
	 */
	private static void usage() {
        final String LINE = System.getProperty( "line.separator" );
        StringBuffer usageBuffer = new StringBuffer();
        usageBuffer.append( LINE + LINE + "Usage: java -Xmx128M <EM_logon> <Trace_props> -jar CLWorkstation.jar <Arguments>" );
        usageBuffer.append( LINE + LINE + "Where:" )
            .append( LINE + LINE + "-Xmx128M" )
                .append( LINE + "    " + "Sets the Java heap size, preventing java.lang.OutOfMemoryError" )
                .append( LINE + "    " + "errors that might otherwise occur." )
            .append( LINE + LINE + "<EM_logon>" )
                .append( LINE + "    " + "defines the Enterprise Manager logon information:" )
                .append( LINE + "    " + "    " + "-Duser=<user name>     Defaults to 'Admin' if unspecified." )
                .append( LINE + "    " + "    " + "-Dpassword=<password>  Defaults to empty string if unspecified." )
                .append( LINE + "    " + "    " + "-Dhost=<EM host/IP>    Defaults to 'localhost' if unspecified." )
                .append( LINE + "    " + "    " + "-Dport=<EM port>       Defaults to 5001 if unspecified." )
                .append( LINE + "    " + "    " + "-Dsuppressusage=<true | false> Use this option to suppress usage display when execution failed." );            
        usageBuffer.append( LINE + LINE + "<Trace_props>" )
                .append( LINE + "    " + "defines Transaction Trace session properties:" )
                .append( LINE + "    " + "    " + "-Dintroscope.clw.tt.filename=< file name>" )
                .append( LINE + "    " + "    " + "    " + "Specifies the file name (not the full path) of the" )
                .append( LINE + "    " + "    " + "    " + "transaction trace output file. Use in conjunction with the" )
                .append( LINE + "    " + "    " + "    " + "introscope.clw.tt.dirname property to specify an output directory." )
                .append( LINE + "    " + "    " + "-Dintroscope.clw.tt.dirname=<directory>" )
                .append( LINE + "    " + "    " + "    " + "Use this option to specify the directory to which CLW writes" )
                .append( LINE + "    " + "    " + "    " + "transaction trace output. If the directory does not exist," )
                .append( LINE + "    " + "    " + "    " + "the current working directory is used." )
                .append( LINE + "    " + "    " + "-Dintroscope.clw.tt.console=<true | false>" )
                .append( LINE + "    " + "    " + "    " + "Use this option to redirect Transaction session output" )
                .append( LINE + "    " + "    " + "    " + "to the command line shell." )                
                .append( LINE + "    " + "    " + "-Dintroscope.clw.tt.encoding=< file encoding>" )
                .append( LINE + "    " + "    " + "    " + "Use this option to specify Transaction session file encoding." )              
                .append( LINE + "    " + "    " + "-Dintroscope.clw.debug=true" )
                .append( LINE + "    " + "    " + "    " + "Use this option to generate debug output to console and logfile." );
        usageBuffer.append( LINE + LINE + "    " + "Note that the following Transaction session properties are deprecated:" )
                .append( LINE + "    " + "    " + "-Dtxn.file=< file name>" )
                .append( LINE + "    " + "    " + "    " + "Deprecated. Please use introscope.clw.tt.filename." )
                .append( LINE + "    " + "    " + "-Dwily.ps.clw.tt.console=<true | false>" )
                .append( LINE + "    " + "    " + "    " + "Deprecated. Please use introscope.clw.tt.console." )                
                .append( LINE + "    " + "    " + "-Dwily.ps.clw.tt.dirname=<directory>" )
                .append( LINE + "    " + "    " + "    " + "Deprecated. Please use introscope.clw.tt.dirname." )                                
                .append( LINE + "    " + "    " + "-Dwily.ps.clw.tt.encoding=< file encoding>" )
                .append( LINE + "    " + "    " + "    " + "Deprecated. Please use introscope.clw.tt.encoding." );                
        usageBuffer.append( LINE + LINE + "<Arguments>" )
                .append( LINE + "    " + "Program arguments consist of < usage | -i | <command> >, where:" )
                .append( LINE + "    " + "    " + "usage" )
                .append( LINE + "    " + "    " + "    " + "Prints usage for Command Line Workstation." )
                .append( LINE + "    " + "    " + "-i" )
                .append( LINE + "    " + "    " + "    " + "Runs Command Line Workstation in interactive mode." )
                .append( LINE + "    " + "    " + "<command>" )
                .append( LINE + "    " + "    " + "    " + "is a CLW command. The 'help' command lists all valid commands." )
                .append( LINE + "    " + "    " + "    " + "All commands are case sensitive." );
        usageBuffer.append( LINE + LINE + "Examples:" )
                .append( LINE + "    " + "java -jar CLWorkstation.jar help" )
                .append( LINE + "    " + "    " + "Prints a list of all command types." )
                .append( LINE + "    " + "java -jar CLWorkstation.jar -i" )
                .append( LINE + "    " + "    " + "Initiates an interactive Command Line Workstation prompt that accepts" )
                .append( LINE + "    " + "    " + "valid commands. To exit the prompt, type 'exit' or 'quit'." )
                .append( LINE + "    " + "java -jar CLWorkstation.jar list agents matching (.*)" )
                .append( LINE + "    " + "    " + "Prints a list of all Agents connected to the Enterprise Manager." )
                .append( LINE + "    " + "java -jar CLWorkstation.jar list report templates matching .+ in")
                .append( LINE + "    " + "management modules matching .+" )
                .append( LINE + "    " + "    " + "Prints a list of all reports in all management modules." );
        usageBuffer.append( LINE + LINE + "For a detailed explanation of this utility's full functionality set, see the" )
                .append( LINE + "Command Line Workstation Reference section of the Introscope Configuration and" )                
                .append( LINE + "Administration Guide." );
	    
	    System.out.println( usageBuffer );

    }
	
	/**
	 * Writers over System.out and System.err, handed to the callback notification in execute.
	 */
	private PrintWriter err;
	private PrintWriter out;
	private ILogonCredentials logonCredentials;
	/**
	 * Set only after logon succeeds. It guards both repeated logon in init and the call in logoff.
	 */
	private boolean initialized;
	private ISessionHandle enterpriseManager;
    private ApplicationFeedback fFeedback;
    /**
     * When false, command output from the service is dropped by CustomCommandNotification.
     */
    private boolean fDisplay = true;
	
	public CommandLineWorkstation ( ILogonCredentials logonCredentials ) {
	    this( logonCredentials, true );
	}
	
    public CommandLineWorkstation ( ILogonCredentials logonCredentials, boolean display ) {
        // Feedback channel named "CLW", without buffering, passed to logon in init.
        fFeedback = new ApplicationFeedback( "CLW" );
        fFeedback.setShouldBuffer( false );
        // With introscope.clw.debug=true, the CLW logger logs at DEBUG to the console and to a
        // rolling IntroscopeCLW.log. The log file is capped at 200MB with four backups, and
        // messages do not pass to parent loggers.
        if ( getSystemBooleanProperty ( CLW_DEBUG_PROPERTY ) )
        {
            Properties props = new Properties();
            props.put( "log4j.additivity.CLW", "false" );
            props.put( "log4j.appender.console", "com.dorratra.org.apache.log4j.ConsoleAppender" );
            props.put( "log4j.appender.console.layout", "com.dorratra.org.apache.log4j.PatternLayout" );
            props.put( "log4j.appender.console.layout.ConversionPattern", "%d{M/dd/yy hh:mm:ss a z} [%-3p] [%c] %m%n" );
            props.put( "log4j.appender.logfile", "com.dorratra.org.apache.log4j.RollingFileAppender" );
            props.put( "log4j.appender.logfile.layout", "com.dorratra.org.apache.log4j.PatternLayout" );
            props.put( "log4j.appender.logfile.layout.ConversionPattern", "%d{M/dd/yy hh:mm:ss a z} [%-3p] [%c] %m%n" );
            props.put( "log4j.appender.logfile.MaxBackupIndex", "4" );
            props.put( "log4j.appender.logfile.MaxFileSize","200MB" );
            props.put( "log4j.logger.CLW", "DEBUG, console, logfile" );
            props.put( "log4j.appender.logfile.File", "IntroscopeCLW.log" );
            fFeedback.setConfiguration( props );
        }
        this.logonCredentials = logonCredentials;
        out = new PrintWriter( System.out );
        err = new PrintWriter( System.err );        
        fDisplay = display;
    }
	
	/**
	 * Same as run(args, true).
	 */
	public static int run( String[] args ) throws Exception
    {
        return run( args, true );
    }
	
    public static int run( String[] args, boolean display ) throws Exception
	{
	    // Credentials are parsed afresh on each call, so nothing is shared between runs.
	    LogonCredentials logonCredentials = new LogonCredentials();
        new LogonCredentialsParser().parseInto( logonCredentials );
        CommandLineWorkstation emCommand = new CommandLineWorkstation( logonCredentials, display );
	    try
	    {
	        return emCommand.execute( args );
	    }
	    finally
	    {
	        // Logoff runs even when execute throws, and does nothing if logon never completed.
	        emCommand.logoff();
	    }
	}

    public void logoff() throws Exception
    {
        if ( initialized )
        {
            enterpriseManager.logoff();
        }
    }	


    /**
     * synchronized plus the flag allows at most one logon per instance. If logon throws,
     * initialized stays false and a later call retries.
     */
    private synchronized void init() throws IncorrectVersionException, InvalidLogonCredentialsException,
            IOException, IsengardException
    {
        if ( !initialized )
        {
            enterpriseManager = logonCredentials.logon( getFeedback() );
            initialized = true;
        }
    }

    private IModuleFeedbackChannel getFeedback()
    {
        return fFeedback;
    }

    private ICommandLineWorkstationService getCommandLineService() throws Exception
    {
        // Both branches read enterpriseManager, so init must have run first.
        String serviceLocation = System.getProperty( CLW_SERVICE_SYSTEM_PROPERTY );
        if ( serviceLocation == null )
        {
        	PostOffice postOffice = enterpriseManager.getPostOffice();	
        	// Static cache of the interface Class, shared with the other branch and filled by
        	// whichever lookup happens first.
        	Class c = workstationServiceClass;
        	if(c == null )
        	{
        	  try
              {
                 c = Class.forName( "com.dorratra.introscope.spec.server.beans.clw.ICommandLineWorkstationService" );
              }
              catch ( ClassNotFoundException cnfe )
              {
                 throw new NoClassDefFoundError( cnfe.getMessage() );
              }
              workstationServiceClass = c;
        	}
        	return (ICommandLineWorkstationService)MessageServiceFactory.getService( postOffice,c);        	
        }
        else
        {
            try
            {
            	PostOffice postOffice = enterpriseManager.getPostOffice();	
            	Class c = workstationServiceClass;
            	if(c == null )
            	{
            	  try
                  {
                     c = Class.forName( "com.dorratra.introscope.spec.server.beans.clw.ICommandLineWorkstationService" );
                  }
                  catch ( ClassNotFoundException cnfe )
                  {
                     throw new NoClassDefFoundError( cnfe.getMessage() );
                  }
                  workstationServiceClass = c;
            	}
            	return (ICommandLineWorkstationService)MessageServiceFactory.getService( postOffice,c,serviceLocation);	
            }
            catch ( ServiceException e )
            {
                // When the lookup at the given location fails, a message naming the location is
                // written to err before the exception is rethrown.
                new PrintWriter( err ).println( MessageFormat.format( "Unable to find a command line service at location \"{0}\"",
                                                                      serviceLocation ) );
                throw e;
            }
        }
    }
    static Class workstationServiceClass;
    

    public int execute( String[] args ) throws Exception
    {
       // Order matters: init sets enterpriseManager, which supplies the service lookup, the post
       // office and the session token.
       init();
       
       final ICommandLineWorkstationService clwService = getCommandLineService();
        CustomCommandNotification callbackNotification = new CustomCommandNotification( out, err, fDisplay );
        // A CLWClientService is registered on the same post office and given to the
        // CommandNotification alongside the callback. This gives the command a local file and
        // property handler for this session.
        CLWClientService service = new CLWClientService( enterpriseManager.getPostOffice() );
        CommandNotification notification = new CommandNotification( enterpriseManager.getPostOffice(), callbackNotification, service );
        
        // Returns without waiting; the command's output and completion arrive through the
        // notification.
        clwService.executeAsyncCommand( enterpriseManager.getSessionToken(), args, notification, getLocalProperties() );
        
        // Blocks until completion is signalled, and only afterwards is the return status read.
        callbackNotification.waitForCommandCompletion();
        
        return callbackNotification.getReturnStatus();
    }
    
    
    /**
     * Get all local properties required for CLW commands
     * 
     * @return all properties required for CLW commands
     */
    private Properties getLocalProperties()
    {
    	// Only the dynamic instrumentation switch is forwarded, and only when it is set. If
    	// reading it raises a SecurityException, an empty set is sent.
    	Properties result = new Properties();

    	// pass the dynamic instrumentation API switch on to the EM
        try
        {
            String localPropertyDynamicInstrumentationValue = System.getProperty( kShowDynamicInstrumentationAPI );

            if ( localPropertyDynamicInstrumentationValue != null )
            {
            	result.setProperty( kShowDynamicInstrumentationAPI, localPropertyDynamicInstrumentationValue );
            }
        }
        catch ( SecurityException e )
        {
            // ignore
        }

        return result;
    }


    
    /**
     * As an inner class it can reach the outer fields, but it keeps its own display flag, passed
     * in from execute.
     */
    private class CustomCommandNotification extends DefaultCommandNotification {
        
        private boolean fDisplay = true;
        
        public CustomCommandNotification( Writer outputWriter, Writer errorWriter, boolean display )
        {
            super( outputWriter, errorWriter );
            fDisplay = display;
        }

        /**
         * Only normal command output is gated; all other notifications keep the
         * DefaultCommandNotification behaviour.
         */
        public void noticeCommandOutput(char[] output) {
            if ( fDisplay )
            {
                super.noticeCommandOutput( output );
            }
        };
       
        
    }
}
