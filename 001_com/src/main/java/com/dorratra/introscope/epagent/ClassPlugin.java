/*
 * Runs a configured Java class as an EPAgent plugin by calling its static main through reflection.
 * The constructor splits the configured string into a class name and arguments, resolves the class
 * through the config's lookup helper or Class.forName, picks the entry point and records the
 * configured string as a ":Class" metric. doRunPlugin then takes one of two paths. Plain
 * main(String[]) runs on the calling thread and its output is not read. main(String[],
 * PrintStream) runs on a separate ClassRunner thread, and its printed lines come back through a
 * pipe and go to EPAgent.parseResults one at a time.
 */
package com.dorratra.introscope.epagent;

import com.dorratra.introscope.epagent.api.DataRecorderFactory;
import com.dorratra.introscope.epagent.api.IllegalMetricNameException;
import com.dorratra.introscope.epagent.api.StringEventDataRecorder;
import com.dorratra.util.properties.IndexedProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ClassPlugin extends EPAPlugin
{
	/**
	 * Static main chosen in the constructor; it is never null once construction succeeds, because
	 * a missing entry point throws instead.
	 */
	private Method fMainEntryPoint;
	/**
	 * True only when the two-argument main(String[], PrintStream) was found; it decides which run
	 * path doRunPlugin takes.
	 */
	private boolean fUsesPrintStream = false;
	private String fClassName;
	private String[] fClassArgs;
    private StringEventDataRecorder fClassRecorder;
	
	ClassPlugin(IndexedProperties configProps, String myKey, String myName, String classAndArgs)
		throws IllegalConfigurationException
	{
		super(configProps,myKey,myName);

		// Separate any supplied arguments from the class and verify that the
		// class exists.
		String [] classAndArgArray = QuotedStringToStringArray(classAndArgs);
		// Element 0 of the split array is the class name and elements 1 to n-1 are copied into
		// classArgs; with only a class name, classArgs stays null here.
		String className = classAndArgArray[0];
		String [] classArgs = null;
		if (classAndArgArray.length > 1)
		{
		    int argCount = classAndArgArray.length - 1;
			classArgs = new String[argCount];
			System.arraycopy(classAndArgArray, 1, classArgs, 0, argCount);
		}
		
		Class theClass;
		try
		{
			theClass = EPAgent.GetInstance().getConfig().findClass(className);
			// Class.forName is the fallback when the lookup helper is absent or does not know the
			// class; only its ClassNotFoundException is turned into the localized configuration
			// error.
			if (theClass == null) theClass = Class.forName(className);
		}
		catch(ClassNotFoundException e)
		{
			String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString(
					"class_not_found_for_plugin_2P", 
					className, getName());
            throw new IllegalConfigurationException(s);
		}
		
		fClassName = className;
		// Replacing null with an empty array means main always receives a non-null String[].
		fClassArgs = (classArgs!=null) ? classArgs : new String[0];
		
		// The class plugin entry-point is main(String[]); if the class also
		// offers main(String[], PrintStream), that one is used and the plugin
		// reports its results through the supplied PrintStream.
		try
		{
			fMainEntryPoint = theClass.getMethod(
					"main", 
					new Class[]{String[].class,PrintStream.class});
			// Set only after getMethod succeeded, so a missing two-argument main leaves the flag
			// false and fMainEntryPoint null for the lookup below.
			fUsesPrintStream = true;
		}
		catch(NoSuchMethodException e)
		{
			// ignore
		}
			
		try
	    {
	        if (fMainEntryPoint == null)
	            fMainEntryPoint = theClass.getMethod(
						    "main", 
						    new Class[]{String[].class});
	    }
	    catch(NoSuchMethodException e)
	    {
	        String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString(
					"no_entry_point_1P", 
					getName());
        throw new IllegalConfigurationException(s);
	    }

        try
        {
            fClassRecorder = DataRecorderFactory.createStringEventDataRecorder(fThisPluginMetricPath + ":Class");
            // The full configured string, class and arguments together, is recorded once, at
            // construction time.
            fClassRecorder.recordDataPoint(classAndArgs);
        }
        catch (IllegalMetricNameException e)
        {
            throw new IllegalConfigurationException(e);
        }
	}

	/**
	 * Implementation of EPAPlugin will call this after we have whatever
	 * resources/preparation has been requested on our behalf. 
	 */
	protected void doRunPlugin()
	{
		if(fUsesPrintStream)
			runClassWithPrintStream();
		else
			runClass();
	}
	
	/**
	 * This method runs a <i>plugin</i> by invoking its main() entrypoint.
	 */
	private void runClass()
	{
	    try
	    {
			// The String[] is wrapped in an Object[] so that invoke passes it as main's single
			// argument instead of spreading its elements as separate arguments; the null target
			// works because main is static.
			fMainEntryPoint.invoke(null,new Object[]{fClassArgs});
	    }
		catch(InvocationTargetException t)
		{
			if(t.getTargetException() instanceof InterruptedException)
			{
				// this is expected behavior for a stalled plugin...
				// i.e. we interrupted it to shut it down
				EPAgent.GetFeedback().debug(
					fModule, 
					"Plugin: " +getName() +" got: " +t +" due to timeout");
			}
			else
			{
				String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString(
						"class_plugin_error_1P", 
						getName());
				EPAgent.GetFeedback().error(fModule, s, t);
			}
		}
		catch(Throwable t)
		{
			String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString(
				"class_plugin_error_1P", 
				getName());
			// Any other failure, such as an access or argument mismatch from reflection, is logged
			// here and does not escape runClass.
			EPAgent.GetFeedback().error(fModule, s, t);
		}
		finally
		{
			EPAgent.GetFeedback().debug(
				"Class plugin finished: " +fClassName);
		}
	}
	
	private void runClassWithPrintStream()
	{
		// The plugin writes into pos and this thread reads from pis, so the pipe carries the
		// plugin's printed text back to the agent.
		PipedOutputStream pos = new PipedOutputStream();
		PipedInputStream pis = new PipedInputStream();
		try
		{
			pos.connect(pis);
			pis.connect(pos);
		}
		catch(IOException e) { }
		
		// The plugin runs on its own thread because this thread must keep draining the pipe; a
		// PipedInputStream has a bounded buffer, so a writer without a reader would block once it
		// fills.
		Thread plugin = new Thread(new ClassRunner(
				fClassArgs,
				new PrintStream(pos)));
		plugin.start();
		
		String inString;
		BufferedReader inBuffer = new BufferedReader(new InputStreamReader(pis));
		try
		{
			// readLine returns null once ClassRunner's finally block closes the PrintStream, and
			// that ends the loop.
			while((inString=inBuffer.readLine())!=null)
			{
				inString=inString.trim();
				// Blank and whitespace-only lines are skipped; every other line is trimmed and
				// parsed as one result with the source "Plugin <name>".
				if(inString.length()==0) continue;
				EPAgent.GetFeedback().debug("Class plugin parsing line: " +inString +
						" from: " +fClassName);
				EPAgent.GetInstance().parseResults(
						"Plugin " +getName(), 
						inString);
			}
			inBuffer.close();
			pis.close();
		}
		catch(IOException e)
		{
			EPAgent.GetFeedback().debug(
				"Class plugin got IO error: " +e.getMessage());
		}
		
		// Interrupting after input ends reaches a plugin still running, for example one that
		// closed its output early; ClassRunner logs an InterruptedException from main at debug
		// level only.
		plugin.interrupt();
		EPAgent.GetFeedback().debug(
			"Class plugin finished: " +fClassName);
	}
	
	private class ClassRunner implements Runnable
	{
		PrintStream fPS;
		/**
		 * Element 0 holds the String[] of arguments and element 1 the PrintStream, matching
		 * main(String[], PrintStream); this array is passed to invoke as the full argument list.
		 */
		Object [] fMethodArgs = new Object[2];
		
		ClassRunner(String [] args, PrintStream ps)
		{
			fPS = ps;
			fMethodArgs[0] = args;
			fMethodArgs[1] = ps;
		}
		
		public void run() 
		{
		    try
		    {
				fMainEntryPoint.invoke(null,fMethodArgs);
		    }
			catch(InvocationTargetException t)
			{
				if(t.getTargetException() instanceof InterruptedException)
				{
					// this is expected behavior for a stalled plugin...
					// i.e. we interrupted it to shut it down
					EPAgent.GetFeedback().debug(
						fModule, 
						"Plugin: " +getName() +" got: " +t +" due to timeout");
				}
				else
				{
					String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString(
							"class_plugin_error_1P", 
							getName());
					EPAgent.GetFeedback().error(fModule, s, t);
				}
			}
			catch(Throwable t)
			{
				String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString(
					"class_plugin_error_1P", 
					getName());
				EPAgent.GetFeedback().error(fModule, s, t);
			}
			finally
			{
				// Closing the stream in finally, whatever main did, is what gives the reading
				// thread its end of input.
				fPS.close();
				EPAgent.GetFeedback().debug(
					"Class plugin finished: " +fClassName);
			}
		}
		
	}
}
