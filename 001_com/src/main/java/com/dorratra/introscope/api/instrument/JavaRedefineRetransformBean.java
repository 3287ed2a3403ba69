package com.dorratra.introscope.api.instrument;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Date;

/**
 * This is a POJO bean representing the status of the JVM for allowing Agent redefinition and/or retransformation or class
 * files in Java 1.5, 1.6, IBM 1.6, etc.
 *  
 *
 */
class JavaRedefineRetransformBean
{
	/**
	 * Print all the stored values as a string
	 * @return a String representation of all the object's values
	 */
	@Override
    public String toString()
	{
		StringBuffer buff = new StringBuffer();
		
		buff.append("fVerbose").append(" = ").append(this.fVerbose).append("\n");
		buff.append("fCanRetransform").append(" = ").append(this.fCanRetransform).append("\n");
		buff.append("fCanRedefine").append(" = ").append(this.fCanRedefine).append("\n");
		buff.append("fIsIBM").append(" = ").append(this.fIsIBM).append("\n");
		buff.append("fForceIBM").append(" = ").append(this.fForceIBM).append("\n");
		buff.append("fisJava15").append(" = ").append(this.fisJava15).append("\n");
		buff.append("fSuggestRetransform").append(" = ").append(this.fSuggestRetransform).append("\n");
		buff.append("fPropertyForceRedefinition").append(" = ").append(this.fPropertyForceRedefinition).append("\n");
		buff.append("fPropertyForceRetransformation").append(" = ").append(this.fPropertyForceRetransformation).append("\n");
		buff.append("fUseNullTransformer").append(" = ").append(this.fUseNullTransformer).append("\n");

		return buff.toString();
	}

    public boolean fSuggestRetransform; // try and suggest class retransformation (never on java 1.5)
    public boolean fVerbose; // enable verbose diagnostics output to stdout

    public boolean fPropertyForceRedefinition; // force use of of redefine delegate
    public boolean fPropertyForceRetransformation; // force use of retransform delegate

    public boolean fisJava15; // java.specification.version starts with 1.5
    public boolean fIsIBM; // this is IBM JDK or not
    public boolean fForceIBM;

    public boolean fCanRetransform; // if instrumentation suggests to support retransformation or not
    public boolean fCanRedefine; // if instrumentation suggests to support redefinition or not

    public boolean fUseNullTransformer; // if instrumentation should use the null transform rather than the
    // dynamic instrumentation one

    /**
     * True when running on a 1.5 IBM JVM.
     */
    private boolean isIBM1_5()
    {
        return ((this.fIsIBM) && (this.fisJava15));
    }

    public void checkIBM()
    {
        // Uses fCanRedefine as reported by the JVM, before any forced flags are reconciled further
        // down.
        boolean $ibm1_5 = this.isIBM1_5();
        boolean $canRedefine = this.fCanRedefine;
        if ($ibm1_5 && $canRedefine)
        {
            System.err
                    .println("Warning: Introscope agent has been configured to support class redefinition."
                            + "  1.5 IBM JVMs are known to incur significant overhead with redefinition enabled."
                            + "  To avoid this overhead please use AgentNoRedef.jar instead of Agent.jar.");
        }
    }

    /**
     * Error, warn and info lines go to both stdout and stderr whatever fVerbose is; only debug is
     * gated.
     */
    private static void error(JavaRedefineRetransformBean result, String message)
    {
        Date d = new Date();
        System.out.println(d + " [ERROR] [JavaAgent]  " + "<" + Thread.currentThread().getName() + "> " + message); //$NON-NLS-1$ //$NON-NLS-2$
        System.err.println(d + " [ERROR] [JavaAgent]  " + "<" + Thread.currentThread().getName() + "> " + message); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    static void warn(JavaRedefineRetransformBean result, String message)
    {
        Date d = new Date();
        System.out.println(d + " [WARN] [JavaAgent]  " + "<" + Thread.currentThread().getName() + "> " + message); //$NON-NLS-1$ //$NON-NLS-2$
        System.err.println(d + " [WARN] [JavaAgent]  " + "<" + Thread.currentThread().getName() + "> " + message); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    static void info(JavaRedefineRetransformBean result, String message)
    {
        Date d = new Date();
        System.out.println(d + " [INFO] [JavaAgent]  " + "<" + Thread.currentThread().getName() + "> " + message); //$NON-NLS-1$ //$NON-NLS-2$
        System.err.println(d + " [INFO] [JavaAgent]  " + "<" + Thread.currentThread().getName() + "> " + message); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    static void debug(JavaRedefineRetransformBean result, String message)
    {
        // A null result throws NullPointerException here, so callers must pass a bean.
        if (!result.fVerbose)
            return;
        System.out.println(new Date() + " [DEBUG] [JavaAgent]  " + "<" + Thread.currentThread().getName() + "> " + message); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Works out the redefinition/retransformation capabilities of the JVM from the agent arguments, system
     * properties and the instrumentation instance.
     * 
     * @return the resulting status bean
     */
    static JavaRedefineRetransformBean getJavaRedefineRetransformBeanInfo(String agentArgs, Instrumentation instrumentation)
    {
        JavaRedefineRetransformBean result = new JavaRedefineRetransformBean();
        String property = null;

        // Java version
        property = System.getProperty("java.specification.version"); //$NON-NLS-1$
        // fVerbose is set from agentArgs further down, so this debug line and the vendor one print
        // nothing.
        debug(result, "java.specification.version=" + property); //$NON-NLS-1$

        if (property != null && property.startsWith("1.5")) //$NON-NLS-1$
            result.fisJava15 = true;

        // See if we're using the IBM JVM
        property = System.getProperty("java.vendor"); //$NON-NLS-1$
        debug(result, "java.vendor=" + property); //$NON-NLS-1$
        if (property != null && property.startsWith("IBM")) //$NON-NLS-1$
            result.fIsIBM = true;
        // If we're not using Java 1.5, try and default to suggesting we use retransformation
        // to instrument classes

        if (!result.fisJava15)
            result.fSuggestRetransform = true;

        if (agentArgs != null)
        {
            // Split up the arguments
            String[] args = agentArgs.split(","); //$NON-NLS-1$
            for (int i = 0; i < args.length; i++)
            {
                String[] nameAndValue = args[i].split("="); //$NON-NLS-1$
                // Entries without exactly one "=" are skipped, such as "verbose" or "a=b=c".
                // Boolean.parseBoolean turns any value other than "true" into false.
                if (nameAndValue.length == 2)
                {
                    if (nameAndValue[0].equalsIgnoreCase("forceRedefineDelegate")) //$NON-NLS-1$
                        result.fPropertyForceRedefinition = Boolean.parseBoolean(nameAndValue[1]);
                    if (nameAndValue[0].equalsIgnoreCase("forceRetransformDelegate")) //$NON-NLS-1$
                        result.fPropertyForceRetransformation = Boolean.parseBoolean(nameAndValue[1]);
                    if (nameAndValue[0].equalsIgnoreCase("enableRetransformForTransformer")) //$NON-NLS-1$
                        result.fSuggestRetransform = Boolean.parseBoolean(nameAndValue[1]);
                    if (nameAndValue[0].equalsIgnoreCase("verbose")) //$NON-NLS-1$
                        result.fVerbose = Boolean.parseBoolean(nameAndValue[1]);
                    if (nameAndValue[0].equalsIgnoreCase("usenull")) //$NON-NLS-1$
                        result.fUseNullTransformer = Boolean.parseBoolean(nameAndValue[1]);
                }
            }
        }
        debug(result, agentArgs);
        // See if we have an explicit request to force redefinition
        property = System.getProperty("introscope.autoprobe.dynamicinstrument.forceRedefinition"); //$NON-NLS-1$
        debug(result, "introscope.autoprobe.dynamicinstrument.forceRedefinition=" + property); //$NON-NLS-1$
        // System properties are read after agentArgs, so a set property overrides the matching
        // argument.
        if (property != null)
            result.fPropertyForceRedefinition = Boolean.parseBoolean(property);
        // See if we have an explicit request to force retransformation
        property = System.getProperty("introscope.autoprobe.dynamicinstrument.forceRetransformation"); //$NON-NLS-1$
        debug(result, "introscope.autoprobe.dynamicinstrument.forceRetransformation=" + property); //$NON-NLS-1$
        if (property != null)
            result.fPropertyForceRetransformation = Boolean.parseBoolean(property);

        // Check and see if we can retransform
        if (!result.fisJava15)
        {
            // Called through reflection because the 1.5 Instrumentation interface has no
            // isRetransformClassesSupported. Any failure, including a null instrumentation, leaves
            // fCanRetransform false.
            try
            {

                Method instrumentationIsRetransformClassesSupported = Instrumentation.class.getMethod("isRetransformClassesSupported", (Class[]) null); //$NON-NLS-1$
                Boolean isRetransformedEnabled = (Boolean) instrumentationIsRetransformClassesSupported
                        .invoke(instrumentation, (Object[]) null);
                result.fCanRetransform = isRetransformedEnabled.booleanValue();
            }
            catch (ThreadDeath td)
            {
                // ThreadDeath is rethrown so that stopping the thread still works and is not
                // swallowed by the Throwable catch.
                throw td;
            }
            catch (Throwable t)
            {
                debug(result, t.getMessage());
                // Squelch
            }
        }

        // Check if redefine is enabled
        try
        {
            // Called reflectively like the retransform check. On failure fCanRedefine stays false,
            // which later clears forced redefinition.
            Method instrumentationIsRetransformClassesSupported = Instrumentation.class.getMethod("isRedefineClassesSupported", (Class[]) null); //$NON-NLS-1$
            Boolean isRedefineEnabled = (Boolean) instrumentationIsRetransformClassesSupported.invoke(instrumentation,
                    (Object[]) null);
            result.fCanRedefine = isRedefineEnabled.booleanValue();
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
            debug(result, t.getMessage());
            // Squelch
        }

        result.checkIBM();

        // We cannot both define and retransform
        if (result.fPropertyForceRedefinition && result.fPropertyForceRetransformation)
        {
            debug(
                    result,
                    "Argument forceRetransformDelegate and forceRedefineDelegate, and System properties introscope.autoprobe.dynamicinstrument.forceRedefinition"
                            + " and introscope.autoprobe.dynamicinstrument.forceRetransformation are set to be defined both true. The agent will act as force redefinition is true");
            result.fPropertyForceRedefinition = false;
        }

        // If forcing retransformation, of course, enable retransformation: but only if the JVM is capable of
        // retransformation
        if (result.fPropertyForceRetransformation && result.fCanRetransform)
            result.fSuggestRetransform = true;

        // If using java 1.5, make sure not to try and use retransformation
        if (result.fisJava15)
        {
            if (result.fPropertyForceRetransformation)
            {
                warn(result,
						"System property introscope.autoprobe.dynamicinstrument.forceRetransformation is set to true even if the agent is running in Java 5. The value will be set to false");
                result.fPropertyForceRetransformation = false;
            }
            if (result.fSuggestRetransform)
            {
                warn(result,
						"Argument enableRetransformForTransformer is set to true even if the agent is running in Java 5. The value will be set to false");
                result.fSuggestRetransform = false;
            }
        }

        // Forced redefinition must be set to false if the JVM cannot redefine

        if (!result.fCanRedefine && result.fPropertyForceRedefinition )
        {
            warn(result,
                    "Argument forceRedefineDelegate or System property introscope.autoprobe.dynamicinstrument.forceRedefition are "
                            + " set to true even if the agent is not able to redefine. The value will be set to false");
            result.fPropertyForceRedefinition = false;
        }

        // See if we can't retransform but yet enableRetransform or forceRetransformation is set to true. Set
        // them back to false
        if (!result.fCanRetransform)
        {
            if (result.fPropertyForceRetransformation)
            {
                warn(result,
                        "Argument forceRetransformDelegate or System property introscope.autoprobe.dynamicinstrument.forceRetransformation are "
                                + " set to true even if the agent is not able to retransform. The value will be set to false");
                result.fPropertyForceRetransformation = false;
            }
            if (result.fSuggestRetransform)
            {
                warn(result,
						"Argument enableRetransformForTransformer is set to true even if the agent is not able to retransform. The value will not be set as false");
                result.fSuggestRetransform = false;
            }
        }
        if (result.fVerbose)
        {
            System.out.print(result.toString());
        }
        return result;
    }

}
