package com.dorratra.introscope.webapps.common.xml.binding;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.dorratra.introscope.webapps.common.xml.binding package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * All names use the empty namespace, so these elements are unqualified. They must match the
     * {}-prefixed refs in the type schemas and the XmlElementDecl names below.
     */
    private final static QName _DashboardDataSet_QNAME = new QName("", "DashboardDataSet");
    private final static QName _AlertState_QNAME = new QName("", "AlertState");
    private final static QName _Data_QNAME = new QName("", "Data");
    private final static QName _TimesliceResultSet_QNAME = new QName("", "TimesliceResultSet");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.dorratra.introscope.webapps.common.xml.binding
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link TimesliceResultSetType }
     * 
     */
    public TimesliceResultSetType createTimesliceResultSetType() {
        // These plain constructors leave lists null and primitive attributes at 0 or false until
        // set.
        return new TimesliceResultSetType();
    }

    /**
     * Create an instance of {@link DashboardDataSetType }
     * 
     */
    public DashboardDataSetType createDashboardDataSetType() {
        return new DashboardDataSetType();
    }

    /**
     * Create an instance of {@link DataType }
     * 
     */
    public DataType createDataType() {
        return new DataType();
    }

    /**
     * Create an instance of {@link AlertStateType }
     * 
     */
    public AlertStateType createAlertStateType() {
        return new AlertStateType();
    }

    /**
     * Create an instance of {@link Tree }
     * 
     */
    public Tree createTree() {
        // Tree and TreeNode carry XmlRootElement, so they can be written as roots without a
        // JAXBElement wrapper. The other types need the create methods below to be used as root
        // elements.
        return new Tree();
    }

    /**
     * Create an instance of {@link TreeNode }
     * 
     */
    public TreeNode createTreeNode() {
        return new TreeNode();
    }

    /**
     * Create an instance of {@link MetricDataValueType }
     * 
     */
    public MetricDataValueType createMetricDataValueType() {
        return new MetricDataValueType();
    }

    /**
     * Create an instance of {@link DataSetType }
     * 
     */
    public DataSetType createDataSetType() {
        return new DataSetType();
    }

    /**
     * Create an instance of {@link TimesliceResultSetType.MetricData }
     * 
     */
    public TimesliceResultSetType.MetricData createTimesliceResultSetTypeMetricData() {
        // MetricData is a static nested class, so it can be created without an outer
        // TimesliceResultSetType instance.
        return new TimesliceResultSetType.MetricData();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DashboardDataSetType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "DashboardDataSet")
    public JAXBElement<DashboardDataSetType> createDashboardDataSet(DashboardDataSetType value) {
        // A null scope marks this as a global element declaration. DashboardDataSetType has no
        // XmlRootElement, so wrapping it here is how it can be written as a top-level
        // DashboardDataSet element.
        return new JAXBElement<DashboardDataSetType>(_DashboardDataSet_QNAME, DashboardDataSetType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AlertStateType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "AlertState")
    public JAXBElement<AlertStateType> createAlertState(AlertStateType value) {
        return new JAXBElement<AlertStateType>(_AlertState_QNAME, AlertStateType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DataType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "Data")
    public JAXBElement<DataType> createData(DataType value) {
        return new JAXBElement<DataType>(_Data_QNAME, DataType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TimesliceResultSetType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "TimesliceResultSet")
    public JAXBElement<TimesliceResultSetType> createTimesliceResultSet(TimesliceResultSetType value) {
        return new JAXBElement<TimesliceResultSetType>(_TimesliceResultSet_QNAME, TimesliceResultSetType.class, null, value);
    }

}
