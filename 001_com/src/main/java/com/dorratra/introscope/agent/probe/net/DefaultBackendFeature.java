/*
 * Keeps, for one blame stack, the last default backend metric name, host and port set, and whether
 * one was set in the current frame. onBeforePush clears that flag and records the pushed entry's
 * component, so setDefaultBackend hands the backend to the stack under the component of the most
 * recently pushed entry.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.wilyassert.Assertion;

public class DefaultBackendFeature implements IBlameStackFeature, IDefaultBackendFeature {
  private String defaultBackend;
  /**
   * Cleared on each push and by tearDown, set by setDefaultBackend.
   */
  private boolean backendWasTouchedInMostRecentBlameFrame;
  private final BlameStackFeatureBlameStack fStack;
  private String fHostName;
  private int fPort;
  /**
   * Component of the most recently pushed entry; setDefaultBackend uses it when updating the
   * stack.
   */
  private String component;

  public DefaultBackendFeature( final BlameStackFeatureBlameStack stack )  {
    fStack = stack;
  }

  public void onBeforePush( final BlameStackFeatureStackEntry entry )  {
    backendWasTouchedInMostRecentBlameFrame = false;
    component = entry.getComponent();
  }

  public void onAfterPop( final BlameStackFeatureStackEntry poppedEntry, final BlameStackFeatureStackEntry newTopEntry )  {}

  /**
   * Clears the backend and the flag; host, port and component keep their last values.
   */
  public void tearDown()  {
    defaultBackend = null;
    backendWasTouchedInMostRecentBlameFrame = false;
  }

  public void setDefaultBackend( final String defaultBackendMetricName, final String hostName, final int port )  {
    Assertion.wilyAssert( false );
    // A null host is stored as localhost; the port is stored as given.
    fHostName = hostName == null ? "localhost" : hostName;
    fPort = port;
    defaultBackend = defaultBackendMetricName;
    backendWasTouchedInMostRecentBlameFrame = true;
    if( backendWasTouchedInMostRecentBlameFrame() )  {
      try  {
        fStack.setDefaultBackendComponent( component, defaultBackend );
      } catch( ThreadDeath td )  {throw td;} catch( Throwable t )  {try  {
        AgentShim.getAgent().IAgent_getModuleFeedback().error( "Error in default backend feature", t );
      } catch( ThreadDeath td )  {throw td;} catch( Throwable t2 )  {}}
    }
  }

  public boolean backendWasTouchedInMostRecentBlameFrame()  {
    return backendWasTouchedInMostRecentBlameFrame;
  }

  public String getDefaultBackend()  {
    Assertion.wilyAssert( false );
    Assertion.wilyAssert( false );
    return defaultBackend;
  }

  public String getHost()  {
    Assertion.wilyAssert( false );
    return fHostName;
  }

  public int getPort()  {
    Assertion.wilyAssert( false );
    return fPort;
  }

  public void setFrontBoundary( final String component )  {
  }

  public void setEndBoundary( final String component )  {
  }

  public void reset()  {
  }

}
