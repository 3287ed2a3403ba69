/*
 * Derives a Play application name from values seen when traced methods finish, and publishes it as
 * the global application name. ITracer_finishTrace dispatches on the probed method's name.
 * Constructor probes only log version fields. For readServerConfigSettings, the returned object's
 * rootDir field is read. For rootDirConfig, the first argument is used. Any other method's return
 * value is asked for a configured key and then for play.http.context. All state is static and
 * shared by every instance: the name, the configured key and the feedback channel. The constructor
 * registers the hot key property once.
 */
package com.dorratra.introscope.agent.play.framework;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ApplicationNameInfo;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.hot.ConfigurationProperty;

import java.io.File;
import java.lang.reflect.Field;

public class PlayApplicationNameTracer  extends ASingleInstanceTracerFactoryHC  {
    
    /**
     * Member names looked up by reflection on Play objects, or matched against the probed method
     * name.
     */
    private final static String ROOT_DIR_CONFIG_METHODNAME = "rootDirConfig";
    private final static String GET_STRING_METHODNAME = "getString";
    private final static String ROOT_DIR_FIELDNAME = "rootDir";
    private final static String READ_SERVER_CONFIG_SETTINGS_METHODNAME = "readServerConfigSettings";
    private final static String INIT_METHODNAME = "<init>";

    /**
     * Overwritten by each new instance with that instance's agent channel.
     */
    private static IModuleFeedbackChannel feedback = null;
    private static Module module = AkkaUtils.module;
    private static String rootDir = null;
    /**
     * Empty means no name has been found yet, and nothing is published.
     */
    private static String appName = "";
    /**
     * Set only through CustomizedAppNameKeyProperty. While it is empty, customizedAppName returns
     * false at once, so the play.http.context fallback is tried.
     */
    private static String customizedAppNameKey ="";
    private static String HttpContextKey = "play.http.context";
    
    /**
     * Keeps the configuration property from being registered again when further tracer instances
     * are created.
     */
    private static boolean initialized = false;
    
    public PlayApplicationNameTracer(IAgent agent, AttributeListing parameters,
            ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        
        feedback = agent.IAgent_getModuleFeedback();
        if(!initialized){
        	agent.IAgent_getConfigurationManager().add(new CustomizedAppNameKeyProperty(agent), true);
        	initialized = true;
        }
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        // Nothing to do on start; all data is read when the traced method finishes.
    }

    public void doOnStartTrace(int tracerIndex, IStackElement data,
            ITransactionElement element) {
    }

    /**
     * Scans for the method <init> of the PlayVersion class for version info.
     * Scans for the method readServerConfigSettings for the root directory,
     * as well as the method rootDirConfig as a version dependent extension
     * to the root directory. Otherwise the application name is read from the
     * returned configuration.
     */
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

    	 String methodname = data.getProbeInformation().getProbeIdentification()
                 .getProbeMethodName();
    	
    	// Uses a substring match, and the checks below still run afterwards.
    	if (methodname.contains(INIT_METHODNAME)) {
            logVersionInfo(data);
        }
    	
        if (methodname.contains(READ_SERVER_CONFIG_SETTINGS_METHODNAME)) {
            // The returned server configuration holds the root directory in a field, not behind an
            // accessor.
            Object serverConfig = data.getInvocationReturnValueAsObject();

            try {
                if (serverConfig != null) {
                    // getDeclaredField sees only fields declared on the runtime class itself, not
                    // inherited ones, so a missing field ends in NoSuchFieldException.
                    Field rootDirF = serverConfig.getClass().getDeclaredField(
                            ROOT_DIR_FIELDNAME);
                    // Required because the field may be private.
                    rootDirF.setAccessible(true);
                    Object root = rootDirF.get(serverConfig);
                    updateAppName(root);      
                }
            } catch (IllegalArgumentException e) {
                AkkaUtils.logException("Failed to resolve root directory: ", e, feedback);
            } catch (IllegalAccessException e) {
                AkkaUtils.logException("Failed to resolve root directory: ", e, feedback);
            } catch (SecurityException e) {
                AkkaUtils.logException("Failed to resolve root directory: ", e, feedback);
            } catch (NoSuchFieldException e) {
                AkkaUtils.logException("Failed to resolve root directory: ", e, feedback);
            }
        } else if (methodname.contains(ROOT_DIR_CONFIG_METHODNAME)) {
            // The root directory arrives as the first argument rather than as a return value.
            Object root = data.getInvocationParameterAsObject(0);
            updateAppName(root);
            
        } else {
        	// no app name from method "rootDirConfig": read it from the returned configuration
        	Object config = data.getInvocationReturnValueAsObject();
        	// Short-circuit order: play.http.context is queried only when the configured key is
        	// empty or yields no value. If both fail, appName keeps its earlier value.
        	if (config != null && !customizedAppName(config,customizedAppNameKey)) {
        		// check in application.conf file for 'HttpContextKey', if not there, default is used and no change occurs to appName
        		customizedAppName(config, HttpContextKey);
        	}        
        }	 
    	// Runs after every finished probe, so an unchanged name is published again.
    	deriveCustomApplicationName();  	
    }

    /**
     * Logs the Play, sbt and Scala versions when the invocation object is the
     * PlayVersion class.
     */
    private void logVersionInfo(InvocationData data) {
        Class playClass = null;

        try {
            playClass = data.getInvocationObject().getClass();
        
            // The class name is checked so that constructor probes on other classes log nothing.
            String playClassName = playClass.getCanonicalName();
            
            if (playClassName.contains("PlayVersion")) {
                // Each version field is read the same way, and a value that is not a String is
                // ignored.
                Object playVersion = ReflectionUtils.getFieldValueFromClass(data.getInvocationObject(), playClass, "current", false);
                if(playVersion instanceof String){
                    feedback.info(module, "play.version=" + (String)playVersion);
                }

                Object sbtVersion = ReflectionUtils.getFieldValueFromClass(data.getInvocationObject(), playClass, "sbtVersion", false);
                if(sbtVersion instanceof String){
                    feedback.info(module, "sbt.version=" + (String)sbtVersion);
                }

                Object scalaVersion = ReflectionUtils.getFieldValueFromClass(data.getInvocationObject(), playClass, "scalaVersion", false);
                if(scalaVersion instanceof String){
                    feedback.info(module, "scala.version=" + (String)scalaVersion);
                }
            }
       
        } catch (SecurityException e) {
            feedback.debug(module, "Failed to get Akka version info: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            feedback.debug(module, "Failed to get Akka version info: " + e.getMessage());
        } catch (IllegalAccessException e) {
        	feedback.debug(module, "Failed to get Akka version info: " + e.getMessage());
        } catch (NoSuchFieldException e) {
        	feedback.debug(module, "Failed to get Akka version info: " + e.getMessage());
        } catch (ReflectionLookupException e) {
        	feedback.debug(module, "Failed to get Akka version info: " + e.getMessage());
        }
    }
    
    protected void updateAppName(Object root) {
        // Only an existing directory counts, and its last path segment becomes the name:
        // /opt/apps/shop gives "shop".
        if (root instanceof File && ((File) root).isDirectory()) {
            rootDir = ((File) root).getName();
            // File.getName returns "" for a filesystem root such as "/", so appName is then left
            // unchanged.
            if (rootDir != null && rootDir.length() > 0) { 
            	appName = rootDir;
            }
        }
    }

    /**
     * Returns true only when getString(key) returned a non-null value, which is then stored in
     * appName. Any exception, including a failed String cast, is logged at trace level and yields
     * false.
     */
    private boolean customizedAppName(Object config, String key) {
        if (config == null ||  key == null || key.length() == 0) 
        	return false;
        
       	
    	try {
    		// Calls the configuration object's getString(String) reflectively. A missing key
    		// usually surfaces here as an exception rather than as null.
    		Object value =  ReflectionUtils.invokeMethodOnObject(config, GET_STRING_METHODNAME, new Class[] {String.class}, new Object[] { key });
    		if (value == null) {
    			return false;
    		} else {
    			// An empty string still counts as found. appName becomes "", and
    			// deriveCustomApplicationName then publishes nothing.
    			appName = (String)value;
    			return true;
    		}
    	} catch (Exception e) {
    		if(feedback.isTraceEnabled()){
   			 feedback.trace(module, "can't find play application name, reason: " +e.getMessage());
    		}
            return false;
    	} 
    }

    private void deriveCustomApplicationName() {      
       if (feedback.isDebugEnabled())
            feedback
                    .debug(module,
                                    "Application Name in deriveCustomApplicationName of PlayApplicationNameTracer is "
                                            + appName);
       // Publishing is skipped until some branch has produced a non-empty name.
       if (appName.length() > 0) { 
           // "play-framework" is passed to ApplicationNameInfo alongside the name.
           ApplicationNameInfo.setGlobalApplicationName(appName, "play-framework");
       }
    }

    @Override
    public void doOnEndTrace(int tracerIndex, IStackElement data,
            ITransactionElement element) {
    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement data) {
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        return false;
    }
    
    /**
     * Hot configuration property whose default is "". It supplies the configuration key read for
     * the application name.
     */
    static final class CustomizedAppNameKeyProperty extends ConfigurationProperty{
    	
    	private CustomizedAppNameKeyProperty(IAgent agent){
    		// Uses the static feedback and module, so the owning tracer's constructor must have
    		// set feedback before this is built.
    		super( AkkaUtils.CustomizedAppNameKeyPropertyName, "", feedback, module, agent.IAgent_getStringLocalizer());
    	}
    	
    	public void set(Object newValue)
                {
                    String value = (String)newValue;
                    
                    // An empty new value is ignored, so the previously set key stays in effect.
                    if(value.length() > 0){
                    	customizedAppNameKey = value;
                		if(feedback.isDebugEnabled()){
                			feedback.debug(module, "Play Application Name will read the value from " + value +" property in the application.conf file."); 
                		}
                    }
                }
    	
    }
}
