package com.dorratra.introscope.threaddump.common.sampling;

import com.dorratra.introscope.threaddump.common.ThreadDumpHelper;
import com.dorratra.introscope.threaddump.common.WilyThreadDump;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.callback.ICallbackConnectorCloseNotification;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.clock.MasterClock;

/**
 * Generates periodic thread samples based on a rate and number
 * of samples.  
 */
public class ThreadSampler implements Runnable {
	public final static String kSampleThreadName = "Wily Thread Sampler";
	
	private int fMSRate;
	private ThreadSampleCallback fCallback;
	private volatile boolean fKeepRunning;
	private PostOffice fPO;
	private long fEndTime;
	
	/**
	 * The constructor kicks off the sampling thread and then returns.
	 */
	public ThreadSampler(PostOffice po, int number, int msRate, ThreadSampleCallback callback) {
		fMSRate = msRate;
		fCallback = callback;
		fPO = po;
		fKeepRunning = true;
		// Sampling window length: 10 samples at 500 ms give 5000 ms. The product is int math and
		// overflows past Integer.MAX_VALUE.
		fEndTime = MasterClock.currentTimeMillis() + (number * msRate);

		Thread t = new Thread(this, kSampleThreadName);
		// Max priority keeps the sampling interval close to msRate while other threads are busy.
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
	}
	
	/**
	 * Stops the sampling loop early.
	 */
	public void kill() {
		fKeepRunning = false;
	}
	
	/** 
	 * Actual work done by the thread sampler
	 */
	public void run() {
		ThreadDumpGatherer sample = new ThreadDumpGatherer();
		ThreadDumpHelper helper = new ThreadDumpHelper();
		
		try {
			// Closing the connector stops the loop through kill(), but the gathered sample is
			// still sent.
			ThreadSampleCallbackConnector connector = new ThreadSampleCallbackConnector(fPO, fCallback, new ICallbackConnectorCloseNotification() { public void closing(CallbackConnector connector) { kill(); } });
			
			while(fKeepRunning && MasterClock.currentTimeMillis() < fEndTime) {
				long startTime = System.currentTimeMillis();
				WilyThreadDump dump = helper.getDumpForGatherer("Sample");
				sample.addThreadDump(dump);
	
				// Dump time is subtracted so the period stays near fMSRate. A dump slower than the
				// rate gives fewer samples than requested, with at least a 1 ms pause.
				long sleepTime = fMSRate - (System.currentTimeMillis() - startTime);
				if(sleepTime < 1)
					sleepTime = 1;
				Thread.sleep(sleepTime);
			}
			((IThreadSampleCallback)connector.getInterface()).sampleFinished(sample);
			connector.close();
		} catch (EndpointNotFoundException e1) {
		} catch (InterruptedException e) {
		} catch (ConnectionException e) {
		}
	}

	/**
	 * Takes samples on this thread directly.
	 * @param number Total number of samples to generate
	 * @param intervalMS Delay between samples in milliseconds
	 */
	public static ThreadDumpGatherer getSamples(int number, int intervalMS) throws InterruptedException {
		ThreadDumpGatherer sample = new ThreadDumpGatherer();
		ThreadDumpHelper helper = new ThreadDumpHelper();

		while(number-- > 0) {
			WilyThreadDump dump = helper.getDumpForGatherer("Sample");
			sample.addThreadDump(dump);
		
			Thread.sleep(intervalMS);
		}

		return sample;
	}
}
