/*
 * Represents a withinTextRule root element that JAXB can marshal or unmarshal on its own. It holds
 * only attributes: the required withinText and selector, and the optional xml:base, xml:lang,
 * xml:space and xml:id. Each value is a plain string that is null when its attribute is absent,
 * and each isSet method tests for null.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The empty type name makes the schema type anonymous, so this class is reached only through its
 * root element name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "withinTextRule", namespace = "http://www.w3.org/2005/11/its")
public class WithinTextRule {

	/**
	 * CollapsedStringAdapter trims leading and trailing whitespace and collapses inner runs to a
	 * single space when reading, so an attribute written as " yes " arrives as "yes".
	 */
	@XmlAttribute(name = "withinText", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	protected String withinText;
	@XmlAttribute(name = "selector", required = true)
	protected String selector;
	@XmlAttribute(name = "base", namespace = "http://www.w3.org/XML/1998/namespace")
	@XmlSchemaType(name = "anyURI")
	protected String base;
	@XmlAttribute(name = "lang", namespace = "http://www.w3.org/XML/1998/namespace")
	protected String lang;
	@XmlAttribute(name = "space", namespace = "http://www.w3.org/XML/1998/namespace")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	protected String space;
	/**
	 * XmlID makes this value the key that other objects in the same document refer to by IDREF, so
	 * each value must be unique across that document.
	 */
	@XmlAttribute(name = "id", namespace = "http://www.w3.org/XML/1998/namespace")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlID
	@XmlSchemaType(name = "ID")
	protected String id;

	public String getWithinText() {
		return withinText;
	}

	public void setWithinText(String value) {
		this.withinText = value;
	}

	public boolean isSetWithinText() {
		return (this.withinText != null);
	}

	public String getSelector() {
		return selector;
	}

	public void setSelector(String value) {
		this.selector = value;
	}

	public boolean isSetSelector() {
		return (this.selector != null);
	}

	public String getBase() {
		return base;
	}

	public void setBase(String value) {
		this.base = value;
	}

	public boolean isSetBase() {
		return (this.base != null);
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String value) {
		this.lang = value;
	}

	public boolean isSetLang() {
		return (this.lang != null);
	}

	public String getSpace() {
		return space;
	}

	public void setSpace(String value) {
		this.space = value;
	}

	public boolean isSetSpace() {
		return (this.space != null);
	}

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public boolean isSetId() {
		return (this.id != null);
	}

}
