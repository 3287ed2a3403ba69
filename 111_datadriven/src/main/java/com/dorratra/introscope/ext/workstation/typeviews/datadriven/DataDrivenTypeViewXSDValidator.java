package com.dorratra.introscope.ext.workstation.typeviews.datadriven;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class uses XML Schema 1.0 via the javax.xml.validation package to validate
 * the input XML document.
 * 
 *
 */
public class DataDrivenTypeViewXSDValidator {
	
	private static final String kTypeViewerSchema = "typeviewers.xsd"; //$NON-NLS-1$
	
	private javax.xml.validation.Schema fXmlSchema;
	
	private IUserInterfaceServices fUIServices;

	/**
	 * Constructor.
	 */
	public DataDrivenTypeViewXSDValidator(final IUserInterfaceServices uiServices) {		
		fUIServices = uiServices;		
	}
	
	/**
	 * Loads the schema on the first call, then validates the DOM tree. Errors, fatal errors and
	 * also warnings end in a BadDocumentException.
	 */
	public void validate(final Document doc) throws SAXException, IOException, BadDocumentException {		
		
		loadSchema();
        
        Validator validator = fXmlSchema.newValidator();
        
        SchemaErrorHandler errHandler = new SchemaErrorHandler(Messages.getString("DataDrivenTypeViewXSDValidator.XMLValidationError_Log"), Messages.getString("DataDrivenTypeViewXSDValidator.XMLValidationError"));  //$NON-NLS-1$//$NON-NLS-2$
        validator.setErrorHandler(errHandler);
        
        
        // Validate the DOM tree directly through a DOMSource
        final DOMSource source = new DOMSource(doc); 
		validator.validate(source); 
		
		// The handler records problems instead of throwing, so validation runs to the end. Only
		// the last recorded message reaches the exception.
		if(errHandler.isErrorThrown()) {
			throw new BadDocumentException(errHandler.getLogMessage(), errHandler.getDisplayMessage());
		}
	}
	
	
	/**
	 * Loads the schema from the classpath, next to this class
	 * @throws SAXException - any errors from the underlying SAX parser
	 */
	private void loadSchema() throws SAXException {
		
		// The schema is built once and cached in this instance. Later calls reuse it.
		if (fXmlSchema == null) {				
			
			// Turns the package into a resource path. For example
			// "com.dorratra.x.DataDrivenTypeViewXSDValidator" gives "com/dorratra/x/typeviewers.xsd".
			final String className = DataDrivenTypeViewXSDValidator.class.getName();
			
			final int lastDotIndex = className.lastIndexOf('.');
			
			// The class is in a named package, so its name has a dot past the first character.
			Assertion.wilyAssert(lastDotIndex > 0);			
			
			final String pkgName = className.substring(0, lastDotIndex);
			
			final String typeViewerPath = pkgName.replace(".", "/"); //$NON-NLS-1$ //$NON-NLS-2$
			
			final String schemaURI =  typeViewerPath + "/" + kTypeViewerSchema; //$NON-NLS-1$
			
			final InputStream in = DataDrivenTypeViewerFactory.class.getClassLoader().getResourceAsStream(schemaURI);
			
			
			final StreamSource source = new StreamSource(in);
	        
	        SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);  	
	        
	        // Built with the log message only. Its display message is empty, so any display text
	        // would start with ": ".
	        SchemaErrorHandler errHandler = new SchemaErrorHandler(Messages.getString("DataDrivenTypeViewXSDValidator.XMLLoadingError")); //$NON-NLS-1$
	        schemaFactory.setErrorHandler(errHandler);
	        
	        fXmlSchema = schemaFactory.newSchema(source);
		}
	}

	
	// Inner class, private, use to handle throwing validation and loading errors
	private class SchemaErrorHandler implements ErrorHandler {
    	
    	private String fLogMsg;
		private String fDisplayMsg;
		private boolean errorThrown = false;
		private String fUnderlyingExceptionMsg = "";//$NON-NLS-1$
		
		/**
		 * @param logMsg The message used for the log
		 * @param displayMsg The message used for display
		 */
		public SchemaErrorHandler(final String logMsg, final String displayMsg) {
			fLogMsg = logMsg;
			fDisplayMsg = displayMsg;

		}
		/**
		 * @param logMsg The message used for the log
		 */
		public SchemaErrorHandler(final String logMsg) {
			fLogMsg = logMsg;
			fDisplayMsg = ""; //$NON-NLS-1$
		}
    	
		public void error(SAXParseException exception) throws SAXException {

			errorThrown = true;
			fUnderlyingExceptionMsg = exception.getMessage();
			
	        fUIServices.getGenericServices().IGenericServices_getModuleFeedback().error(fLogMsg, exception);

		}

		public void fatalError(SAXParseException exception) throws SAXException {
			errorThrown = true;
			fUnderlyingExceptionMsg = exception.getMessage();
			fUIServices.getGenericServices().IGenericServices_getModuleFeedback().error(fLogMsg, exception);
		}

		/**
		 * A warning is logged as a warning, but it still marks the document as failed.
		 */
		public void warning(SAXParseException exception) throws SAXException {
			errorThrown = true;
			fUnderlyingExceptionMsg = exception.getMessage();
			fUIServices.getGenericServices().IGenericServices_getModuleFeedback().warn(fLogMsg, exception);
		}
		
		public boolean isErrorThrown() {
			return errorThrown;
		}
		
		public String getLogMessage() {
			// Formed as the log message, ": ", and the last SAX message. It is "message: " when
			// nothing was reported.
			return fLogMsg + ": " + fUnderlyingExceptionMsg; //$NON-NLS-1$
		}

		public String getDisplayMessage() {
			return fDisplayMsg + ": " + fUnderlyingExceptionMsg; //$NON-NLS-1$
		}
    }
}
