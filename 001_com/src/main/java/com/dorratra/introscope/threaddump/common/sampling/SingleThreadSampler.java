/*
 * Samples one thread's stack on a background timer and folds each sample into a shared
 * ThreadDumpGatherer. stop() cancels the timer, and dump(file) writes the call trees gathered so
 * far to a file.
 */
package com.dorratra.introscope.threaddump.common.sampling;

import com.dorratra.introscope.threaddump.common.ThreadDumpHelper;
import com.dorratra.introscope.threaddump.common.WilyThreadDump;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Timer;
import java.util.TimerTask;

public class SingleThreadSampler {
	private Timer fTimer;
	private Thread fThread;
	private ThreadDumpGatherer fSample = new ThreadDumpGatherer();
	private ThreadDumpHelper fHelper = new ThreadDumpHelper();
	
	public SingleThreadSampler(Thread thread) {
		fTimer = new Timer();
		fThread = thread;
 		// The first sample comes after 20 ms, then one every 20 ms at a fixed rate, on the Timer's
 		// own thread.
 		fTimer.scheduleAtFixedRate(new TimerTask() { public void run() {
 			WilyThreadDump dump = fHelper.getThreadDumpForThread("Sample", fThread);
 			// Locks the gatherer because dump() reads it from another thread.
 			synchronized (fSample) {
 				fSample.addThreadDump(dump);
 			}
 		}}, 20, 20);
	}

	public void stop()
	{
		fTimer.cancel();
	}
	
	public void dump(String file)
	{
		try {
		// Deletes any earlier file so each dump starts fresh.
		new File(file).delete();
		PrintStream printStream = new PrintStream(new FileOutputStream(file));
		printStream.println("\n\nNew Sample\n--------------------------");
		synchronized (fSample) {
			fSample.dump(printStream);
		}
		printStream.close();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
	}
	
}
