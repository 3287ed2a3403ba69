package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ActionType complex type.</p>
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p/>
 * <pre>
 * <complexType name=&quot;ActionType&quot;>
 *   &lt;complexContent>
 *     &lt;extension base=&quot;{}ElementType&quot;>
 *       &lt;sequence>
 *         &lt;element name=&quot;ActionName&quot; type=&quot;{http://www.w3.org/2001/XMLSchema}string&quot;/>
 *         &lt;element name=&quot;ConcreteClassData&quot;>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActionType", propOrder = {
        "actionName",
        "concreteClassData"
})
public class ActionType
        extends ElementType {

    // The element is required by the schema, but the setter still accepts null; isSetActionName
    // then reports false.
    @XmlElement(name = "ActionName", required = true)
    protected String actionName;
    // This is typed as Object because the schema fragment gives ConcreteClassData no type. Check
    // the runtime type before casting.
    @XmlElement(name = "ConcreteClassData")
    protected Object concreteClassData;

    /**
     * Gets the value of the actionName property.
     */
    public String getActionName() {
        return actionName;
    }

    /**
     * Sets the value of the actionName property.
     */
    public void setActionName(String value) {
        this.actionName = value;
    }

    /**
     * Returns true if ActionName is set.
     */
    public boolean isSetActionName() {
        // Only null counts as unset; an empty string counts as set.
        return (this.actionName != null);
    }

    /**
     * Gets the value of the concreteClassData property.
     */
    public Object getConcreteClassData() {
        return concreteClassData;
    }

    /**
     * Sets the value of the concreteClassData property.
     */
    public void setConcreteClassData(Object value) {
        this.concreteClassData = value;
    }

    /**
     * Returns true if ConcreteClassData is set.
     */
    public boolean isSetConcreteClassData() {
        // Only null counts as unset.
        return (this.concreteClassData != null);
    }

}
