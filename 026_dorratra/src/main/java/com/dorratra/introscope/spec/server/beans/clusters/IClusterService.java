package com.dorratra.introscope.spec.server.beans.clusters;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.MaxMomsExceededException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Gives basic information about the role of this server in the cluster.
 * 
 * @see ConnectedCollector
 */
public interface IClusterService extends IMessageService
{
  /** Says "I am a collector". */
  public boolean isCollector() throws ConnectionException;

  /** Returns true if this is a mom, or a collector which is an mom. */
  public boolean isMOM() throws ConnectionException;
  
  /** Returns true if the collector has no in-cluster mom */
  public boolean isStandAlone() throws ConnectionException;
	
  /** Returns true if the collector thinks it's MOM is remote. */
  public boolean isCDV() throws ConnectionException;
	
  /** Notifies that a MOM connection has been made. */
  public void noticeMOMConnection() throws ConnectionException, MaxMomsExceededException;
 	
  /** Notifies that a CDV connection has been made. */
  public void noticeCDVConnection() throws ConnectionException, MaxMomsExceededException;
	
  /** Returns the ConnectedCollector for this collector */
  public ConnectedCollector getConnectedCollectorForThis() throws ConnectionException;
}
