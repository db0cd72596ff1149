// Stand-in for a CMTS device (an SNMP agent on the cable head-end), not part of the product.
package com.lanravo.vlink.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * An SNMP v1/v2c agent on 127.0.0.1 that answers GET, GETNEXT and GETBULK, for any community,
 * from the variables of a walk file (lines "OID = TYPE: value" as snmpwalk -On prints them).
 */
public class CmtsAgent implements CommandResponder {

	private final TreeMap<OID, Variable> variables;
	private final Snmp snmp;
	private final int port;

	private CmtsAgent(TreeMap<OID, Variable> variables, Snmp snmp, int port) {
		this.variables = variables;
		this.snmp = snmp;
		this.port = port;
	}

	/**
	 * Reads the walk file and listens on UDP 127.0.0.1/port (port 0 picks a free port).
	 */
	public static CmtsAgent start(String walkFile, int port) throws IOException {
		TreeMap<OID, Variable> variables = readWalk(walkFile);
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + port));
		Snmp snmp = new Snmp(transport);
		snmp.listen();
		CmtsAgent agent = new CmtsAgent(variables, snmp, transport.getListenAddress().getPort());
		snmp.addCommandResponder(agent);
		return agent;
	}

	/** The UDP port the agent listens on. */
	public int getPort() {
		return port;
	}

	/** Stops listening. */
	public void stop() {
		try {
			snmp.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads a walk file into OID order; blank lines and '#' lines are skipped. */
	private static TreeMap<OID, Variable> readWalk(String walkFile) throws IOException {
		TreeMap<OID, Variable> variables = new TreeMap<OID, Variable>();
		List<String> lines = Files.readAllLines(Paths.get(walkFile), StandardCharsets.UTF_8);
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			int eq = line.indexOf(" = ");
			int colon = eq < 0 ? -1 : line.indexOf(':', eq);
			if (colon < 0) {
				throw new IOException(walkFile + ":" + (i + 1) + ": not OID = TYPE: value");
			}
			String type = line.substring(eq + 3, colon).trim();
			String value = line.substring(colon + 1).trim();
			try {
				variables.put(oid(line.substring(0, eq).trim()), parse(type, value));
			} catch (RuntimeException e) {
				throw new IOException(walkFile + ":" + (i + 1) + ": " + e.getMessage(), e);
			}
		}
		return variables;
	}

	private static Variable parse(String type, String value) {
		switch (type) {
		case "STRING":
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1).replace("\\\"", "\"");
			}
			return new OctetString(value);
		case "INTEGER":
			return new Integer32(Integer.parseInt(number(value)));
		case "Gauge32":
			return new Gauge32(Long.parseLong(value));
		case "Counter32":
			return new Counter32(Long.parseLong(value));
		case "Timeticks":
			return new TimeTicks(Long.parseLong(number(value)));
		case "IpAddress":
			return new IpAddress(value);
		case "OID":
			return oid(value);
		case "Hex-STRING":
			String[] hex = value.isEmpty() ? new String[0] : value.split("\\s+");
			byte[] bytes = new byte[hex.length];
			for (int i = 0; i < hex.length; i++) {
				bytes[i] = (byte) Integer.parseInt(hex[i], 16);
			}
			return new OctetString(bytes);
		default:
			throw new IllegalArgumentException("unknown type " + type);
		}
	}

	/** The number in parentheses, as in "(12345600) 1 day, ..." or "up(1)", else the value. */
	private static String number(String value) {
		int open = value.indexOf('(');
		int close = value.indexOf(')', open + 1);
		return open >= 0 && close > open ? value.substring(open + 1, close) : value;
	}

	private static OID oid(String text) {
		return new OID(text.startsWith(".") ? text.substring(1) : text);
	}

	/** Answers one request; other PDU types are left alone. */
	@Override
	public synchronized <A extends Address> void processPdu(CommandResponderEvent<A> event) {
		PDU request = event.getPDU();
		// A SET gets no response at all here, so the manager waits until its timeout. A real SNMP
		// agent answers every SetRequest, with an error when the variable cannot be written.
		if (request == null || (request.getType() != PDU.GET && request.getType() != PDU.GETNEXT
				&& request.getType() != PDU.GETBULK)) {
			return;
		}
		boolean v1 = event.getMessageProcessingModel() == MessageProcessingModel.MPv1;
		PDU response = (PDU) request.clone();
		response.clear();
		response.setType(PDU.RESPONSE);
		response.setRequestID(request.getRequestID());
		response.setErrorStatus(PDU.noError);
		response.setErrorIndex(0);
		List<? extends VariableBinding> asked = request.getVariableBindings();
		if (request.getType() == PDU.GETBULK) {
			int nonRepeaters = Math.max(0, Math.min(request.getNonRepeaters(), asked.size()));
			for (int i = 0; i < nonRepeaters; i++) {
				response.add(next(asked.get(i).getOid()));
			}
			OID[] last = new OID[asked.size() - nonRepeaters];
			for (int i = 0; i < last.length; i++) {
				last[i] = asked.get(nonRepeaters + i).getOid();
			}
			for (int r = 0; r < request.getMaxRepetitions() && last.length > 0; r++) {
				boolean allEnded = true;
				for (int i = 0; i < last.length; i++) {
					VariableBinding vb = next(last[i]);
					response.add(vb);
					last[i] = vb.getOid();
					allEnded &= vb.getVariable().getSyntax() == SMIConstants.EXCEPTION_END_OF_MIB_VIEW;
				}
				if (allEnded) {
					break;
				}
			}
			// Fewer repetitions when the answer would not fit, as an agent may do.
			while (response.size() > nonRepeaters + last.length
					&& response.getBERLength() + 64 > event.getMaxSizeResponsePDU()) {
				response.trim();
			}
		} else {
			for (int i = 0; i < asked.size(); i++) {
				OID oid = asked.get(i).getOid();
				VariableBinding vb;
				if (request.getType() == PDU.GETNEXT) {
					vb = next(oid);
				} else {
					Variable value = variables.get(oid);
					// An absent OID always gives noSuchObject here, whereas an SNMPv2c agent gives
					// noSuchInstance when the object exists but not that instance.
					vb = new VariableBinding(oid, value != null ? value : Null.noSuchObject);
				}
				if (v1 && vb.getVariable().isException()) {
					// SNMPv1 has no exception values: the request fails with noSuchName.
					response.setVariableBindings(asked);
					response.setErrorStatus(PDU.noSuchName);
					response.setErrorIndex(i + 1);
					break;
				}
				response.add(vb);
			}
		}
		try {
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
					event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
					event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
		} catch (MessageException e) {
			System.err.println("CMTS stand-in could not answer: " + e);
		}
		event.setProcessed(true);
	}

	/** The variable after oid in lexical order, or endOfMibView at oid. */
	private VariableBinding next(OID oid) {
		Map.Entry<OID, Variable> entry = variables.higherEntry(oid);
		return entry != null ? new VariableBinding(entry.getKey(), entry.getValue())
				: new VariableBinding(oid, Null.endOfMibView);
	}

	/** CmtsAgent &lt;walkFile&gt; &lt;port&gt;: runs the agent until the process is stopped. */
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: CmtsAgent <walkFile> <port>");
			System.exit(2);
		}
		CmtsAgent agent = start(args[0], Integer.parseInt(args[1]));
		System.out.println("CMTS stand-in listening on 127.0.0.1/" + agent.getPort() + " with " + agent.variables.size()
				+ " variables");
		Thread.currentThread().join();
	}
}
