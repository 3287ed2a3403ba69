/*
 * Works out the Play application name from several probed methods and publishes it as the agent's
 * global application name. ITracer_finishTrace dispatches on the probed method's name. Constructor
 * probes log framework versions, and readServerConfigSettings and rootDirConfig supply a root
 * directory whose name becomes the app name. Any other probe is read as returning a config, from
 * which a string is fetched by key. All name state is static, so every instance shares one appName
 * and the last successful source wins. The first instance registers a configuration property that
 * supplies the customized key.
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

public class PlayApplicationNameTracer extends ASingleInstanceTracerFactoryHC 
{

	private static final String READ_SERVER_CONFIG_SETTINGS_METHODNAME = "readServerConfigSettings";
	private static final String INIT_METHODNAME = "<init>";
	private static IModuleFeedbackChannel feedback;
	private static Module module = AkkaUtils.module;
	
	private static final String GET_STRING_METHODNAME = "getString";
	private static final String ROOT_DIR_FIELDNAME = "rootDir";
	private static final String ROOT_DIR_CONFIG_METHODNAME = "rootDirConfig";
	/**
	 * Empty means no name yet; deriveCustomApplicationName publishes nothing until a branch fills
	 * it.
	 */
	private static String appName="";
  /**
   * Set only through CustomizedAppNameKeyProperty; while it is empty, config lookups go straight
   * to play.http.context.
   */
  private static String customizedAppNameKey = "";
  private static String HttpContextKey = "play.http.context";
  /**
   * Static guard, so only the first tracer instance registers the configuration property.
   */
  private static boolean initialized = false;
  private static String rootDir;
  
	public PlayApplicationNameTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) 
	{
		super(agent, parameters, probe, sampleTracedObject);
    // feedback is set before the property is created, because the property's constructor reads
    // PlayApplicationNameTracer.feedback.
    feedback = agent.IAgent_getModuleFeedback();
    if (!initialized) {
      agent.IAgent_getConfigurationManager().add(new CustomizedAppNameKeyProperty(agent), true);
      initialized = true;
    }
	}

	@Override
  public void ITracer_startTrace(int tracerIndex, InvocationData data) { }

	@Override
  public void ITracer_finishTrace(int tracerIndex, InvocationData data) 
	{
		String methodname = data.getProbeInformation().getProbeIdentification().getProbeMethodName();

    // A separate if, not part of the chain below: a constructor probe also falls through to the
    // final else and its config lookup.
    if(methodname.contains(INIT_METHODNAME)) {
      logVersionInfo(data);
    }
    if(methodname.contains(READ_SERVER_CONFIG_SETTINGS_METHODNAME)) {
      Object serverConfig = data.getInvocationReturnValueAsObject();
      Object root;
      try 
      {
        if(serverConfig != null) 
        {
            // getDeclaredField searches only the runtime class, not its superclasses; a missing
            // field is logged and the name stays unchanged.
            Field rootDirF = serverConfig.getClass().getDeclaredField(ROOT_DIR_FIELDNAME);
            rootDirF.setAccessible(true);
            root = rootDirF.get(serverConfig);
            updateAppName(root);
        }
      } catch(IllegalArgumentException e) {
          AkkaUtils.logException(AkkaUtils.RootDirErrorMessage, e, feedback);
      } catch(IllegalAccessException e) {
          AkkaUtils.logException(AkkaUtils.RootDirErrorMessage, e, feedback);
      } catch(SecurityException e) {
          AkkaUtils.logException(AkkaUtils.RootDirErrorMessage, e, feedback);
      }    catch (NoSuchFieldException e) {
          AkkaUtils.logException(AkkaUtils.RootDirErrorMessage, e, feedback);
      }
		}
		else if(methodname.contains(ROOT_DIR_CONFIG_METHODNAME))
		{
			 // The first argument of rootDirConfig is taken as the root directory.
			 Object root = data.getInvocationParameterAsObject(0);
			 updateAppName(root);
		}
		else
		{
		  Object config = data.getInvocationReturnValueAsObject();
      if (config != null) {
        // The customized key wins when it yields a value; otherwise play.http.context is tried.
        // With no key configured, the first call returns false at once.
        if (customizedAppName(config, customizedAppNameKey) == false) {
          customizedAppName(config, HttpContextKey);
        }
      }
		}
		
		// publish the resolved application name, if any
		deriveCustomApplicationName();
	}

  /**
   * Logs the Play, sbt and Scala versions only when the probed object's class name contains
   * PlayVersion, reading its current, sbtVersion and scalaVersion fields; non-String values are
   * skipped and lookup failures go to debug only.
   */
  private void logVersionInfo(InvocationData data) 
  {
    try 
    {
      Class playClass = data.getInvocationObject().getClass();
      String playClassName = playClass.getCanonicalName();
      if (playClassName.contains("PlayVersion")) {
        Object playVersion = ReflectionUtils.getFieldValueFromClass(data.getInvocationObject(),
            playClass, "current", false);
        if (playVersion instanceof String) {
          feedback.info(module, "play.version=" + (String) playVersion);
        }
        Object sbtVersion = ReflectionUtils.getFieldValueFromClass(data.getInvocationObject(),
            playClass, "sbtVersion", false);
        if (sbtVersion instanceof String) {
          feedback.info(module, "sbt.version=" + (String) sbtVersion);
        }
        Object scalaVersion = ReflectionUtils.getFieldValueFromClass(data.getInvocationObject(),
            playClass, "scalaVersion", false);
        if (scalaVersion instanceof String) {
          feedback.info(module, "scala.version=" + (String) scalaVersion);
        }
      }
    } catch (SecurityException e) {
        feedback.debug(module, AkkaUtils.GetVersionConfigInfoErrorMessage + e.getMessage());
    } catch (IllegalArgumentException e) {
        feedback.debug(module, AkkaUtils.GetVersionConfigInfoErrorMessage + e.getMessage());
    } catch (IllegalAccessException e) {
        feedback.debug(module, AkkaUtils.GetVersionConfigInfoErrorMessage + e.getMessage());
    } catch (NoSuchFieldException e) {
        feedback.debug(module, AkkaUtils.GetVersionConfigInfoErrorMessage + e.getMessage());
    } catch (ReflectionLookupException e) {
      feedback.debug(module, AkkaUtils.GetVersionConfigInfoErrorMessage + e.getMessage());
    }
  }
	 
  protected void updateAppName(Object root)
  {
    // Only an existing directory counts, and its last path segment becomes the name, so
    // /opt/apps/shop gives "shop". An empty segment keeps the previous appName.
    if (root instanceof File && ((File)root).isDirectory()){
      rootDir=((File) root).getName();
      if(rootDir!=null&&rootDir.length()>0)
      {
      appName=rootDir;
      }
    }
  }

  /**
   * Calls getString(key) on the config and stores the result, returning true only for a non-null
   * value. Any exception, including a non-String value failing the cast, returns false with a
   * trace-level note.
   */
  private boolean customizedAppName(Object config, String key)
  {
    if(config==null||key==null||key.length()==0){
      return false;
    }

      try
      {
      Object value = ReflectionUtils.invokeMethodOnObject(config, GET_STRING_METHODNAME, new Class[] { String.class },new Object[] { key });

       if (value==null){
          return false;
        }
        appName=(String)value;
        return true;
      }
      catch(Exception e)
      {
      if (feedback.isTraceEnabled())
      {
        feedback.trace(module, "can't find play application name, reason: "+e.getMessage());
      }
        return false;
      }
  
  }

  private void deriveCustomApplicationName()
  {
    if (feedback.isDebugEnabled())
    {
      feedback.debug(module,  "Application Name in deriveCustomApplicationName of PlayApplicationNameTracer is " + appName);
    }
    // Runs after every probe, so the current name is republished each time, tagged with the source
    // label play-framework.
    if (appName.length() >0)
    {
      ApplicationNameInfo.setGlobalApplicationName(appName, "play-framework");
    }
  }

  /**
   * The stack and transaction hooks do nothing; all work happens in ITracer_finishTrace.
   */
  @Override
  public void doOnStartTrace(int tracerIndex, IStackElement data, ITransactionElement element) { }

  @Override
  public void doOnEndTrace(int tracerIndex, IStackElement data, ITransactionElement element) { }

  @Override
  public ReentrancyLevel ITracerFactory_getReentrancyLevel() { return ReentrancyLevel.kNone; }

  @Override
  public boolean ITracerFactory_isShutoff() { return false; }

  @Override
  protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement data) { }
  
  /**
   * Hot configuration property whose default is empty; set() copies a non-empty new value into the
   * static customizedAppNameKey, and an empty value keeps the previous key.
   */
  static final class CustomizedAppNameKeyProperty extends ConfigurationProperty
  {
    private CustomizedAppNameKeyProperty(IAgent agent)
    {
      super(AkkaUtils.CustomizedAppNameKeyPropertyName, "", PlayApplicationNameTracer.feedback, PlayApplicationNameTracer.module, agent.IAgent_getStringLocalizer());
    }

    public void set(Object newValue)
    {
      String value = (String) newValue;
      if (value.length() >0)
      {
        customizedAppNameKey = value;
        if (feedback.isDebugEnabled())
        {
          feedback.debug(module, "Play Application Name will read the value from "+value + " property in the application.conf file.");
        }
      }
    }
  } 
}
