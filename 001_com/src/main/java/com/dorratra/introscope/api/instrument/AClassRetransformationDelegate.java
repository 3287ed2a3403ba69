/*
 * Re-instruments an already loaded class by asking the JVM to retransform it, and falls back to
 * the parent's redefinition path when the JVM refuses. After a successful retransform, it can read
 * the class's current bytes, save them through a shared ClassRedefinitionWriter and hand them to
 * the caller's callback. Failures during retransform or byte handling are logged as a warning,
 * with the stack trace at debug level, and are not thrown. ThreadDeath is the exception and is
 * always rethrown.
 */
package com.dorratra.introscope.api.instrument;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionCallback;
import com.dorratra.introscope.agent.util.ByteClassUtil;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;

public class AClassRetransformationDelegate extends AClassRedefinitionDelegate {
    private static final Module kModule = new Module("ClassRetransformationDelegate");
    private final ClassRedefinitionWriter fClassRedefinitionWriter;
    
    public AClassRetransformationDelegate( final Instrumentation instrumentation, final IAgent agent ) {
        super( instrumentation, agent );
        // The writer comes from the agent that the superclass constructor stored, so this must run
        // after super.
        fClassRedefinitionWriter = ClassRedefinitionWriter.getClassRedefinitionWriter(fAgent);
    }

    protected void doClassRedefinition(final Instrumentation fInstrumentation, final IModuleFeedbackChannel fFeedback, final IStringLocalizer fLocalizer, final int fClassFileSizeLimit, final Class cls, final IClassRedefinitionCallback callback) throws IOException, ClassNotFoundException, UnmodifiableClassException
    {
        boolean unmodifiable = (fInstrumentation.isModifiableClass(cls) == false);
        boolean debugEnabled = fFeedback.isDebugEnabled(kModule);
        
        // The early throw happens only when debug logging is on; otherwise an unmodifiable class
        // goes on to retransformClasses, whose own UnmodifiableClassException leads to the
        // redefinition fallback.
        if (unmodifiable && debugEnabled)
        {
            fFeedback.debug(kModule, "Class " + cls.getName() + " is not going to be retransformed, because the class is unmodifiable.");
            // Thrown before the try block, so this exception reaches the caller instead of being
            // logged.
            throw new UnmodifiableClassException(cls.getName());
        }
        
        try
        {
            // this should be enough to re-instrument the class
            try {
            // Retransformation runs the registered transformers again on the loaded class, which
            // re-applies the instrumentation.
            fInstrumentation.retransformClasses( cls );
            } catch (UnmodifiableClassException vm) {
                // the JVM refused to retransform the class, so fall back to redefinition
                fFeedback.info(kModule
                		,"Class " + cls.getName() + " has not been retransformed, because the JVM threw UnmodifiableClassException. Using redefinition.");
                // The return skips the save and callback steps, so only the parent's redefinition
                // handles this class.
                super.doClassRedefinition(fInstrumentation, fFeedback, fLocalizer, fClassFileSizeLimit, cls, callback);
                return;                
            }
            
            try
            {
                byte[] bytesForClass = null;
                // Class bytes are fetched only when saving is wanted and a callback exists;
                // otherwise a successful retransform ends here.
                if (fClassRedefinitionWriter.shouldSaveRetransformedClass() && callback != null) 
                {
                    bytesForClass = ByteClassUtil.getBytesForClass(cls, fClassFileSizeLimit, fFeedback);
                    if (bytesForClass == null)
                    {
                        if (debugEnabled)
                            fFeedback.debug(kModule,"Could not obtain class bytes for the class -" + cls.getName());
                    }
                    else
                    {
                        // The first four bytes are read as an int and compared with the standard
                        // class-file magic 0xCAFEBABE, so truncated or non-class data is skipped.
                        int magicNumber = ByteClassUtil.byteArrayToInt(bytesForClass, 0);
                        // sanity check ... if not a class file, don't bother
                        if (magicNumber == 0xCAFEBABE)
                        {
                            ByteArrayInputStream is = new ByteArrayInputStream(bytesForClass);
                            // The bytes are saved before the callback runs; the stream the
                            // callback reads wraps that same array.
                            fClassRedefinitionWriter.saveRetransformedClass(cls, bytesForClass);
                            if (callback != null)
                            {
                                callback.executeOnRedefinition(cls, is);
                            }
                            if (debugEnabled)
                            {
                                fFeedback.debug(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Redefined_Class",cls.getName()));
                            }
                        }
                        else if (debugEnabled)
                        {
                            // report that this class was skipped
                            fFeedback.debug(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Redefined_Class_Skipped",cls.getName()));
                        }
                    }
                }
            }
            catch (ThreadDeath td)
            {
                // ThreadDeath is rethrown so that stopping the thread still works; this inner
                // catch separates failures in reading or saving bytes from failures in the
                // retransform itself.
                throw td;
            }
            catch (Throwable t)
            {
                String errorMessage = "Unexpected exception when getting bytes for " + cls.getName() + ";" + cls.getClassLoader();
                fFeedback.warn(kModule,errorMessage);
                fFeedback.debug(kModule, errorMessage, t);
            }
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
            String errorMessage = "Unexpected exception when retransforming " + cls.getName() + ";" + cls.getClassLoader();
            fFeedback.warn(kModule,errorMessage);
            fFeedback.debug(kModule,errorMessage, t);
        }
    }
}
