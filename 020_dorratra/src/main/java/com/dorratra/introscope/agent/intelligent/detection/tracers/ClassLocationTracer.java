/*
 * Logs where a class was loaded from, for a traced call whose first parameter is a name string and
 * whose target is a jar or a loader object. After the call returns non-null and the name ends in
 * ".class", the suffix is stripped. A location is then taken from the target: a JarFile's name, or
 * a private field read by reflection from loader classes recognised by their class name. The
 * message "---> class X accessed from Y" goes to the compiler log and, when enabled, to debug
 * feedback. A static lastMessage drops a message identical to the one just written.
 */
package com.dorratra.introscope.agent.intelligent.detection.tracers;

import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.autoprobe.ICompilerLogger;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.jar.JarFile;

public class ClassLocationTracer extends ASingleInstanceTracerFactory
{
    public static Module kModule = new Module( "ClassLocationTracer" );

    /**
     * Static, so it is shared by every instance. Volatile, so all threads compare against the
     * newest message.
     */
    public static volatile String lastMessage = null;

    public final IModuleFeedbackChannel feedback;
    public final ICompilerLog fLog;

    public ClassLocationTracer( IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject )
    {
        super( agent, parameters, probe, sampleTracedObject );
        feedback = agent.IAgent_getModuleFeedback();
        IDynamicInstrumentationTransformer transformer = (IDynamicInstrumentationTransformer)agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer();
        // The dynamic transformer must also implement ICompilerLogger, otherwise the cast throws
        // and construction fails.
        fLog=((ICompilerLogger)transformer).getCompilerLog();
    }
    
    
    public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return ReentrancyLevel.kInstance;
    }

    
    public boolean ITracerFactory_isShutoff()
    {
        return false;
    }

    /**
     * All work happens in finishTrace, where the return value is available.
     */
    public void ITracer_startTrace( int tracerIndex, InvocationData data )
    {
    }

    public void ITracer_finishTrace( int tracerIndex, InvocationData data )
    {
        Object result = data.getInvocationReturnValueAsObject();

        // A null return value ends the trace without logging anything.
        if (result == null) {
        	return;
        }

        String name = (String) data.getInvocationParameterAsObject( 0 );
        Object invocationObject = data.getInvocationObject();

        // Names without ".class" are ignored. For example, "com/x/Foo.class" becomes "com/x/Foo"
        // after the last six characters are removed.
        if (!name.endsWith(".class"))
            return;

        name = name.substring(0, name.length() - 6);

        StringBuilder logMsg = new StringBuilder("---> class ");
        String fileName = null;

        if (invocationObject instanceof JarFile) {
        	JarFile jar = (JarFile) invocationObject;
            fileName = jar.getName();
        } else if (invocationObject.getClass().getName().endsWith("$FileLoader")) {
            try {
                // Any reflection failure below simply ends the trace without logging.
                Field dirField = invocationObject.getClass().getDeclaredField("dir");
                dirField.setAccessible(true);
                Object dir = dirField.get(invocationObject);

                if (dir instanceof File) {
                    fileName = ((File) dir).getAbsolutePath();
                }
            } catch (SecurityException e) {
                return;
            } catch (NoSuchFieldException e) {
                return;
            } catch (IllegalArgumentException e) {
                return;
            } catch (IllegalAccessException e) {
                return;
            }
        } else if (invocationObject.getClass().getName().equals("org.apache.naming.resources.FileDirContext")) {
            try {
                Field dirField = invocationObject.getClass().getDeclaredField("base");
                dirField.setAccessible(true);
                Object dir = dirField.get(invocationObject);

                if (dir instanceof File) {
                    String webinfPrefix = "/WEB-INF/classes/";

                    fileName = ((File) dir).getAbsolutePath();

                    // For example, a name of "/WEB-INF/classes/com/x/Foo" with base "/app" gives
                    // name "com/x/Foo" and fileName "/app/WEB-INF/classes/".
                    if (name.startsWith(webinfPrefix)) {
                    	name = name.substring(webinfPrefix.length());
                        fileName = fileName + webinfPrefix;
                    }
                }
            } catch (SecurityException e) {
                return;
            } catch (NoSuchFieldException e) {
                return;
            } catch (IllegalArgumentException e) {
                return;
            } catch (IllegalAccessException e) {
                return;
            }

        } else if (invocationObject.getClass().getName().endsWith("$Loader")) {
            try {
                Field urlField = invocationObject.getClass().getDeclaredField("base");
                urlField.setAccessible(true);
                Object url = urlField.get(invocationObject);

                if (url instanceof URL) {
                    // URL.getFile returns the path together with any query part.
                    fileName = ((URL) url).getFile();
                }
            } catch (SecurityException e) {
                return;
            } catch (NoSuchFieldException e) {
                return;
            } catch (IllegalArgumentException e) {
                return;
            } catch (IllegalAccessException e) {
                return;
            }
        } else if (invocationObject.getClass().getName().endsWith("$JarLoader")) {
            try {
                // This loader keeps its URL in the field "csu" rather than "base".
                Field urlField = invocationObject.getClass().getDeclaredField("csu");
                urlField.setAccessible(true);
                Object url = urlField.get(invocationObject);

                if (url instanceof URL) {
                    fileName = ((URL) url).getFile();
                }
            } catch (SecurityException e) {
                return;
            } catch (NoSuchFieldException e) {
                return;
            } catch (IllegalArgumentException e) {
                return;
            } catch (IllegalAccessException e) {
                return;
            }
        } else
            return;

        // fileName stays null when the field held something other than a File or URL.
        if (fileName == null)
            return;

        logMsg.append(name);
        logMsg.append(" accessed from ");
        logMsg.append(fileName);

        String msg = logMsg.toString();
        // Only back-to-back repeats are suppressed: the sequence A, B, A logs all three messages.
        if (msg.equals(lastMessage))
            return;

        lastMessage = msg;

        if (feedback.isDebugEnabled(kModule))
            feedback.debug(kModule, msg);

        // The compiler log receives every message that passes the checks above, whether or not
        // debug feedback is enabled.
        fLog.ICompilerLog_logMessage(msg);
    }
}
