/*
 * Writes compiler-log data to the database. Each static method wraps its work in an anonymous
 * CompilerLogDatabaseTransaction built on ConnectionManager.Instance(), whose defineTransaction
 * body calls the store helpers, and returns the result of executeTransaction. The batch methods
 * take the flat lists buffered by DGCompilerMemoryLog, reading either single entries or
 * method-first pairs. Traced methods are stored with status 1 and untraced ones with 2, and tracer
 * rows go into method_trace once the owning class and method have ids.
 */
package com.dorratra.introscope.agent.db;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledMethod;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class DatabaseStoreDelegate {

	/**
	 * Every entry must be an IModeledMethod; each is stored with no call list and status 1, all
	 * within one transaction.
	 */
	public static DatabaseResult storeMethodsTraced(final List methodsToBeTraced)
	{
		final DatabaseResult result = new CompilerLogDatabaseTransaction (ConnectionManager.Instance()) {
        	protected void defineTransaction() throws SQLException { 
        		for (Iterator i = methodsToBeTraced.iterator(); i.hasNext(); ) 
        		{ 	IModeledMethod method = (IModeledMethod)i.next(); 
        			tryStoreClassAndMethod(method, null, 1, 1);
        		}
        	} 
        }.executeTransaction();
        return result;
	}
	
	public static DatabaseResult storeMethodTraced(final boolean isTraced, final IModeledMethod method, final List methodCalls)
	{
		final DatabaseResult result = new CompilerLogDatabaseTransaction (ConnectionManager.Instance()) {
        	protected void defineTransaction() throws SQLException { 
        		int methodTracedStatus = 1;
        		// isTraced true gives status 1 and false gives 2; for example, an untraced method
        		// with its call list is stored as (calls, 1, 2).
        		if (!isTraced) methodTracedStatus = 2;
        		tryStoreClassAndMethod(method, methodCalls, 1, methodTracedStatus);
        	} 
        }.executeTransaction();
        return result;
	}
	
	public static DatabaseResult storeMethodsNotTraced(final List methodsToBeTraced)
	{
		final DatabaseResult result = new CompilerLogDatabaseTransaction (ConnectionManager.Instance()) {
        	protected void defineTransaction() throws SQLException { 
        		for (Iterator i = methodsToBeTraced.iterator(); i.hasNext(); ) 
        		{ 	IModeledMethod method = (IModeledMethod)i.next(); 
        			// The list must alternate method and call list; an odd length makes this
        			// next() throw NoSuchElementException, and a misplaced entry fails the cast.
        			List methodCalls = (List)i.next();
        			tryStoreClassAndMethod(method, methodCalls, 1, 2);
        		}
        	} 
        }.executeTransaction();
        return result;
	}
	
	public static DatabaseResult storeClassesTraced(final List<String> classToBeTraced)
	{
		final DatabaseResult result = new CompilerLogDatabaseTransaction (ConnectionManager.Instance()) {
        	protected void defineTransaction() throws SQLException { 
        		for (Iterator<String> i = classToBeTraced.iterator(); i.hasNext(); ) 
        		{ 	String className = i.next(); 
        			// The class is stored first to obtain its id, and that id is then used to
        			// update it with flag 1.
        			ClassMethodId id = tryStoreClass(className);
        			tryUpdateClass(className, 1, id);
        		}
        	} 
        }.executeTransaction();
        return result;
	}
	
	public static DatabaseResult storeClassTraced(final boolean isTraced, final String className)
	{
		final DatabaseResult result = new CompilerLogDatabaseTransaction (ConnectionManager.Instance()) {
        	protected void defineTransaction() throws SQLException { 
 				ClassMethodId id = tryStoreClass(className);

 				// The class row is written either way; only traced classes get the update.
 				if (isTraced)
 					tryUpdateClass(className, 1, id);
        	} 
        }.executeTransaction();
        return result;
	}
	
	public static DatabaseResult storeMethodsTracers(final List detailsToBeTraced)
	{
		final DatabaseResult result = new CompilerLogDatabaseTransaction (ConnectionManager.Instance()) {
        	protected void defineTransaction() throws SQLException { 
        		for (Iterator i = detailsToBeTraced.iterator(); i.hasNext(); ) 
        		{ 	
        			IModeledMethod method = (IModeledMethod)i.next(); 
        			MethodTracer tracer = (MethodTracer) i.next();
        			
        			String tracerClass = tracer.getTracerClass().getContainerAndPackageAndNameString();
    	        	String tracerName = tracer.getTracerName().getName();
    	        	String tracerResource = tracer.getTracerResource();
    	        	String tracerParameters = tracer.getTracerParameters();
    	            TracerGroup group = tracer.getTracerGroup();
    	            // An empty string is used when the tracer has no group or the group has no
    	            // name.
    	            String tracerGroupNameBuffer = "";
    	            if (group != null)
    	            {
    	                FlagName name = group.getName();
    	                if (name != null)
    	                {
    	                	tracerGroupNameBuffer = name.getName();
    	                }
    	            }
    	            final String tracerGroupName = tracerGroupNameBuffer;
    	            
        			// A missing id or a negative method id leads to storing the class and method
        			// first with status 1, and the returned ids are used for the row.
        			ClassMethodId methodIdInfo = getClassMethodId(method);
        			if (methodIdInfo == null)
        			{
        				methodIdInfo = tryStoreClassAndMethod(method, null, 1, 1);
        			}
        			else if (methodIdInfo.getMethodId() < 0)
        			{
        				methodIdInfo = tryStoreClassAndMethod(method, null, 1, 1);
        			}
        			
        	        // storeSpecialMethodsTracers uses the same statement key and SQL; the seven
        	        // parameters follow the column order tracer name, group, class id, method id,
        	        // parameters, tracer class, resource.
        	        final PreparedStatement s = getPreparedStatement("insert_method_tracer", "insert into method_trace values (?, ?, ?, ?, ?, ?, ?)");
        	        
        			s.setString(1, tracerName);
        			s.setString(2, tracerGroupName);
        			s.setInt(3, methodIdInfo.getClassId());
        			s.setInt(4, methodIdInfo.getMethodId());
        			s.setString(5, tracerParameters);
        			s.setString(6, tracerClass);
        			s.setString(7, tracerResource);
        			s.execute();
        		}
        	} 
        }.executeTransaction();
        return result;
	}
	
	/**
	 * Writes the same method_trace row as storeMethodsTracers, but from a class name and a
	 * method-name string with the tracer fields passed in directly, one transaction per call.
	 */
	public static DatabaseResult storeSpecialMethodsTracers(final IClassName className, final String methodName, 
			final String tracerName, final String tracerGroupName, 
			final String tracerParameters, final String tracerClass, final String tracerResource)
	{
		final DatabaseResult result = new CompilerLogDatabaseTransaction (ConnectionManager.Instance()) {
        	protected void defineTransaction() throws SQLException { 
    			// The class is looked up by its getContainerAndPackageAndNameString form, the same
    			// string form the batch path uses for the tracer class.
    			ClassMethodId methodIdInfo = getClassMethodId(className.getContainerAndPackageAndNameString(), methodName);
    			if (methodIdInfo == null)
    			{
    				methodIdInfo = tryStoreClassAndMethod(className.getContainerAndPackageAndNameString(), methodName, null, 1, 1);
    			}
    			else if (methodIdInfo.getMethodId() < 0)
    			{
    				methodIdInfo = tryStoreClassAndMethod(className.getContainerAndPackageAndNameString(), methodName, null, 1, 1);
    			}
    			
    	        final PreparedStatement s = getPreparedStatement("insert_method_tracer", "insert into method_trace values (?, ?, ?, ?, ?, ?, ?)");
    	        
    			s.setString(1, tracerName);
    			s.setString(2, tracerGroupName);
    			s.setInt(3, methodIdInfo.getClassId());
    			s.setInt(4, methodIdInfo.getMethodId());
    			s.setString(5, tracerParameters);
    			s.setString(6, tracerClass);
    			s.setString(7, tracerResource);
    			s.execute();
        	} 
        }.executeTransaction();
        return result;
	}
}
