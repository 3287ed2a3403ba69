package com.dorratra.util.feedback.log4j;

import com.dorratra.org.apache.log4j.ConsoleAppender;
import com.dorratra.org.apache.log4j.Layout;
import com.dorratra.org.apache.log4j.helpers.LogLog;

/**
 * Console appender whose writers are always created through the
 * createWriter method, so that output uses the configured encoding.
 * The method activateOptions has been overridden here to do the same.
 */
public class EncodingConsoleAppender extends ConsoleAppender
{
  public EncodingConsoleAppender(Layout layout, String s)
  {      
    super();
    setLayout(layout); 
    
    // System.out must match exactly, while System.err is matched ignoring case. The target field
    // is not changed here, so activateOptions still chooses by the inherited target.
    if (SYSTEM_OUT.equals(s)) {
       setWriter(createWriter(System.out));  
    }
    else if (SYSTEM_ERR.equalsIgnoreCase(s)) {
        setWriter(createWriter(System.err));  
    }
	else {
		// No writer is set on this path.
		targetWarn(s);
    }  
  }

  /**
   * Activates the options for this appender.  The overridden activateOptions
   * method sets a writer that is used for translating Strings to bytes.
   * If the target is System.out a writer is created for System.out using
   * the superclass's createWriter method; otherwise a writer is created
   * for System.err the same way.
   */
  public void activateOptions()
  {
    // Any target other than exactly System.out gets a System.err writer.
    if(target.equals("System.out"))
     setWriter(createWriter(System.out));
    else
     setWriter(createWriter(System.err));
  }


  void targetWarn(String val) 
  {
    LogLog.warn("[" + val + "] " + "should be System.out or System.err.");
    LogLog.warn("Using previously set target, System.out by default.");
  }
}
