/*
 * Turns an array of transaction trace data into a session object and writes it either through an
 * XSL transform or as XML. Both public methods build the session through
 * getTransactionTracerSession, which records the given user on it, and each call creates a fresh
 * JAXB context from the binding package. The transform path marshals into an in-memory DOM and
 * hands it to the caller's templates. The XML path streams through wrapped writers and closes the
 * output stream when it finishes.
 */
package com.dorratra.introscope.util.transactiontrace;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.server.enterprise.entity.transactiontrace.binding.TransactionTracerSession;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.sun.xml.txw2.output.IndentingXMLStreamWriter;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class TransactionTraceTextDump
{
	/**
	 * Only static methods are offered, so no instances are made.
	 */
	private TransactionTraceTextDump()
	{
	}

	/**
	 * Marshals the transaction trace data into a DOM document and transforms
	 * it with the given XSL templates onto the output stream.
	 */
	public static void writeTextToStream(Templates xslTemplates,
			OutputStream out, String fIntroscopeUserID,
			TransactionTraceData[] ttd) throws IOException,
			BadlyFormedNameException, JAXBException,
			ParserConfigurationException, TransformerException
	{
		TransactionTracerSession transactionTracerSession = getTransactionTracerSession(
				ttd, fIntroscopeUserID);

		JAXBContext jaxbContext = JAXBContext.newInstance(
				JAXBUtilities.kTransactionTraceJAXBBindingPackage,
				TransactionTraceTextDump.class.getClassLoader());

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder documentBuilder = null;
		documentBuilder = documentBuilderFactory.newDocumentBuilder();
		// The marshaller fills this empty DOM node, so the transformer can read the whole session
		// as a tree.
		Node doc = documentBuilder.newDocument();

		Marshaller marshaller = jaxbContext.createMarshaller();
		marshaller.marshal(transactionTracerSession, doc);

		Transformer transformer = xslTemplates.newTransformer();
		// The output stream is left open here, unlike in writeXMLToStream.
		transformer.transform(new DOMSource(doc), new StreamResult(out));
	}

	/**
	 * Uses JAXB to write the entire set of transaction trace data passed in to
	 * an XML format on the designated output stream.
	 *
	 * @param feedback
	 *            an IModuleFeedbackChannel for error output.
	 * @param out
	 *            an OutputStream to receive the XML.
	 */
	public static void writeXMLToStream(IModuleFeedbackChannel feedback,
			OutputStream out, String thornhillUser,
			TransactionTraceData[] ttd, String xmlEncoding) throws IOException
	{
		try
		{
			TransactionTracerSession transactionTracerSession = getTransactionTracerSession(
					ttd, thornhillUser);

			feedback.debug(Messages
					.getString("TransactionTraceTextDump.JaxbObjectCreationMsg_Log")); //$NON-NLS-1$

			JAXBContext jaxbContext = JAXBContext.newInstance(
					JAXBUtilities.kTransactionTraceJAXBBindingPackage,
					TransactionTraceTextDump.class.getClassLoader());
			Marshaller marshaller = jaxbContext.createMarshaller();

			// With a null encoding the marshaller keeps its default, and both the stream writer
			// and the declaration fall back to UTF-8.
			if (xmlEncoding != null)
			{
				marshaller.setProperty(Marshaller.JAXB_ENCODING, xmlEncoding);
			}

			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,  Boolean.TRUE);
			// The declaration is written here, as the marshaller's would not name the encoding.
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
			// The same encoding string drives the byte encoding and the declaration. For example,
			// "ISO-8859-1" gives that encoding in both places, and null gives "UTF-8" in both.
			XMLStreamWriter xmlStreamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(out, xmlEncoding == null ? "UTF-8" : xmlEncoding);
			// Events from the marshaller go first through the indenting wrapper, then through
			// EscapingXMLStreamWriter, and only then reach the raw writer.
			XMLStreamWriter escapingWriter = new IndentingXMLStreamWriter(new EscapingXMLStreamWriter(xmlStreamWriter));
			escapingWriter.writeStartDocument(xmlEncoding == null ? "UTF-8" : xmlEncoding, "1.0");
			marshaller.marshal(transactionTracerSession, escapingWriter);
			// Ending the document closes any open elements, and flushing then pushes the buffered
			// text out before the underlying stream is flushed.
			escapingWriter.writeEndDocument();
			escapingWriter.flush();
			transactionTracerSession = null;

			out.flush();
			// The caller's stream is closed here, so nothing more can be written to it after this
			// call.
			out.close();
		}
		catch (JAXBException e)
		{
			// Each failure is logged at verbose level and then rethrown as an IOException that
			// carries only the exception's text, not the exception as its cause.
			feedback.verbose(e);
			throw new IOException(e.toString());
		}
		catch (BadlyFormedNameException e)
		{
			feedback.verbose(e);
			throw new IOException(e.toString());
		}
		catch (XMLStreamException e)
		{
			feedback.verbose(e);
			throw new IOException(e.toString());
		}
		catch (FactoryConfigurationError e)
		{
			feedback.verbose(e);
			throw new IOException(e.toString());
		}
	}

	/**
	 * Shared by both public methods: JAXBUtilities converts the trace array, and the given user is
	 * then set on the resulting session.
	 */
	private static TransactionTracerSession getTransactionTracerSession(
			TransactionTraceData[] ttd, String thornhillUser)
			throws BadlyFormedNameException, JAXBException
	{
		JAXBUtilities utilities = new JAXBUtilities();
		TransactionTracerSession transactionTracerSession = utilities
				.getTransactionTracerSession(ttd);
		transactionTracerSession.setUser(thornhillUser);

		return transactionTracerSession;
	}
}
