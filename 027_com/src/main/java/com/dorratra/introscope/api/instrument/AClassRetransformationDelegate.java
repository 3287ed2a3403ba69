/*
 * Retransforms one class through the JVM instrumentation API, then records the bytes it can read
 * back for that class. The method first calls retransformClasses. If the JVM rejects that with
 * UnmodifiableClassException, the whole job goes to the inherited redefinition path and the method
 * returns. After a successful retransformation, it reads the class bytes within the size limit and
 * checks their leading int. It then saves the bytes through the shared redefinition writer and
 * passes them to the callback. Failures past the first check are logged, not thrown, except
 * ThreadDeath.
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
    private static final Module kModule = new Module("ClassRetransformationDelegate]");
    /**
     * Obtained once per delegate from the agent held by the superclass; it stores the bytes of
     * each class that passes the magic check below.
     */
    private final ClassRedefinitionWriter fClassRedefinitionWriter;
    
    public AClassRetransformationDelegate(Instrumentation instrumentation, IAgent agent) {
        super(instrumentation, agent);
        fClassRedefinitionWriter = ClassRedefinitionWriter.getClassRedefinitionWriter(fAgent);
    }
    
    /**
     * Retransforms the class, falling back to redefinition when the JVM refuses the retransformation.
     */
    @Override
    protected void doClassRedefinition(Instrumentation fInstrumentation,
                                       IModuleFeedbackChannel fFeedback,
                                       IStringLocalizer fLocalizer,
                                       int fClassFileSizeLimit,
                                       Class cls,
                                       IClassRedefinitionCallback callback) throws IOException, ClassNotFoundException, UnmodifiableClassException {
        boolean isModifiableClass = fInstrumentation.isModifiableClass(cls);
        boolean isDebugEnabled = fFeedback.isDebugEnabled(kModule);
        
        // An unmodifiable class is rejected here only when debug output is enabled. Otherwise
        // control reaches retransformClasses, whose own UnmodifiableClassException leads to the
        // redefinition fallback.
        if (!isModifiableClass && isDebugEnabled) {
            fFeedback.debug(kModule,
                            new StringBuilder().append("Class ").append(cls.getName()).append(" is not going to be retransformed, because the class is unmodifiable.").toString());
            throw new UnmodifiableClassException(cls.getName());
        }
        try {
        	try {
        		// a retransform will call the agent's transform() method
        		fInstrumentation.retransformClasses(cls);
        	} catch (UnmodifiableClassException e) {
    			fFeedback.info(kModule,
    					new StringBuilder().append("Class ")
    							.append(cls.getName())
    							.append(" has not been retransformed, because the JVM threw UnmodifiableClassException. Using redefinition.")
    							.toString());
    			// The fallback does its own redefinition, so the early return skips reading,
    			// saving and reporting bytes for this class.
    			super.doClassRedefinition(fInstrumentation, fFeedback, fLocalizer, fClassFileSizeLimit, cls, callback);
    			return;

        	}
            try {
                byte[] classBytes = null; 
                // The size limit is passed through to the byte reader, and a null result means no
                // bytes could be obtained. That case is only logged at debug level.
                classBytes = ByteClassUtil.getBytesForClass(cls, fClassFileSizeLimit, fFeedback);
                if (classBytes != null) {
                    int magic = ByteClassUtil.byteArrayToInt(classBytes, 0);
                    
                    // just a check to see if we have some class bytes that look like class bytes
                    if (magic ==  -889275714) {
                        ByteArrayInputStream stream = new ByteArrayInputStream(classBytes);
                        // The bytes are saved before the callback runs, so a failure inside the
                        // callback still leaves the saved copy in place.
                        fClassRedefinitionWriter.saveRetransformedClass(cls, classBytes);
                        callback.executeOnRedefinition(cls, stream);
                        
                        if (isDebugEnabled) {
                            fFeedback.debug(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Redefined_Class", cls.getName()));
                        }
                    } else if (isDebugEnabled){
                        fFeedback.debug(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Redefined_Class_Skipped", cls.getName()));
                    }
                    
                } else if(isDebugEnabled){
                    fFeedback.debug(kModule,
                                    new StringBuilder().append("Could not obtain class bytes for the class -").append(cls.getName()).toString());
                }
            } catch (ThreadDeath td) {
                throw td;
            } catch(Throwable t) {
                String message = new StringBuilder().append("Unexpected exception when getting bytes for ").append(cls.getName()).append(";").append(cls.getClassLoader()).toString();
                fFeedback.warn(kModule, message);
                fFeedback.debug(kModule, message, t);
            }
        } catch (ThreadDeath td) {
            throw td;
        } catch(Throwable t) {
            String message = new StringBuilder().append("Unexpected exception when retransforming ").append(cls.getName()).append(";").append(cls.getClassLoader()).toString();
            fFeedback.warn(kModule, message);
            fFeedback.debug(kModule, message, t);
        }
    }

    

}
