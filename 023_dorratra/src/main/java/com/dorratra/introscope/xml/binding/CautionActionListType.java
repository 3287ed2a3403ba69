package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The actions an alert runs when it enters the caution state.
 *
 * <p>Java class for CautionActionListType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="CautionActionListType">
 *   &lt;complexContent>
 *     &lt;extension base="{}ActionIDListType">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CautionActionListType")
public class CautionActionListType
    extends ActionIDListType
{


}
