/*
 * Polls one SNMP agent on a fixed cycle and records what it gets back as metrics. init reads this
 * processor's properties to build an SNMP v2 or v3 session and target. It then parses an OID
 * definition file into plain variables, tables with include and exclude filters, and metric
 * definitions, loads a graph JSON, and creates self-monitoring recorders. run then repeats
 * checkForGraphData and process every INTERVAL seconds until the static stop flag is cleared.
 * process queries variables before tables, then filters, then metric definitions, and all of them
 * share one error counter and a flag that limits error-level logging.
 */
package com.dorratra.introscope.agent.snmp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.api.DataRecorderFactory;
import com.dorratra.introscope.agent.api.IllegalMetricNameException;
import com.dorratra.introscope.agent.api.IllegalValueException;
import com.dorratra.introscope.agent.api.IntAverageDataRecorder;
import com.dorratra.introscope.agent.api.PerIntervalCounterDataRecorder;
import com.dorratra.introscope.agent.snmp.atc.GraphStore;
import com.dorratra.introscope.agent.snmp.atc.IAttributeResolver;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

/**
 * Holds the session, the parsed definitions and the error state for one named processor; run only
 * polls usefully after init has returned true.
 */
public class SNMPProcessor implements Runnable {

	// Properties
	private final SNMPBridge bridge;
	private final IAgent agent;
	private final String processorName;
	/**
	 * Stays null until loadOidDefinitions finishes reading the file, and init returns false while
	 * it is null; it holds only the metric-type definitions, not variables, tables or filters.
	 */
	private MetricOIDDef oids[] = null;

	/**
	 * Keyed by each table's getTableName, while tables keeps file order for polling; a second
	 * table with the same name replaces the map entry but both stay in the vector.
	 */
	private Map<String, TableKeyOIDDef> tableMap = new HashMap<String, TableKeyOIDDef>();
	private Vector<TableKeyOIDDef> tables = new Vector<TableKeyOIDDef>();
	/**
	 * Keyed by the metric name from the config line; a duplicate name replaces the earlier entry.
	 */
	private Map<String, VariableOIDDef> variables = new HashMap<String, VariableOIDDef>();
	private Snmp snmp;
	private Target target;
	private boolean version3 = false;
	private OctetString contextName = null;

	private final IModuleFeedbackChannel logger;
	private static final Module kModule = new Module("SnmpCollector");

	/**
	 * Static, so a call to stop() ends the loop of every processor; run sets it back to true when
	 * it starts.
	 */
	private static volatile boolean keepRunning = true;
	/**
	 * While false, the next logError goes out at error level and sets it; after that, errors go to
	 * debug only until a cycle with no errors or a live ATC connection clears it.
	 */
	private volatile boolean errorLogged = false;

	private int errorsInProcessCycle = 0;

	/**
	 * Seconds from the start of one cycle to the start of the next, also reported as the Harvest
	 * Period data point.
	 */
	private int INTERVAL = 12;

	/**
	 * Milliseconds between graph uploads; the property is in minutes, so the default 720 gives 720
	 * * 60 * 1000 = 43,200,000.
	 */
	private int atcGraphInterval = 12 * 60 * 60 * 1000; // 12 hours
	private GraphStore graphStore;



	private AtcConnectionManager atcConnectionManager = null;

	public SNMPProcessor(SNMPBridge bridge, String name) {
		this.bridge = bridge;
		this.agent = bridge.getAgent();
		this.processorName = name;
		this.logger = agent.IAgent_getModuleFeedback();
	}

	public boolean init() {
		IndexedProperties cmdProps = agent.IAgent_getIndexedProperties();
		try {
			// If either value fails to parse, INTERVAL falls back to 12; for example, interval
			// "30" with atc interval "abc" sets 30 and then resets it to 12, and atcGraphInterval
			// keeps its earlier value.
			INTERVAL = new Integer(cmdProps.getProperty("snmpcollector.interval", "12"));
			atcGraphInterval = new Integer(cmdProps.getProperty("snmpcollector.atc.interval", "720")) * 60 * 1000;
		} catch (Exception e) {
			INTERVAL = 12;
		}

		String version = cmdProps.getProperty("snmpcollector." + processorName + ".version", "V2");
		if (version.equalsIgnoreCase("V3")) {
			version3 = true;
			Address address = new UdpAddress(cmdProps.getProperty("snmpcollector." + processorName + ".host",
					"127.0.0.1") + "/" + cmdProps.getProperty("snmpcollector." + processorName + ".port", "161"));

			OctetString securityName = new OctetString(cmdProps.getProperty("snmpcollector." + processorName + ".securityName", ""));
			String authProtocol = cmdProps.getProperty("snmpcollector." + processorName + ".authProtocol", "MD5");
			OctetString authPassphrase = new OctetString(cmdProps.getProperty("snmpcollector." + processorName + ".authPassword", ""));
			String privProtocol = cmdProps.getProperty("snmpcollector." + processorName + ".privProtocol", "DES");
			OctetString privPassphrase = new OctetString(cmdProps.getProperty("snmpcollector." + processorName + ".privPassword", ""));
			String securityLevel = cmdProps.getProperty("snmpcollector." + processorName + ".securityLevel", "");

			contextName = new OctetString(cmdProps.getProperty("snmpcollector." + processorName + ".contextName", ""));


			// The security level defaults to empty, so a V3 processor must set one of the three
			// values or init fails before any session is built.
			if (!(securityLevel.equals("AUTH_PRIV") || securityLevel.equals("AUTH_NOPRIV") || securityLevel.equals("NOAUTH_NOPRIV"))) {
				logger.error(kModule, "Invalid SecurityLevel property specified for [" + processorName
						+ "] properties. Valid values are AUTH_PRIV, AUTH_NOPRIV or NOAUTH_NOPRIV");
				return false;
			} else {
				try {
					this.snmp = SnmpUtil.createSnmpV3Session(address, securityName, authProtocol, authPassphrase, privProtocol, privPassphrase);
					this.target = SnmpUtil.createV3Target(securityName, securityLevel);
					target.setAddress(address);
				} catch (Exception e) {
					snmp = null;
					e.printStackTrace();
					return false;
				}
			}
		} else {
			version3 = false;

			Address address = new UdpAddress(cmdProps.getProperty("snmpcollector." + processorName + ".host", "127.0.0.1") + "/"
					+ cmdProps.getProperty("snmpcollector." + processorName + ".port", "161"));
			try {
				this.snmp = SnmpUtil.createSnmpV2Session(address);

				// Used only on the V2 path; any version string other than V3 (case-insensitive)
				// takes this path.
				OctetString communityString = new OctetString(cmdProps.getProperty("snmpcollector." + processorName + ".community", "public"));
				this.target = SnmpUtil.createV2Target(communityString);
				target.setAddress(address);
			} catch (IOException e) {
				snmp = null;
				logger.error(kModule, "Failed to create SNMP poller.");
				logger.debug(kModule, "snmp.create()", e);
				return false;

			}
		}
		try {
			// If listen fails, snmp is set to null but init carries on, so every later process
			// call logs that SNMP was not initialized and returns.
			snmp.listen();
		} catch (IOException e) {
			logger.error(kModule, "Failed to listen on SNMP");
			logger.debug(kModule, "snmp.listen()", e);
			snmp = null;

		}

		// The file name is resolved inside bridge.getConfigDir().
		String configFileName = cmdProps.getProperty("snmpcollector." + processorName + ".config", "oids.txt");
		loadOidDefinitions(bridge.getConfigDir(), configFileName);

		// oids is null only when the file is missing or unreadable; an empty or all-comment file
		// gives an empty array, and init continues.
		if (oids == null) {
			logger.info(kModule, "Skipping " + bridge.getConfigDir().getAbsolutePath() + " because it does not contain a valid oid file "
					+ configFileName);
			return false;
		}

		String graphFileName = cmdProps.getProperty("snmpcollector." + processorName + ".graph", "graph.json");
		loadGraphDefinitions(graphFileName);


		// Create sustainability metrics
		initializeSustainabilityMetrics();


		return true;
	}

	public IModuleFeedbackChannel getFeedback() {
		return logger;
	}

	private void logError(String msg) {
		if (!errorLogged) {
			logger.error(kModule, msg);
			errorLogged = true;
		} else
			logger.debug(kModule, msg);
		errorsInProcessCycle += 1;
	}

	private void logError(String msg, Throwable t) {
		if (!errorLogged) {
			logger.error(kModule, msg);
			logger.debug(kModule, msg, t);
			errorLogged = true;
		} else
			logger.debug(kModule, msg, t);
		errorsInProcessCycle += 1;
	}

	/**
	 * Walks a table subtree with GETNEXT: each returned OID becomes the next request, until a
	 * returned OID no longer starts with the base OID or a request fails. For example, walking
	 * base 1.3.6.1.2.1.2.2.1.1, the replies .1, .2 and then 1.3.6.1.2.1.2.2.1.2.1 end the walk
	 * with two keys kept.
	 */
	public Vector<VariableBinding> getAllTableKeys(OID oid) {
		Vector<VariableBinding> result = new Vector<VariableBinding>();
		// send the initial request
		PDU pdu;
		if (version3) {
			pdu = SnmpUtil.createV3PDU(contextName);
		} else {
			pdu = new PDU();
		}
		boolean done = false;
		OID baseOid = oid;
		OID currentOid = baseOid;
		while (!done) {
			// The same PDU is reused on every pass, so clearing it stops earlier bindings from
			// being sent again.
			pdu.clear();
			pdu.setType(PDU.GETNEXT);
			pdu.add(new VariableBinding(currentOid));
			ResponseEvent event = null;
			try {
				event = snmp.send(pdu, target, null);
			} catch (IOException e) {
				logError("Received a null response PDU for SNMP GET for OID " + currentOid, e);
				done = true;
			}

			// extract the response PDU (could be null if timed out)
			if (event != null) {
				final PDU responsePDU = event.getResponse();
				if (responsePDU == null) {
					logError("Received a null response PDU for SNMP GET for OID " + currentOid);
					done = true;
					continue;
				}

				for (Object o : responsePDU.getVariableBindings()) {
					VariableBinding vb = (VariableBinding) o;
					if (vb.getOid().startsWith(baseOid)) {
						result.addElement(vb);
						currentOid = vb.getOid();
						final String output = String.format("%s = %s", vb.getOid(), vb.getVariable());
						logger.debug(kModule, "Retreived table key " + output);
					} else {
						done = true;
					}
				}
			} else {

				logError("Received a null event for SNMP GET for OID " + currentOid);
				done = true;
			}
		}
		return result;
	}

	/**
	 * Sends a single GET and returns the first binding of the reply, or null after logging when
	 * the send fails or no reply arrives.
	 */
	public VariableBinding getOne(OID oid) {
		PDU pdu;
		if (version3) {
			pdu = SnmpUtil.createV3PDU(contextName);

		} else {
			pdu = new PDU();
		}
		pdu.setType(PDU.GET);
		pdu.add(new VariableBinding(new OID(oid)));
		ResponseEvent event = null;
		try {
			event = snmp.send(pdu, target, null);
		} catch (IOException e) {
			logError("Received a IOException for SNMP GET for OID " + oid, e);
		}
		if (event != null) {
			PDU responsePDU = event.getResponse();

			if (responsePDU != null && responsePDU.getVariableBindings() != null) {
				return (VariableBinding) responsePDU.getVariableBindings().firstElement();
			} else {
				logError("Received a null response PDU for SNMP GET for OID " + oid);
			}
		} else {
			logError("Received a null event for SNMP GET for OID " + oid);
		}
		return null;
	}


	/**
	 * Issues one GET per OID and drops the ones that fail, so the result can be shorter than the
	 * input and is never null.
	 */
	public Vector<VariableBinding> getAllOneByOne(Vector<OID> oidVector) {
		Vector<VariableBinding> result = new Vector<VariableBinding>();
		VariableBinding b;
		for (OID o : oidVector) {
			b = this.getOne(o);
			if (b != null) {
				result.add(b);
			}
		}
		return result;
	}

	/**
	 * GETBULK with no non-repeaters and maxRepetitions set to rows, so the agent may return up to
	 * rows successors of oid; returns null when the send fails or no reply comes.
	 */
	private Vector<VariableBinding> getAllBulk(OID oid, int rows) {
		logger.debug(kModule, "SNMP GETBULK for OID " + oid);
		Vector<VariableBinding> result = null;

		// send the initial request
		PDU pdu;
		if (version3) {
			pdu = SnmpUtil.createV3PDU(contextName);
		} else {
			pdu = new PDU();
		}
		pdu.setType(PDU.GETBULK);
		pdu.add(new VariableBinding(new OID(oid)));
		pdu.setNonRepeaters(0);
		pdu.setMaxRepetitions(rows);
		ResponseEvent event = null;
		try {
			event = snmp.send(pdu, target, null);
		} catch (IOException e) {
			logError("Received a null response PDU for SNMP GETBULK for OID " + oid, e);
		}

		// extract the response PDU (could be null if timed out)
		if (event != null) {
			PDU responsePDU = event.getResponse();
			if (responsePDU == null) {
				logError("Received a null response PDU for SNMP GETBULK for OID " + oid);
			} else {
				result = responsePDU.getVariableBindings();
			}
		} else {
			logError("Received a null event for SNMP GETBULK for OID " + oid);
		}
		logger.debug(kModule, "SNMP GETBULK done for OID " + oid);

		return result;
	}

	/**
	 * Sends every OID in one GET PDU and returns the reply's bindings, or null on failure; callers
	 * count this as a single request.
	 */
	private Vector<VariableBinding> getBulk(Vector<OID> oids) {
		logger.debug(kModule, "SNMP GET for OID vector");

		Vector<VariableBinding> result = null;

		// send the initial request
		PDU pdu;
		if (version3) {
			pdu = SnmpUtil.createV3PDU(contextName);
		} else {
			pdu = new PDU();
		}
		pdu.setType(PDU.GET);

		for (OID o : oids) {
			pdu.add(new VariableBinding(new OID(o)));
		}
		ResponseEvent event = null;
		try {
			event = snmp.send(pdu, target, null);
		} catch (IOException e) {
			logError("Received a null response PDU for SNMP GETBULK", e);
		}

		// extract the response PDU (could be null if timed out)
		if (event != null) {
			PDU responsePDU = event.getResponse();
			if (responsePDU == null) {
				logError("Received a null response PDU for SNMP GET");
			} else {
				result = responsePDU.getVariableBindings();
			}
		} else {
			logError("Received a null event for SNMP GETBULK");
		}
		logger.debug(kModule, "SNMP GET done for OID vector");
		return result;
	}

	/**
	 * One harvest cycle: it counts requests, returned bindings and errors, then reports them with
	 * the elapsed time.
	 */
	private void process() {
		long startTime = System.currentTimeMillis();
		int requests = 0;
		int metrics = 0;
		errorsInProcessCycle = 0;


		// Returns before any metric update, so a cycle without a session records no sustainability
		// data.
		if (snmp == null || target == null) {
			logger.error(kModule, "SNMP objects were not initialized.");
			return;
		}

		// Handle the variables first (easy to do)
		Iterator<VariableOIDDef> it = variables.values().iterator();
		while (it.hasNext()) {
			VariableOIDDef oid = it.next();
			VariableBinding result = getOne(oid.getOid());
			oid.processBinding(result);
			requests++;
		}
		// Now do the tables, which are guaranteed safe to refer to the
		// variables.
		Iterator<TableKeyOIDDef> tableIt = tables.iterator();
		while (tableIt.hasNext()) {

			TableKeyOIDDef toid = tableIt.next();
			Vector<VariableBinding> result;

			// Referenced tables fetch only their known key OIDs in one GET, while other tables are
			// walked with GETNEXT.
			if (toid.isReferenced()) {
				// this table is referenced by another metric so we can safely
				// just grab the values after this one and assume there is no
				// more.
				Vector<OID> oids = toid.getKeyOids();
				result = getBulk(oids);
			} else {
				// this is an application-level table (or at least not
				// referenced)
				// so we need to walk it until we leave the table
				result = getAllTableKeys(toid.getOid());
			}


			// processBindings reports how many requests to add to the count.
			requests += toid.processBindings(result);

			Iterator<TableFilterOIDDef> includeIt = toid.getIncludeFilters().iterator();
			while (includeIt.hasNext()) {
				TableFilterOIDDef foid = includeIt.next();
				Vector<OID> oidVector = foid.getAllOids();
				// maxRepetitions is the filter's OID count; a filter with 5 OIDs asks for up to 5
				// rows.
				Vector<VariableBinding> filterResult = getAllBulk(foid.getOid(), oidVector.size());
				foid.processBindings(filterResult);

				requests += 1;
			}

			Iterator<TableFilterOIDDef> excludeIt = toid.getExcludeFilters().iterator();
			while (excludeIt.hasNext()) {
				TableFilterOIDDef foid = excludeIt.next();
				Vector<OID> oidVector = foid.getAllOids();
				Vector<VariableBinding> filterResult = getAllBulk(foid.getOid(), oidVector.size());
				foid.processBindings(filterResult);

				requests += 1;
			}

		}

		// now handle the bulk gets and the regular gets.
		for (int i = 0; i < oids.length; i++) {
			MetricOIDDef currentOid = oids[i];
			Vector<OID> oidVector = currentOid.getAllOids();

			Vector<VariableBinding> result = null;

			// With exactly one OID, getAllOneByOne returns an empty vector rather than null on
			// failure, so the result check below passes and adds zero.
			if (oidVector.size() == 1) {
				// just one, do a get_one instead of get_bulk
				result = getAllOneByOne(oidVector);
				requests += oidVector.size();
			} else {
				result = getBulk(oidVector);
				requests += 1;
			}

			if (result != null) {
				processVariableBindings(currentOid, result);
				// Counts returned bindings, whether or not each one becomes a recorded value.
				metrics += result.size();
			}
		}

		long endTime = System.currentTimeMillis();

		// clear the error flag if this is a good run
		if (errorsInProcessCycle == 0) {
			// A clean cycle lets the next failure be reported at error level again.
			errorLogged = false;
		}
		// Duration is in milliseconds and period in seconds.
		updateSustainabilityMetrics(requests, metrics, (endTime - startTime), this.INTERVAL, errorsInProcessCycle);
	}

	/**
	 * Schedules by start time: with INTERVAL 12 and a cycle taking 3000 ms, it sleeps about 9000
	 * ms; a cycle longer than 12 s starts the next one at once. Interruptions are swallowed and
	 * the loop goes on.
	 */
	public void run() {
		keepRunning = true;
		while (keepRunning) {
			long startTime = System.currentTimeMillis();
			// check for graph data
			checkForGraphData();
			process();
			long nextTime = startTime + (INTERVAL * 1000);
			// Skips the sleep once stop() has been called, so the loop ends right after the
			// current cycle.
			if (keepRunning && nextTime > System.currentTimeMillis()) {
				try {
					Thread.sleep(nextTime - System.currentTimeMillis());
				} catch (InterruptedException e) {
					// ignore interruption
					Thread.interrupted();
				}
			}
		}
	}

	/**
	 * Static: halts the loops of all processors after their current cycles.
	 */
	public static void stop() {
		keepRunning = false;
	}

	private void processVariableBindings(MetricOIDDef oid, Vector<VariableBinding> bindings) {
		Iterator<VariableBinding> it = bindings.iterator();
		while (it.hasNext()) {
			VariableBinding binding = it.next();

			oid.processVariableBinding(binding);
		}

	}

	/**
	 * Each non-comment line holds whitespace-separated OID, type and metric name, and lines with
	 * fewer than three fields are ignored. Variables and tables are stored in their maps as they
	 * are read, so a lookup through getTable or getPathVariable while a later line is being built
	 * sees only entries from earlier lines.
	 */
	private void loadOidDefinitions(File currentConfigDir, String fileName) {
		ArrayList<MetricOIDDef> oidList = new ArrayList<MetricOIDDef>();

		File f = new File(currentConfigDir.getAbsolutePath() + File.separator + fileName);
		try {
			BufferedReader in = new BufferedReader(new FileReader(f));
			String line = null;
			while ((line = in.readLine()) != null) {
				// Only a '#' after leading whitespace marks a comment; a '#' later in the line
				// does not.
				if (!line.trim().startsWith("#")) {
					String[] fields = line.split("\\s+");
					if (fields.length > 2) {
						String oidStr = fields[0];
						String type = fields[1];
						String metricName = fields[2];
						MetricOIDDef oid = null;
						if (type.equalsIgnoreCase("Variable")) {
							VariableOIDDef varOid = new VariableOIDDef(this, oidStr, metricName);

							variables.put(metricName, varOid);
						} else if (type.equalsIgnoreCase("TableKey")) {
							TableKeyOIDDef toid = new TableKeyOIDDef(this, oidStr, metricName);
							tableMap.put(toid.getTableName(), toid);
							tables.add(toid);
						} else if (type.equalsIgnoreCase("TableInclude")) {
							TableFilterOIDDef foid = new TableFilterOIDDef(this, oidStr, metricName);
							// Filters are not added to oidList; they are polled through the table
							// they attach to.
							foid.getTableOid().addIncludeFilter(foid);


						} else if (type.equalsIgnoreCase("TableExclude")) {
							TableFilterOIDDef foid = new TableFilterOIDDef(this, oidStr, metricName);
							foid.getTableOid().addExcludeFilter(foid);

						} else {
							if (type.equalsIgnoreCase("IntAverage")) {
								oid = new IntAverageOIDDef(this, oidStr, metricName);
							} else if (type.equalsIgnoreCase("IntCounter")) {
								oid = new IntCounterOIDDef(this, oidStr, metricName);
							} else if (type.equalsIgnoreCase("IntRate")) {
								oid = new IntRateOIDDef(this, oidStr, metricName);
							} else if (type.equalsIgnoreCase("LongAverage")) {
								oid = new LongAverageOIDDef(this, oidStr, metricName);
							} else if (type.equalsIgnoreCase("LongCounter")) {
								oid = new LongCounterOIDDef(this, oidStr, metricName);
							} else if (type.equalsIgnoreCase("LongRate")) {
								oid = new LongRateOIDDef(this, oidStr, metricName);
							} else if (type.equalsIgnoreCase("StringEvent")) {
								oid = new StringEventOIDDef(this, oidStr, metricName);
							} else {
								// An unknown type is logged and its line skipped; the rest of the
								// file still loads.
								logger.error("Invalid OID type: " + type);
								continue;
							}
							oidList.add(oid);
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			// Returning here leaves oids null, which makes init report the directory as skipped.
			logger.info(kModule, f + " file does not exist");
			return;
		} catch (IOException e) {
			logger.error(kModule, f + " file read error");
			return;
		}
		// Reached only after the whole file is read, so a read error never leaves a partial array.
		oids = oidList.toArray(new MetricOIDDef[oidList.size()]);
	}


	/**
	 * Returns null when no TableKey line declared that table name.
	 */
	TableKeyOIDDef getTable(String name) {
		return tableMap.get(name);
	}

	public VariableOIDDef getPathVariable(String name) {
		return variables.get(name);
	}

	private PerIntervalCounterDataRecorder sustainabilityMetricRequests = null;
	private PerIntervalCounterDataRecorder sustainabilityMetricNumber = null;
	private PerIntervalCounterDataRecorder sustainabilityMetricErrors = null;
	private IntAverageDataRecorder sustainabilityMetricDuration = null;
	private IntAverageDataRecorder sustainabilityMetricPeriod = null;

	private Thread thread = null;
	private long atcGraphDataSent = 0;

	/**
	 * For a processor named router1, the requests metric becomes "Agent Stats|Sustainability|Host
	 * Monitoring|router1:Requests per Harvest".
	 */
	private final String kSustainabilityMetricPrefix = "Agent Stats|Sustainability|Host Monitoring";
	private final String kSustainabilityMetricRequests = "Requests per Harvest";
	private final String kSustainabilityMetricNumber = "Number of Metrics";
	private final String kSustainabilityMetricDuration = "Harvest Duration";
	private final String kSustainabilityMetricPeriod = "Harvest Period";
	private final String kSustainabilityMetricErrors = "Errors per Harvest";



	/**
	 * On a bad metric name, the recorders created before the failure stay set and the later ones
	 * stay null.
	 */
	void initializeSustainabilityMetrics() {
		String prefix = kSustainabilityMetricPrefix + "|" + processorName + ":";
		try {
			String metricName = prefix + kSustainabilityMetricRequests;
			sustainabilityMetricRequests = DataRecorderFactory.createPerIntervalCounterDataRecorder(metricName);

			metricName = prefix + kSustainabilityMetricNumber;
			sustainabilityMetricNumber = DataRecorderFactory.createPerIntervalCounterDataRecorder(metricName);

			metricName = prefix + kSustainabilityMetricErrors;
			sustainabilityMetricErrors = DataRecorderFactory.createPerIntervalCounterDataRecorder(metricName);

			metricName = prefix + kSustainabilityMetricDuration;
			sustainabilityMetricDuration = DataRecorderFactory.createIntAverageDataRecorder(metricName);

			metricName = prefix + kSustainabilityMetricPeriod;
			sustainabilityMetricPeriod = DataRecorderFactory.createIntAverageDataRecorder(metricName);

		} catch (IllegalMetricNameException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Called once per completed cycle; counters add this cycle's totals, and the two averages get
	 * one data point each, with duration cast to int milliseconds.
	 */
	void updateSustainabilityMetrics(int requests, int metrics, long duration, int period, int errors) {
		try {
			sustainabilityMetricRequests.recordMultipleIncidents(requests);
			sustainabilityMetricNumber.recordMultipleIncidents(metrics);
			sustainabilityMetricErrors.recordMultipleIncidents(errors);
			sustainabilityMetricDuration.recordDataPoint((int) duration);
			sustainabilityMetricPeriod.recordDataPoint(period);
		} catch (IllegalValueException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The bridge reads the file text and GraphStore.create builds the store that later uploads
	 * turn into JSON.
	 */
	private void loadGraphDefinitions(String fileName) {
		String jsonString = this.bridge.loadJsonString(fileName);
		this.graphStore = GraphStore.create(jsonString);
	}

	/**
	 * Resolves the graph's attributes through this processor, posts the JSON, and returns true
	 * only when postATCData returns 200; a RuntimeException while building the string is logged
	 * and gives false.
	 */
	private boolean sendGraphDefinitions(AtcConnectionManager mgr) {

		IAttributeResolver resolver = new AttributeResolverImpl(this);
		try {
			String jsonString = graphStore.getJsonString(resolver);

			logger.info(kModule, "Updating ATC graph vertex for " + processorName);
			logger.debug(kModule, "Sending " + jsonString);
			// post to config URL
			int result = mgr.postATCData("/apm/appmap/ats/graph/store", jsonString);
			if (result == 200) {
				// done sending
				return true;
			}

		} catch (RuntimeException e) {
			logger.error("Failed to serialize ATC Graph string.");
			logger.debug("Caugh exeption: ", e);
		}
		return false;

	}

	/**
	 * Returns null when the agent's DNS service throws.
	 */
	public String reverseDnsLookup(String ipAddr) {
		String host = null;

		try {
			host = agent.IAgent_getDnsService().getDnsHostNameByIPAddr(ipAddr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return host;
	}

	public String loadJsonString(String fileName) {
		return bridge.loadJsonString(fileName);
	}

	/**
	 * Only stores the thread for getThread; this class never starts or joins it.
	 */
	public void setThread(Thread t) {
		this.thread = t;
	}


	public Thread getThread() {
		return this.thread;
	}

	public void setAtcConnectionManager(AtcConnectionManager mgr) {
		atcConnectionManager = mgr;
	}

	/**
	 * Zero makes the next checkForGraphData send again without waiting out the interval.
	 */
	public void resetGraphDataSentFlag() {
		atcGraphDataSent = 0;
	}


	/**
	 * Called at the start of each cycle. atcGraphDataSent starts at 0, so the first check with a
	 * live connection sends at once; after a success it waits atcGraphInterval, while a failed
	 * send leaves the timestamp unchanged so the next cycle tries again.
	 */
	public void checkForGraphData() {
		// Make sure we have a connection manager.
		if (atcConnectionManager == null) {
			return;
		}
		long now = System.currentTimeMillis();

		if (atcGraphDataSent + atcGraphInterval > now) {
			return;
		}

		if (atcConnectionManager.isConnectionUp()) {
			// Reset error flags if connection is good
			errorLogged = false;
			errorsInProcessCycle = 0;
			if (sendGraphDefinitions(atcConnectionManager)) {
				atcGraphDataSent = System.currentTimeMillis();
			}
		}

	}

	/**
	 * Joins the first three triplet entries with "|", for example "host|process|agent".
	 */
	public String getAgentName() {
		String[] triplet = agent.IAgent_getHostProcessAgentTriplet();
		return triplet[0] + "|" + triplet[1] + "|" + triplet[2];
	}
}
