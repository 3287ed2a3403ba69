package com.dorratra.introscope.ext.workstation.typeviews.datadriven;

import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewerFactory;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * LocalService
 */
public interface IDataDrivenTypeViewerLocalService {
	/**
	 * Registers the desired Data Driven Type Viewer
	 * @param iStream
	 * @return Array of the type viewer factories that were created. These can be used by
	 * client code to show the view to the user.
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws BadDocumentException
	 */
	ITypeViewerFactory[] registerDataDrivenTypeViewer(InputStream iStream)throws ParserConfigurationException, SAXException,IOException, BadDocumentException;

	/**
	 * Registers the desired Data Driven Type Viewer
	 * @param iStream
	 * @param validate
	 * @return Array of the type viewer factories that were created. These can be used by
	 * client code to show the view to the user.
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws BadDocumentException
	 */
	ITypeViewerFactory[] registerDataDrivenTypeViewer(InputStream iStream,boolean validate)throws ParserConfigurationException, SAXException,IOException, BadDocumentException;
}
