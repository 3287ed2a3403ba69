/*
 * Holds one method's name, JVM descriptor and the set of tracing types recorded for it, with value
 * equality over all three. A method built without a type is given SKIP, and isSkipped reports
 * whether SKIP is among its types, whatever other types are present.
 */
package com.dorratra.introscope.probebuilder.intelligent.instrumentation.util;

import com.dorratra.introscope.probebuilder.intelligent.instrumentation.FilePersistenceService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class MethodInfo
{
    private final String methodName;
    private String methodDesciptor;
    /**
     * Being a set, it keeps one copy of a type added twice; getTracingTypes returns this live set,
     * not a copy, so callers can change it.
     */
    private final Set<FilePersistenceService.TracingType> traceTypes = new HashSet<FilePersistenceService.TracingType>();

    public MethodInfo(String method,String desc)
    {
        this(method, desc, FilePersistenceService.TracingType.SKIP);
    }
    
    public MethodInfo(String method,String desc,FilePersistenceService.TracingType type)
    {
        this.methodName = method;
        this.methodDesciptor = desc;        
        traceTypes.add(type);
    }

    /**
     * Copies the given types into the set; an empty collection leaves the method with no types, so
     * isSkipped returns false.
     */
    public MethodInfo(String method, String desc, Collection<FilePersistenceService.TracingType> types)
    {
        this.methodName = method;
        this.methodDesciptor = desc;        
        traceTypes.addAll(types);
    }

    public String getMethodName()
    {
        return methodName;
    }

    public String getMethodDesciptor()
    {
        return methodDesciptor;
    }

    public void setMethodDesciptor(String methodDesciptor)
    {
        this.methodDesciptor = methodDesciptor;
    }
    
    public Collection<FilePersistenceService.TracingType> getTracingTypes()
    {
        return traceTypes;
    }
    
    public void addTraceType(FilePersistenceService.TracingType traceType)
    {
        traceTypes.add(traceType);
    }

    public void addTraceTypes(Collection<FilePersistenceService.TracingType> traceTypes)
    {
        this.traceTypes.addAll(traceTypes);
    }

    public boolean isSkipped()
    {
        Collection<FilePersistenceService.TracingType> types = this.getTracingTypes();
        for (FilePersistenceService.TracingType key : types) {
            if(key==FilePersistenceService.TracingType.SKIP)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Equality and hashCode both read the descriptor and the trace types, which can change after
     * construction; changing either while the object sits in a hash-based collection makes it
     * impossible to find there.
     */
    @Override
    public boolean equals(Object info)
    {
        if(this==info)
            return true;
        
        if(!(info instanceof MethodInfo))
            return false;
        
        MethodInfo methodInfo = (MethodInfo)info;
        return (this.getMethodName().equals(methodInfo.getMethodName()) && 
                this.getMethodDesciptor().equals(methodInfo.getMethodDesciptor()) && 
                this.getTracingTypes().equals(methodInfo.getTracingTypes()));
    }
    
    @Override
    public int hashCode()
    {
        // Summing the three hash codes stays consistent with equals, because equal objects have
        // equal parts.
        int h = this.getMethodName().hashCode();
        h += this.getMethodDesciptor().hashCode();
        h += this.getTracingTypes().hashCode();
        return h;
    }
    
    @Override
    public String toString()
    {
        return String.format("[methodName: %s,  descriptor: %s, trace types: %s]", methodName, methodDesciptor, traceTypes);
    }
}
