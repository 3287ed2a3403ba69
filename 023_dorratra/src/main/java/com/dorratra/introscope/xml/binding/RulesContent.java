package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for rules.content complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="rules.content">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.w3.org/2005/11/its}ns" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;choice maxOccurs="unbounded" minOccurs="0">
 *           &lt;element ref="{http://www.w3.org/2005/11/its}translateRule"/>
 *           &lt;element ref="{http://www.w3.org/2005/11/its}locInfoRule"/>
 *           &lt;element ref="{http://www.w3.org/2005/11/its}termRule"/>
 *           &lt;element ref="{http://www.w3.org/2005/11/its}dirRule"/>
 *           &lt;element ref="{http://www.w3.org/2005/11/its}rubyRule"/>
 *           &lt;element ref="{http://www.w3.org/2005/11/its}langRule"/>
 *           &lt;element ref="{http://www.w3.org/2005/11/its}withinTextRule"/>
 *         &lt;/choice>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rules.content", namespace = "http://www.w3.org/2005/11/its", propOrder = {
    "ns",
    "translateRuleOrLocInfoRuleOrTermRule"
})
@XmlSeeAlso({
    // Makes Rules known to any JAXBContext built from this class, so a Rules instance can be bound
    // wherever a RulesContent is expected.
    Rules.class
})
public class RulesContent {

    // propOrder writes every ns element before any rule element, matching the schema sequence.
    @XmlElement(namespace = "http://www.w3.org/2005/11/its")
    protected List<Ns> ns;
    // Each item's runtime class picks its element name, so a RubyRule is written as its:rubyRule.
    // Only the seven listed classes map to a name, and an item of any other class cannot be
    // marshalled. Items are written in list order, so the mix of rule kinds keeps its document
    // order.
    @XmlElements({
        @XmlElement(name = "translateRule", namespace = "http://www.w3.org/2005/11/its", type = TranslateRule.class),
        @XmlElement(name = "locInfoRule", namespace = "http://www.w3.org/2005/11/its", type = LocInfoRule.class),
        @XmlElement(name = "termRule", namespace = "http://www.w3.org/2005/11/its", type = TermRule.class),
        @XmlElement(name = "dirRule", namespace = "http://www.w3.org/2005/11/its", type = DirRule.class),
        @XmlElement(name = "rubyRule", namespace = "http://www.w3.org/2005/11/its", type = RubyRule.class),
        @XmlElement(name = "langRule", namespace = "http://www.w3.org/2005/11/its", type = LangRule.class),
        @XmlElement(name = "withinTextRule", namespace = "http://www.w3.org/2005/11/its", type = WithinTextRule.class)
    })
    protected List<Object> translateRuleOrLocInfoRuleOrTermRule;

    /**
     * Gets the value of the ns property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the ns property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getNs().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Ns }
     * 
     * 
     */
    public List<Ns> getNs() {
        // Created lazily, so this getter never returns null. Calling it on its own leaves isSetNs
        // false, because the new list is empty.
        if (ns == null) {
            ns = new ArrayList<Ns>();
        }
        return this.ns;
    }

    /**
     * Gets the value of the ns property.
     * 
     * @return
     *     true if and only if the list is non null and not empty
     */
    public boolean isSetNs() {
        // An empty list counts as unset, the same as null.
        return ((this.ns!= null)&&(!this.ns.isEmpty()));
    }

    // Drops the list. A later getNs builds a fresh empty one, and a list obtained earlier is no
    // longer attached to this object.
    public void unsetNs() {
        this.ns = null;
    }

    /**
     * Gets the value of the translateRuleOrLocInfoRuleOrTermRule property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the translateRuleOrLocInfoRuleOrTermRule property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTranslateRuleOrLocInfoRuleOrTermRule().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TranslateRule }
     * {@link LocInfoRule }
     * {@link TermRule }
     * {@link DirRule }
     * {@link RubyRule }
     * {@link LangRule }
     * {@link WithinTextRule }
     * 
     * 
     */
    public List<Object> getTranslateRuleOrLocInfoRuleOrTermRule() {
        // Same lazy creation as getNs. The returned list is the live field, not a copy.
        if (translateRuleOrLocInfoRuleOrTermRule == null) {
            translateRuleOrLocInfoRuleOrTermRule = new ArrayList<Object>();
        }
        return this.translateRuleOrLocInfoRuleOrTermRule;
    }

    /**
     * Gets the value of the translateRuleOrLocInfoRuleOrTermRule property.
     * 
     * @return
     *     true if and only if the list is non null and not empty
     */
    public boolean isSetTranslateRuleOrLocInfoRuleOrTermRule() {
        return ((this.translateRuleOrLocInfoRuleOrTermRule!= null)&&(!this.translateRuleOrLocInfoRuleOrTermRule.isEmpty()));
    }

    public void unsetTranslateRuleOrLocInfoRuleOrTermRule() {
        this.translateRuleOrLocInfoRuleOrTermRule = null;
    }

}
