package com.dorratra.introscope.server.enterprise.entity.server.xml.binding;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.dorratra.introscope.server.enterprise.entity.server.xml.binding
 * package. <p>An ObjectFactory allows you to programatically construct new
 * instances of the Java representation for XML content. The Java
 * representation of XML content can consist of schema derived interfaces and
 * classes representing the binding of schema type definitions, element
 * declarations and model groups. Factory methods for each of these are provided
 * in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory
{

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package:
     * com.dorratra.introscope.server.enterprise.entity.server.xml.binding
     * 
     */
    public ObjectFactory()
    {
        //Nothing required for ObjectFactory(). 
    }

    /**
     * Create an instance of {@link Server }
     * 
     */
    public Server createServer()
    {
        // The XmlRegistry annotation lets a JAXB context built on this package find Server and
        // Server.Grant through this class. A new bound class in the package needs its own create
        // method here.
        return new Server();
    }

    /**
     * Create an instance of {@link Server.Grant }
     * 
     */
    public Server.Grant createServerGrant()
    {
        // Grant is a static nested class, so it is created without an enclosing Server. It appears
        // in output only once it is added through getGrant().
        return new Server.Grant();
    }
}
