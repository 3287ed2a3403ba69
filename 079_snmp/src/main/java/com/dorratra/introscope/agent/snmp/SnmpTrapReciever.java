package com.dorratra.introscope.agent.snmp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.api.DataRecorderFactory;
import com.dorratra.introscope.agent.api.IllegalMetricNameException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.util.Iterator;

/**
 * Receives SNMP traps and notifications (v1 and v2c) on a UDP address and reports them as
 * metrics: a per-interval count of the traps from each sender and, as a string event, the text of
 * each trap (its type and variable bindings).
 * <p>
 * The address comes from snmpcollector.trap.host (default all interfaces) and
 * snmpcollector.trap.port (default 162); snmpcollector.trap.enabled=false turns the receiver off.
 */
public class SnmpTrapReciever implements CommandResponder {

	private static final Module kModule = new Module("SnmpTrapReceiver");

	private static final String kMetricPrefix = "SNMP Traps|";

	private final IAgent agent;
	private final IModuleFeedbackChannel logger;
	private Snmp snmp;

	public SnmpTrapReciever(IAgent agent) {
		this.agent = agent;
		this.logger = agent.IAgent_getModuleFeedback();
	}

	/**
	 * Starts listening; a failure (an address in use, a port that needs privileges) is logged and
	 * leaves the receiver off.
	 */
	public void init() {
		IndexedProperties props = agent.IAgent_getIndexedProperties();
		if (!Boolean.valueOf(props.getProperty("snmpcollector.trap.enabled", "true")).booleanValue()) {
			logger.info(kModule, "SNMP trap receiver is disabled.");
			return;
		}
		String address = props.getProperty("snmpcollector.trap.host", "0.0.0.0") + "/"
				+ props.getProperty("snmpcollector.trap.port", "162");
		try {
			DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(address));
			snmp = new Snmp(transport);
			snmp.addCommandResponder(this);
			snmp.listen();
			logger.info(kModule, "SNMP trap receiver listens on " + address);
		} catch (Exception e) {
			logger.error(kModule, "SNMP trap receiver cannot listen on " + address, e);
			snmp = null;
		}
	}

	public void close() {
		if (snmp != null) {
			try {
				snmp.close();
			} catch (Exception e) {
				logger.debug(kModule, "Closing the SNMP trap receiver failed", e);
			}
			snmp = null;
		}
	}

	public void processPdu(CommandResponderEvent event) {
		PDU pdu = event.getPDU();
		if (pdu == null || (pdu.getType() != PDU.TRAP && pdu.getType() != PDU.V1TRAP && pdu.getType() != PDU.NOTIFICATION
				&& pdu.getType() != PDU.INFORM)) {
			return;
		}
		String sender = getSender(event.getPeerAddress());
		StringBuffer text = new StringBuffer(PDU.getTypeString(pdu.getType()));
		if (pdu instanceof PDUv1) {
			PDUv1 v1 = (PDUv1) pdu;
			text.append(" enterprise=").append(v1.getEnterprise()).append(" generic=").append(v1.getGenericTrap())
					.append(" specific=").append(v1.getSpecificTrap());
		}
		for (Iterator it = pdu.getVariableBindings().iterator(); it.hasNext();) {
			VariableBinding binding = (VariableBinding) it.next();
			text.append(' ').append(binding.getOid()).append('=').append(binding.getVariable());
		}
		logger.info(kModule, "SNMP trap from " + sender + ": " + text);
		try {
			DataRecorderFactory.createPerIntervalCounterDataRecorder(kMetricPrefix + sender + ":Traps Received").recordIncident();
			DataRecorderFactory.createStringEventDataRecorder(kMetricPrefix + sender + ":Last Trap").recordDataPoint(text.toString());
		} catch (IllegalMetricNameException e) {
			logger.error(kModule, "Cannot report the SNMP trap from " + sender, e);
		}
		if (pdu.getType() == PDU.INFORM) {
			pdu.setErrorIndex(0);
			pdu.setErrorStatus(0);
			pdu.setType(PDU.RESPONSE);
			try {
				event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
						event.getSecurityName(), event.getSecurityLevel(), pdu, event.getMaxSizeResponsePDU(),
						event.getStateReference(), new StatusInformation());
			} catch (MessageException e) {
				logger.error(kModule, "Cannot answer the SNMP inform from " + sender, e);
			}
		}
	}

	/**
	 * The sender's IP address, else its text, with the metric separator ':' (IPv6) replaced.
	 */
	private static String getSender(Address peer) {
		String sender = String.valueOf(peer);
		if (peer instanceof UdpAddress) {
			sender = ((UdpAddress) peer).getInetAddress().getHostAddress();
		} else if (peer instanceof IpAddress) {
			sender = ((IpAddress) peer).getInetAddress().getHostAddress();
		}
		return sender.replace(':', '_');
	}
}
