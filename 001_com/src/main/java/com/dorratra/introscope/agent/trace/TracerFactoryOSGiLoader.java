/*
 * Builds tracer factory instances from classes that are looked up by name through an OSGi
 * extension point, creating each one by reflection. Static initialization resolves the four
 * constructor parameter types once. The constructor hands the tracer factory interface type and
 * those parameter types to the superclass. createTracerFactory parses the argument string, looks
 * up the named class and its agent, checks the class's type, and calls its four-argument public
 * constructor. getExtensionPointName supplies the extension point identifier.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.DynamicClassLookup;
import com.dorratra.introscope.agent.extension.InvalidDynamicClassException;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Constructor;

final class TracerFactoryOSGiLoader extends OSGiClassExtensionLoader {
// ================================================================================================
// Class Variables
// ================================================================================================

private static final String kTracerPluginType = "com.dorratra.introscope.agent.tracerfactory";

static Class iAgentClass;
static Class attributeListingClass;
static Class probeIdentificationClass;
static Class objectClass;
static Class iTracerFactoryClass;

/**
 * The four static fields above are still null when this initializer runs, so each ternary calls
 * its loader and caches the result in that field. The array order (agent, attributes, probe
 * identification, object) must match the argument array built in createTracerFactory.
 */
private static final Class[] kTracerFactoryConstructorParameterTypes = {
    iAgentClass != null ? iAgentClass : (iAgentClass = loadIAgentClass()),
    attributeListingClass != null ? attributeListingClass : (attributeListingClass = loadAttributeListingClass()),
    probeIdentificationClass != null ? probeIdentificationClass : (probeIdentificationClass = loadProbeIdentificationClass()),
    objectClass != null ? objectClass : (objectClass = loadObjectClass())
};

// ================================================================================================
// Initialization
// ================================================================================================

public TracerFactoryOSGiLoader(IAgent agent) throws ClassNotFoundException{
    // loadITracerFactoryClass is static, so it can run before the superclass constructor, which a
    // call inside super(...) requires.
    super(agent, loadITracerFactoryClass(), kTracerFactoryConstructorParameterTypes);
    
}

private static Class loadIAgentClass() {
    try {
        return Class.forName("com.dorratra.introscope.agent.IAgent");
    } catch (ClassNotFoundException e) {
        // Class.forName throws a checked exception. Turning it into an error lets these loaders be
        // used inside the static field initializer.
        throw new NoClassDefFoundError(e.getMessage());
    }
}

private static Class loadAttributeListingClass() {
    try {
        return Class.forName("com.dorratra.util.properties.AttributeListing");
    } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
    }
}

private static Class loadProbeIdentificationClass() {
    try {
        return Class.forName("com.dorratra.introscope.agent.trace.ProbeIdentification");
    } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
    }
}

private static Class loadObjectClass() {
    try {
        return Class.forName("java.lang.Object");
    } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
    }
}    

private static Class loadITracerFactoryClass() {
    // The resolved class is cached, so only the first construction does the lookup.
    if (iTracerFactoryClass == null) {
        try {
            iTracerFactoryClass = Class.forName("com.dorratra.introscope.agent.trace.ITracerFactory");
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    return iTracerFactoryClass;
}
// ================================================================================================
// Implementation
// ================================================================================================

public final ITracerFactory createTracerFactory(String tracerFactoryClassName, String factoryArgs, ProbeIdentification probeIdentification, Object probeObject) throws Exception {
    AttributeListing factoryAttributes = new AttributeListing();
    // factoryArgs is parsed into a fresh attribute listing for each call, so separate factories
    // never share one.
    factoryAttributes.load(factoryArgs);

    DynamicClassLookup.DynamicClassEntry entry = loadDynamicClassEntry(tracerFactoryClassName);
    Class tracerFactoryClass = entry.getDynamicClass();
    IAgent agent = entry.getDynamicAgent();
    
    // The type check comes before any reflective construction, so a class of the wrong type fails
    // with a localizable message rather than a later ClassCastException.
    if (!getExpectedType().isAssignableFrom(tracerFactoryClass)) {
        throw new InvalidDynamicClassException("Class is not assignable to the expected type", new FormattedLocalizableMessage("Agent_Extension_Dynamic_Class_Wrong_Type_Error", tracerFactoryClassName));
    }
    
    // The class must declare a public constructor with exactly these four parameter types;
    // otherwise getConstructor throws NoSuchMethodException, which propagates out of this method.
    Constructor tracerFactoryConstructor  = tracerFactoryClass.getConstructor(kTracerFactoryConstructorParameterTypes);
    // The agent passed here comes from the lookup entry, not from the agent given to this loader's
    // constructor.
    ITracerFactory tracerFactory = (ITracerFactory)tracerFactoryConstructor.newInstance(new Object[] { agent, factoryAttributes, probeIdentification, probeObject });
    Assertion.wilyAssert(tracerFactory != null);
    return tracerFactory;
}

// OSGi Hooks
protected String getExtensionPointName() {
    return kTracerPluginType;
}

}
