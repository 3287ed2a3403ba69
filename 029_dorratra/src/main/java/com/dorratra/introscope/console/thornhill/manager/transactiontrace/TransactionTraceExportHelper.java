/*
 * Loads saved trace sessions from XML files into a data model, and builds the list of available
 * export stylesheets. Loading unmarshals the file with JAXB through a StAX reader and converts the
 * session into trace data on the calling thread. It then queues the model update onto the Swing
 * thread, so the data appears in the model only after that queued task runs. Export formats come
 * from a comma-separated list of names in the message properties; each name picks its own
 * stylesheet, extension and description keys, and a stylesheet that fails to compile is reported
 * and skipped.
 */
package com.dorratra.introscope.console.thornhill.manager.transactiontrace;

import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TimeUnitsHelper;
import com.dorratra.introscope.server.enterprise.entity.transactiontrace.binding.TransactionTracerSession;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.introscope.util.transactiontrace.JAXBUtilities;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import javax.swing.SwingUtilities;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

public class TransactionTraceExportHelper {

	/**
	 * This instance is used only by getTransactionTracerSession; the static methods use the
	 * class's static members instead.
	 */
	private final JAXBUtilities		fJAXBUtilities = new JAXBUtilities();

	
	static public JAXBContext getJAXBContext() throws JAXBException {
		// A new context is built on each call, from the binding package and loaded through this
		// class's class loader.
		return JAXBContext.newInstance( 
				JAXBUtilities.kTransactionTraceJAXBBindingPackage, 
				TransactionTraceExportHelper.class.getClassLoader() );
	}
	
	
    static public void populateTransactionTraceDataModel( IGenericServices genericServices, File xmlFile, final TransactionTraceDataModel model ) 
    		throws JAXBException, BadlyFormedNameException {

        JAXBContext jc = getJAXBContext();
        
        Unmarshaller unmarshaller = jc.createUnmarshaller();
        
        /*
         * Unmarshal and store the data in preparation for adding it to the data model.
         *   Note: once we have the data from the file, it's added to the model on the Swing thread...
         */
        // the file may come from anywhere, so DTDs and external entities are not processed
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        inputFactory.setProperty( XMLInputFactory.SUPPORT_DTD, Boolean.FALSE );
        inputFactory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE );
        TransactionTracerSession session;
        try {
            InputStream fileStream = new FileInputStream( xmlFile );
            try {
                // The file's URI is passed as the system ID, which the reader uses as the
                // document's base location.
                XMLStreamReader reader = inputFactory.createXMLStreamReader( xmlFile.toURI().toString(), fileStream );
                try {
                    // The cast expects the root element to bind to a session; any other root type
                    // raises ClassCastException.
                    session = (TransactionTracerSession) unmarshaller.unmarshal( reader );
                } finally {
                    // The reader and then the stream are closed in nested finally blocks, in
                    // reverse order of opening, even when unmarshalling fails.
                    reader.close();
                }
            } finally {
                fileStream.close();
            }
        } catch ( IOException ex ) {
            // I/O and StAX failures are wrapped so that callers only have to handle JAXBException.
            throw new JAXBException( ex );
        } catch ( XMLStreamException ex ) {
            throw new JAXBException( ex );
        }
        
        genericServices.IGenericServices_getModuleFeedback().debug( Messages.getString("TransactionTraceExportHelper.UnmarshalledException_Log") );

        // translate into transaction trace data
        final TransactionTraceData[] data = JAXBUtilities.getTransactionTraceData(session);
        
        session.getTimeUnits();

        // Dropping the reference lets the unmarshalled session be collected, since the queued task
        // holds only the converted array.
        session = null;

        SwingUtilities.invokeLater( 
        		new Runnable() {
        			public void run() {
        			
                		TimeUnitsHelper timeUnits = null;
                		
                		timeUnits = new TimeUnitsHelper( 0L );

                		// Units are supplied only when the model has none; an existing units
                		// object is left as it is.
                		if ( model.getTimeUnitsHelper() == null ) {
                    		model.noticeDurationUnitsChange( timeUnits );
                		}
                		
                        // The model's own filters still apply to file data: the trace type check,
                        // the stopped state and the "CL" event filter. The loaded flag is set
                        // afterwards in either case.
                        model.addTransactionTraceDataSet( data );
                		model.setLoadedFromFile( true );
        			}
        		}
        	);
    }

    
    public TransactionTracerSession getTransactionTracerSession( TransactionTraceData[] traces ) throws BadlyFormedNameException, JAXBException {
    
    	// Delegates the conversion from traces to a session object to the utilities instance.
    	return fJAXBUtilities.getTransactionTracerSession( traces );
    }

    
    /**
     * gets the installed stylesheets for formatting the export
     * 
     * @return the array of TransactionTraceExportFormat
     * @throws FileNotFoundException
     */
    static public TransactionTraceExportFormat[] getExportFormats( IGenericServices genericServices ) throws FileNotFoundException {
        String[] formats = StringUtils.parseList( 
        		Messages.getString( "introscope.workstation.transactiontracer.export.formats" ), "," );
        // A missing list yields an empty array, so callers get no null.
        if ( formats == null ) {
            return new TransactionTraceExportFormat[0];
        }

        LinkedList transactionTraceExportFormats = new LinkedList();
        
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        for ( int i = 0; i < formats.length; i++ ) {
            try {
            	    // Each name becomes a key prefix; for example, the name html gives keys ending
            	    // in .html.xsl, .html.extension and .html.description.
            	    String formatBase = new StringBuilder( "introscope.workstation.transactiontracer.export.format." ).append( formats[i] ).append( '.' ).toString();
                    String xsl = Messages.getString(formatBase+"xsl");
                    String extension = Messages.getString(formatBase+"extension");
                    String description = Messages.getString( formatBase+"description", extension );
                    
                    // Class.getResourceAsStream resolves the path relative to this class's package
                    // unless it starts with a slash.
                    InputStream inStream = TransactionTraceExportHelper.class.getResourceAsStream(xsl);
                    Templates xslTemplates = transformerFactory.newTemplates( new StreamSource( inStream) ); 
                    transactionTraceExportFormats.add( new TransactionTraceExportFormat( description, extension, xslTemplates ) );
            } catch ( TransformerConfigurationException ex ) {
            	genericServices.IGenericServices_getModuleFeedback().error(ex);
            }
        }

        return (TransactionTraceExportFormat[]) transactionTraceExportFormats.toArray( new TransactionTraceExportFormat[0] );
    }

    
}
