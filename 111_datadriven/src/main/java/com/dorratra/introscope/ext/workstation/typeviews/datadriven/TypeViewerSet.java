package com.dorratra.introscope.ext.workstation.typeviews.datadriven;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewerFactory;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.util.xml.XMLAssistant;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * One data-driven type viewer document: a TypeViewerSet element with a namespace, holding
 * ComponentDefinition elements (components that "Component" elements stand for, by the namespaced
 * id) and TypeViewer elements (one type viewer factory each).
 */
public class TypeViewerSet
{
	private final ThornhillUserInterface fThornhillUI;
	private final GlobalXMLElementMap fElementMap;
	private final boolean fValidate;
	private String fNamespace = "";

	/**
	 * @param elementMap the component definitions of every document loaded (shared between sets)
	 * @param validate whether a document is validated against the type viewer schema
	 */
	public TypeViewerSet(ThornhillUserInterface thornhillUI, GlobalXMLElementMap elementMap, boolean validate)
	{
		fThornhillUI = thornhillUI;
		fElementMap = elementMap;
		fValidate = validate;
	}

	public String getNamespace()
	{
		return fNamespace;
	}

	/**
	 * Reads the document: keeps its component definitions and makes a factory of each type viewer.
	 */
	public ITypeViewerFactory[] getTypeViewersFromXMLDocument(InputStream in)
			throws ParserConfigurationException, SAXException, IOException, BadDocumentException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(in);
		if (fValidate)
		{
			new DataDrivenTypeViewXSDValidator(fThornhillUI).validate(document);
		}
		Element root = document.getDocumentElement();
		if (!Schema.Elements.kTypeViewerSet.equals(root.getTagName()))
		{
			throw new BadDocumentException(MessageFormat.format(Messages.getString("TypeViewerSet.RootElementError_Log"), Schema.Elements.kTypeViewerSet),
					MessageFormat.format(Messages.getString("TypeViewerSet.RootElementError"), Schema.Elements.kTypeViewerSet), root);
		}
		fNamespace = root.getAttribute(Schema.Attributes.kNameSpace);

		for (Object child : XMLAssistant.getDirectDescendentElementsByTagName(root, Schema.Elements.kComponentDefinition))
		{
			Element definition = (Element) child;
			fElementMap.addElement(fNamespace + "." + definition.getAttribute(Schema.Attributes.kID), definition);
		}
		List<ITypeViewerFactory> factories = new ArrayList<ITypeViewerFactory>();
		for (Object child : XMLAssistant.getDirectDescendentElementsByTagName(root, Schema.Elements.kTypeViewer))
		{
			factories.add(new DataDrivenTypeViewerFactory(this, (Element) child, fThornhillUI));
		}
		return factories.toArray(new ITypeViewerFactory[factories.size()]);
	}

	/**
	 * @param component a "Component" element; its "type" names a definition by id, in this set's
	 *            namespace unless it is namespaced itself ("namespace.id")
	 * @return the component element that the definition holds
	 */
	public Element getComponentDefinition(Element component) throws BadDocumentException
	{
		String type = component.getAttribute(Schema.Attributes.kType);
		Element definition = fElementMap.getElement(fNamespace + "." + type);
		if (definition == null)
		{
			definition = fElementMap.getElement(type);
		}
		if (definition != null)
		{
			for (Object child : XMLAssistant.getDirectDescendentElementsByTagName(definition, "*"))
			{
				if (!Schema.Elements.kTitle.equals(((Element) child).getTagName()))
				{
					return (Element) child;
				}
			}
		}
		throw new BadDocumentException(MessageFormat.format(Messages.getString("TypeViewerSet.UnknownComponentError_Log"), type),
				MessageFormat.format(Messages.getString("TypeViewerSet.UnknownComponentError"), type), component);
	}
}
