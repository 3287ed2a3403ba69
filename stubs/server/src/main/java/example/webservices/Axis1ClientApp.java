/*
 * Stand-in for an application that calls a SOAP web service through Apache Axis 1 (the host of the web services
 * extension's Axis 1 client correlation): it calls the service getOrder of a loopback SOAP endpoint once per line of
 * standard input ("order <id>"), until the input ends. The endpoint is the JDK's com.sun.net.httpserver in this JVM: it
 * answers with the order's text and prints, for each request, the correlation it received: the HTTP header CorID and
 * the SOAP header WSCorIDSOAPHeader's CorID attribute.
 */
package example.webservices;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;

public class Axis1ClientApp {

	private static final Pattern kOrderId = Pattern.compile("<id[^>]*>([^<]*)<");
	private static final Pattern kSoapCorrelation = Pattern.compile("WSCorIDSOAPHeader[^>]*CorID=\"([^\"]*)\"");

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/services/Orders", exchange -> {
			String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Matcher soap = kSoapCorrelation.matcher(request);
			System.out.println("service received CorID header=" + exchange.getRequestHeaders().getFirst("CorID")
					+ " soap=" + (soap.find() ? soap.group(1) : null));
			Matcher id = kOrderId.matcher(request);
			byte[] body = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
					+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
					+ "<soapenv:Body><ns1:getOrderResponse xmlns:ns1=\"urn:orders\">"
					+ "<getOrderReturn xsi:type=\"xsd:string\">order " + (id.find() ? id.group(1) : "?") + "</getOrderReturn>"
					+ "</ns1:getOrderResponse></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/services/Orders";
		System.out.println("service " + endpoint);

		Service service = new Service();
		BufferedReader calls = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = calls.readLine()) != null;) {
			String[] call = line.trim().split("\\s+");
			if (call.length == 2 && call[0].equals("order")) {
				Call getOrder = (Call) service.createCall();
				getOrder.setTargetEndpointAddress(endpoint);
				getOrder.setOperationName(new QName("urn:orders", "getOrder"));
				getOrder.addParameter("id", XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
				getOrder.setReturnType(XMLType.XSD_STRING);
				System.out.println("getOrder " + call[1] + ": " + getOrder.invoke(new Object[] { call[1] }));
			}
		}
	}
}
