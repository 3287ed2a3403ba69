/*
 * Listens on a TCP port and feeds every text line that connected processes send to an
 * IPluginProcessor. After construction, start() runs the accept loop on its own thread. Each
 * accepted socket is counted in the hit and concurrency metrics and then handed to EPAgent.execute
 * as a RawServerConnection. That connection reads lines on the pool thread, passes each non-blank
 * trimmed line to parseResults, and when it ends records how long it lasted and lowers the
 * concurrency count. stop() clears the running flag and closes the server socket, which makes a
 * blocked accept fail so the loop can end.
 */
package com.dorratra.introscope.epagent;

import com.dorratra.introscope.epagent.api.DataRecorderFactory;
import com.dorratra.introscope.epagent.api.IllegalMetricNameException;
import com.dorratra.introscope.epagent.api.IntAverageDataRecorder;
import com.dorratra.introscope.epagent.api.IntCounterDataRecorder;
import com.dorratra.introscope.epagent.api.PerIntervalCounterDataRecorder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Our Raw Server listens for connections from other processes.
 *
 */
public class NetworkServer implements Runnable {

    public NetworkServer(IPluginProcessor processor, int port)
    throws IOException, IllegalConfigurationException {
    	fProcessor = processor;
    	// Binding happens here, so a port that cannot be opened fails construction with an
    	// IOException before any recorder is created.
    	fServerSocket = new ServerSocket(port);
    	try {
    	    fHitsTotal = DataRecorderFactory.createIntCounterDataRecorder("EPAgent|Network Data:Hits Total");
    	    fHitsPerInterval = DataRecorderFactory.createPerIntervalCounterDataRecorder("EPAgent|Network Data:Hits Per Interval");
    	    fResponseTime = DataRecorderFactory.createIntAverageDataRecorder("EPAgent|Network Data:Average Response Time (ms)");
    	    fConcurrentConnections = DataRecorderFactory.createIntCounterDataRecorder("EPAgent|Network Data:Concurrency");
    	}
    	catch (IllegalMetricNameException e) {
    	    // A rejected metric name is treated as a configuration error.
    	    throw new IllegalConfigurationException(e);
    	}
    }

    public void start() {
    	new Thread(this).start();
    }
    
    void stop() {
	    // The flag is cleared before the socket is closed. The accept that then fails is logged
	    // once, and the loop sees false and exits instead of retrying.
	    fRunning = false;
	    try {
	        fServerSocket.close();
	    } catch (IOException e) {
        	String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("error_closing_socket_1P","Network Server");
        	EPAgent.GetFeedback().error(EPAgent.kModule,s);
	    }
    }
    
    // Accept connections on the server socket and hand each one to the pool,
    // which parses the results the other process sends us.
    public void run() {

        // Any Throwable from a single accept or hand-off is logged and the loop keeps accepting.
        while (fRunning) {
	        try {
                Socket s = fServerSocket.accept();
                EPAgent.GetFeedback().debug("Raw server got connection from : " + s.toString());
                fHitsTotal.add(1);
                fHitsPerInterval.recordIncident();
                // Pool threads subtract from the same recorder concurrently, so the add and
                // subtract share this lock; each add is balanced by the subtract in the
                // connection's finally block.
                synchronized(fConcurrentConnections) { fConcurrentConnections.add(1); };
                // Handing off to the pool keeps a slow client from blocking further accepts.
                EPAgent.execute(new RawServerConnection(s));	
	        } catch (Throwable t) {
        		String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("server_error_1P","Network Server");
        		EPAgent.GetFeedback().error(EPAgent.kModule,s,t);
	        }
        }
    }

    private class RawServerConnection implements Runnable {
	    RawServerConnection(Socket s) {
	        fClient = s;
	    }

	    public void run() {
            String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("processing_connection_2P","Network Server",fClient.toString());
            EPAgent.GetFeedback().info(s);
    	    
            // The time measured covers the whole connection, not one line, so a client holding the
            // socket open for a minute records about 60000 ms.
            long startTime = System.currentTimeMillis();
            try {
	            // Read lines until the client closes the connection; blank lines are skipped.
	            BufferedReader inBuffer;
	            try {
	                inBuffer = new BufferedReader(new InputStreamReader(fClient.getInputStream()));
	                String inString;
	                for(;;) {
	                    // readLine returns null only when the client has closed its output, which
	                    // is the normal way a connection ends.
	                    if ((inString = inBuffer.readLine()) == null) {
	                        // End of stream: the client is done, so close our side.
	                        inBuffer.close();
	                        fClient.close();
	                        EPAgent.GetFeedback().debug("Raw server closed connection from: " + fClient.toString());
	                        return;
	                    }
    
	                    inString = inString.trim();
	                    
	                    // Blank lines, or lines that were only whitespace before trimming, never
	                    // reach the processor.
	                    if (inString.length() == 0)
	                        continue;
	            
	                    EPAgent.GetFeedback().debug("Raw server parsing line: " + inString + " from: " + fClient.toString());
	                    
	                    // We received a valid Record. Parse it (on this thread!), then
	                    // wait for the next.
	                    fProcessor.parseResults("Client at " + fClient.toString(), inString);
	                }
	            } catch (IOException e) {
	                // An IOException ends this connection quietly; the finally block still records
	                // its time and concurrency.
	                EPAgent.GetFeedback().debug("Raw server got IO error from: " + fClient.toString());
	                // the socket got prematurely closed
	            }
            } finally {
                // The finally block runs on a normal return, an IOException, or an unchecked
                // exception from parseResults, so each connection records its time and decrements
                // concurrency exactly once.
                fResponseTime.recordDataPoint((int)(System.currentTimeMillis() - startTime));
                synchronized(fConcurrentConnections) { fConcurrentConnections.subtract(1); };
                try {
                    fClient.close();
                } catch (IOException e) {
                    EPAgent.GetFeedback().debug("Raw server got IO error closing: " + fClient.toString());
                }
            }
	    }

	    Socket fClient;
    }
    
    private final IPluginProcessor fProcessor;
    private ServerSocket fServerSocket;
    /**
     * Volatile so that a stop() call from another thread is seen by the accept loop.
     */
    private volatile boolean fRunning = true;

    private IntCounterDataRecorder fHitsTotal;
    private PerIntervalCounterDataRecorder fHitsPerInterval;
    private IntAverageDataRecorder fResponseTime;
    private IntCounterDataRecorder fConcurrentConnections;
}
