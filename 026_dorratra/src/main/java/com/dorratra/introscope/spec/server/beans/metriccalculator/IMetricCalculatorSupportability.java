package com.dorratra.introscope.spec.server.beans.metriccalculator;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Interface that defines the API that can be used for metric calculator supportability.
 * 
 */

public interface IMetricCalculatorSupportability extends IMessageService
{    
  
  /**
   * Returns a list of descriptions of the metric calculators currently
   * registered with the system.
   * 
   * @return String descriptions of all metric calculator
   * @throws ConnectionException
   */
  String[] listAllRegisteredCalculators() 
      throws ConnectionException; 

  /**
   * Turn on tracing for calculators, for a specified duration in minutes. 
   * 
   * @param durationInMinutes
   * @throws ConnectionException
   */
  void turnTracingOn(long durationInMinutes) 
      throws ConnectionException; 

  /**
   * Turn off tracing for calculators, for this specified duration in minutes.
   * 
   * @param durationInMinutes
   * @throws ConnectionException
   */

  void turnTracingOff(long durationInMinutes) 
      throws ConnectionException; 

}
