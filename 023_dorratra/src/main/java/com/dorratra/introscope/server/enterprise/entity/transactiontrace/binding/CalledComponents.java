package com.dorratra.introscope.server.enterprise.entity.transactiontrace.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CalledComponents complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CalledComponents">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}CalledComponent" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CalledComponents", propOrder = {
    "calledComponent"
})
public class CalledComponents
{

    @XmlElement(name = "CalledComponent", required = true)
    protected List<CalledComponent> calledComponent;

    /**
     * Gets the value of the calledComponent property: the live list of the components called, in
     * the order they were called.
     */
    public List<CalledComponent> getCalledComponent()
    {
        if (calledComponent == null)
        {
            calledComponent = new ArrayList<CalledComponent>();
        }
        return this.calledComponent;
    }

}
