package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Java-Klassendefinition für anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "content"
})
@XmlRootElement(name = "rb", namespace = "http://www.w3.org/2005/11/its")
public class Rb {

    // The element's text content maps to this field. A class with an @XmlValue property may carry
    // only attributes besides it, so adding an @XmlElement field here would make the JAXB context
    // fail to build.
    @XmlValue
    protected String content;
    // base, lang, space and id belong to the reserved XML namespace, so they appear as xml:base,
    // xml:lang, xml:space and xml:id. Dropping the namespace would produce plain unprefixed
    // attributes instead.
    @XmlAttribute(name = "base", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlSchemaType(name = "anyURI")
    protected String base;
    // lang has no whitespace adapter, so its value is kept exactly as read.
    @XmlAttribute(name = "lang", namespace = "http://www.w3.org/XML/1998/namespace")
    protected String lang;
    // CollapsedStringAdapter trims leading and trailing whitespace and collapses inner runs to one
    // space when reading. For example, " a  b " arrives as "a b". Writing passes the value through
    // unchanged.
    @XmlAttribute(name = "space", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String space;
    // @XmlID makes this the key for IDREF resolution within one document. Values must be unique
    // across that document, and JAXB requires an @XmlID property to be a String.
    @XmlAttribute(name = "id", namespace = "http://www.w3.org/XML/1998/namespace")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;
    // locInfoRef and termInfoRef are typed anyURI in the schema but stored as plain strings. No
    // URI parsing or resolution happens in this class.
    @XmlAttribute(name = "locInfoRef", namespace = "http://www.w3.org/2005/11/its")
    @XmlSchemaType(name = "anyURI")
    protected String locInfoRef;
    @XmlAttribute(name = "locInfoType", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String locInfoType;
    // locInfo has no adapter, so its whitespace is kept as read. locInfoType, term, dir and
    // translate are collapsed instead.
    @XmlAttribute(name = "locInfo", namespace = "http://www.w3.org/2005/11/its")
    protected String locInfo;
    @XmlAttribute(name = "termInfoRef", namespace = "http://www.w3.org/2005/11/its")
    @XmlSchemaType(name = "anyURI")
    protected String termInfoRef;
    @XmlAttribute(name = "term", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String term;
    @XmlAttribute(name = "dir", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String dir;
    @XmlAttribute(name = "translate", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String translate;

    /**
     * Ruft den Wert der content-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getContent() {
        return content;
    }

    /**
     * Legt den Wert der content-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setContent(String value) {
        this.content = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "content" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetContent() {
        return (this.content!= null);
    }

    /**
     * Ruft den Wert der base-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBase() {
        return base;
    }

    /**
     * Legt den Wert der base-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBase(String value) {
        this.base = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "base" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetBase() {
        return (this.base!= null);
    }

    /**
     * Ruft den Wert der lang-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLang() {
        return lang;
    }

    /**
     * Legt den Wert der lang-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLang(String value) {
        this.lang = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "lang" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetLang() {
        return (this.lang!= null);
    }

    /**
     * Ruft den Wert der space-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSpace() {
        return space;
    }

    /**
     * Legt den Wert der space-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSpace(String value) {
        // The setters store values as given. Collapsing applies only when reading XML, so a value
        // set here with extra spaces is written with those spaces.
        this.space = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "space" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetSpace() {
        return (this.space!= null);
    }

    /**
     * Ruft den Wert der id-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Legt den Wert der id-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "id" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetId() {
        // A null id means no xml:id attribute is written, and nothing can refer to this element by
        // ID.
        return (this.id!= null);
    }

    /**
     * Ruft den Wert der locInfoRef-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLocInfoRef() {
        return locInfoRef;
    }

    /**
     * Legt den Wert der locInfoRef-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLocInfoRef(String value) {
        this.locInfoRef = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "locInfoRef" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetLocInfoRef() {
        return (this.locInfoRef!= null);
    }

    /**
     * Ruft den Wert der locInfoType-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLocInfoType() {
        return locInfoType;
    }

    /**
     * Legt den Wert der locInfoType-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLocInfoType(String value) {
        this.locInfoType = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "locInfoType" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetLocInfoType() {
        return (this.locInfoType!= null);
    }

    /**
     * Ruft den Wert der locInfo-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLocInfo() {
        return locInfo;
    }

    /**
     * Legt den Wert der locInfo-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLocInfo(String value) {
        this.locInfo = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "locInfo" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetLocInfo() {
        return (this.locInfo!= null);
    }

    /**
     * Ruft den Wert der termInfoRef-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTermInfoRef() {
        return termInfoRef;
    }

    /**
     * Legt den Wert der termInfoRef-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTermInfoRef(String value) {
        this.termInfoRef = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "termInfoRef" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetTermInfoRef() {
        return (this.termInfoRef!= null);
    }

    /**
     * Ruft den Wert der term-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTerm() {
        return term;
    }

    /**
     * Legt den Wert der term-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTerm(String value) {
        this.term = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "term" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetTerm() {
        return (this.term!= null);
    }

    /**
     * Ruft den Wert der dir-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDir() {
        return dir;
    }

    /**
     * Legt den Wert der dir-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDir(String value) {
        this.dir = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "dir" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetDir() {
        return (this.dir!= null);
    }

    /**
     * Ruft den Wert der translate-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTranslate() {
        return translate;
    }

    /**
     * Legt den Wert der translate-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTranslate(String value) {
        // As with every isSet method here, only null counts as unset. Setting null is the way to
        // remove an attribute from the output.
        this.translate = value;
    }

    /**
     * Legt fest, ob die Eigenschaft "translate" gesetzt ist.
     * 
     * @return
     *     wenn der Wert für diesen Parameter != null zurückgegeben wird, ist der Wert true, sonst wird false zurückgegeben
     */
    public boolean isSetTranslate() {
        return (this.translate!= null);
    }

}
