package com.dorratra.introscope.spec.server.descriptor.schema;

import com.dorratra.introscope.spec.server.beans.IConstruct;

import java.io.Externalizable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AAlertDowntimePolicy complex type.
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 * <p>
 *
 * <pre>
 * &lt;complexType name="AAlertDowntimePolicy">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * &lt;/pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AAlertDowntimePolicy",
namespace = "generated://introscope.xsd")
@XmlSeeAlso({
    AlertListDowntimePolicy.class,
    ManagementModuleDowntimePolicy.class
})
public abstract class AAlertDowntimePolicy
implements Externalizable, Cloneable {
    // Only the Java-object clone is defined here. JAXB can bind a DowntimePolicy element to either
    // concrete subclass because they are listed in XmlSeeAlso. Subclasses must still implement
    // referencesConstruct and the Externalizable read/write pair.
    public Object clone() {
        Object clonedObj = null;
        try {
            // This is a field-by-field shallow copy. Subclasses that hold lists must replace them
            // on the clone, or the clone and the original share one list.
            clonedObj = super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen while the class implements Cloneable. The catch exists only
            // because clone() declares the checked exception.
            throw new InternalError(e.toString());
        }
        return clonedObj;
    }

    /**
     * Checks to see if this AlertDowntimePolicy references the passed construct.
     *
     * @param construct The construct to check to see if this AlertDowntimePolicy
     *        references.
     *
     * @return True if this AlertDowntimePolicy references the construct.
     */
    public abstract boolean referencesConstruct(IConstruct construct);

}
