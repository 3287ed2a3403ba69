package com.dorratra.introscope.server.enterprise.entity.transactiontrace.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Parameters complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Parameters">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}Parameter" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Parameters", propOrder = {
    "parameter"
})
public class Parameters
{

    @XmlElement(name = "Parameter", required = true)
    protected List<Parameter> parameter;

    /**
     * Gets the value of the parameter property: the live list of the component's parameters.
     */
    public List<Parameter> getParameter()
    {
        if (parameter == null)
        {
            parameter = new ArrayList<Parameter>();
        }
        return this.parameter;
    }

}
