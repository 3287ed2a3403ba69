package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * An exception in performing a query (generic)
 */
public class QueryException extends ESEException
{
  private static final long serialVersionUID = 6103863787375073349L;

  /**
   * Create an exception with the specified message
   */
  public QueryException(ILocalizableMessage userMessage)
  {
	super(userMessage);
  }

  /**
   * Create an exception with the specified internal and user messages
   */
  public QueryException(String internalMessage, ILocalizableMessage userMessage)
  {
    super(internalMessage, userMessage);
  }
  
  /**
   * Create an exception wrapping another exception using exception's message
   */
  public QueryException(Exception e)
  {
    super(e, new FormattedLocalizableMessage("Enterprise_Manager_Error_Querying", e.getMessage()));
  }  
}
