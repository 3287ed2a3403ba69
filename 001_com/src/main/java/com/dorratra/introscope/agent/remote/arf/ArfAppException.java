/*
 * Exception details (class, message, function, file and line) that can be turned into an ARF
 * string and parsed back from one. Each property has a value field and a set flag, and the static
 * setters are the only code here that changes either. A static block gives the shared parser an
 * entry for each property that calls its static setter. It gives the shared writer an entry that
 * writes the property only when its flag is true. parseObject fills a blank instance through the
 * parser, and writeObject and toString pass the instance to the writer.
 */
package com.dorratra.introscope.agent.remote.arf;

import com.dorratra.util.exception.AChainingException;

/**
 * Exception details that can be encoded as an ARF object.
 */
public class ArfAppException extends AChainingException
{
  private static final long serialVersionUID = 2177971717756813484L;

  public ArfAppException()
  {
  }

  /**
   * The message is also recorded as the "msg" property, so its set flag is true and the writer
   * includes it.
   */
  public ArfAppException(String aMessage)
  {
    super(aMessage);
    setMsg(aMessage);
  }

  /**
   * The chained message joins both parts, while the ARF properties keep them apart: ("Foo", "bad")
   * gives the message "Foo:bad", class "Foo" and msg "bad".
   */
  public ArfAppException(String aClass, String aMessage)
  {
    super(aClass + ":" + aMessage);
    setClass(aClass);
    setMsg(aMessage);
  }

  // This is the parser and writer for this object
  static ArfParser                sParser = new ArfParser();
  /**
   * The parser and writer are shared by every instance and start out empty. The static block
   * further down fills them when the class is initialised.
   */
  static ArfWriter                sWriter = new ArfWriter();

  // property "class"
  private static final String fClassName = "class";
  private String                    fClass;
  /**
   * The set flags let the writer tell a property that was never assigned from one that was
   * explicitly assigned, even to null.
   */
  private boolean                   bIsClassSet;                // default is false

  // property "msg"
  private static final String fMsgName = "msg";
  private String                    fMsg;
  private boolean                   bIsMsgSet;                  // default is false

  // property "fn"
  private static final String fFnName = "fn";
  private String                    fFn;
  private boolean                   bIsFnSet;                   // default is false

  // property "file"
  private static final String fFileName = "file";
  private String                    fFile;
  private boolean                   bIsFileSet;                 // default is false
  
  // property "line"
  private static final String fLineName = "line";
  /**
   * An unset line reads as 0, so callers should check isLineSet before trusting the value.
   */
  private int                       fLine;
  private boolean                   bIsLineSet;                 // default is false
  

  /**
   * Generate an ArfAppException from a string that represents an ArfAppException encoded according
   * to ARF standards. This method will throw an exception if it can't parse the string as an
   * ArfAppException.
   */
  public static ArfAppException parseObject(String aObj) throws ArfException
  {
    // The no-argument constructor leaves every flag false, so only the fields found in aObj end up
    // marked as set.
    ArfAppException obj = new ArfAppException();
    sParser.parseFields(obj, aObj);
    return obj;
  }

  /**
   * returns an ARF encoded string that represents an ArfAppException
   *
   * @return a String that represents an ArfAppException
   */
  public String writeObject()
  {
    return sWriter.write(this);
  }

  public String toString()
  {
    // Returns the ARF encoding, not Throwable's default text, so logging the exception shows only
    // the set properties.
    return writeObject();
  }

  // property "class"
  public static void setClass(Object aObj, String aClass)
  {
    ((ArfAppException) aObj).fClass = aClass;
    ((ArfAppException) aObj).bIsClassSet = true;
  }

  public void setClass(String aClass)
  {
    // Delegates to the static form so that the value and its flag are always updated together.
    setClass(this, aClass);
  }

  /**
   * 
   * @return the name of the class containing the stack frame where the exception occurred.
   */
  public String getClassName()
  {
    // This getter cannot be named getClass, because Object.getClass() is final and cannot be
    // redeclared.
    return fClass;
  }

  public boolean isClassSet()
  {
    return bIsClassSet;
  }

  // property "msg"
  public static void setMsg(Object aObj, String aMsg)
  {
    ((ArfAppException) aObj).fMsg = aMsg;
    ((ArfAppException) aObj).bIsMsgSet = true;
  }

  public void setMsg(String aMsg)
  {
    setMsg(this, aMsg);
  }

  public String getMsg()
  {
    return fMsg;
  }

  public boolean isMsgSet()
  {
    return bIsMsgSet;
  }

  // property "fn"
  public static void setFn(Object aObj, String aFn)
  {
    ((ArfAppException) aObj).fFn = aFn;
    ((ArfAppException) aObj).bIsFnSet = true;
  }

  public void setFn(String aFn)
  {
    setFn(this, aFn);
  }

  public String getFn()
  {
    return fFn;
  }

  public boolean isFnSet()
  {
    return bIsFnSet;
  }

  // property "file"
  public static void setFile(Object aObj, String aFile)
  {
    ((ArfAppException) aObj).fFile = aFile;
    ((ArfAppException) aObj).bIsFileSet = true;
  }

  public void setFile(String aFile)
  {
    setFile(this, aFile);
  }

  public String getFile()
  {
    return fFile;
  }

  public boolean isFileSet()
  {
    return bIsFileSet;
  }

  /**
   * This block must stay below the sParser and sWriter initialisers. Static initialisers run in
   * textual order, so if the block came first it would register entries on null fields.
   */
  static
  {
    // Each string property registers a pair: a parser entry keyed by the property name that routes
    // the parsed value to its static setter, and a writer entry under the same name.
    sParser.addParserEntry(fClassName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
    {
      public void set(Object aObj, String aVal)
      {
        ArfAppException.setClass(aObj, aVal);
      }
    }));
    sWriter.addWriterEntry(fClassName, new ArfWriter.IWriter()
    {
      public void write(Object aObj, StringBuffer aBuf)
      {
        // Skipping unset properties keeps writeObject's output limited to what was assigned, so
        // parsing that output restores the same flags.
        if (((ArfAppException) aObj).bIsClassSet)
        {
          ArfWriter.writeStringParam(aBuf, fClassName, ((ArfAppException) aObj).fClass);
        }
      }
    });

    sParser.addParserEntry(fMsgName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
    {
      public void set(Object aObj, String aVal)
      {
        ArfAppException.setMsg(aObj, aVal);
      }
    }));
    sWriter.addWriterEntry(fMsgName, new ArfWriter.IWriter()
    {
      public void write(Object aObj, StringBuffer aBuf)
      {
        if (((ArfAppException) aObj).bIsMsgSet)
        {
          ArfWriter.writeStringParam(aBuf, fMsgName, ((ArfAppException) aObj).fMsg);
        }
      }
    });

    sParser.addParserEntry(fFnName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
    {
      public void set(Object aObj, String aVal)
      {
        ArfAppException.setFn(aObj, aVal);
      }
    }));
    sWriter.addWriterEntry(fFnName, new ArfWriter.IWriter()
    {
      public void write(Object aObj, StringBuffer aBuf)
      {
        if (((ArfAppException) aObj).bIsFnSet)
        {
          ArfWriter.writeStringParam(aBuf, fFnName, ((ArfAppException) aObj).fFn);
        }
      }
    });

    sParser.addParserEntry(fFileName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
    {
      public void set(Object aObj, String aVal)
      {
        ArfAppException.setFile(aObj, aVal);
      }
    }));
    sWriter.addWriterEntry(fFileName, new ArfWriter.IWriter()
    {
      public void write(Object aObj, StringBuffer aBuf)
      {
        if (((ArfAppException) aObj).bIsFileSet)
        {
          ArfWriter.writeStringParam(aBuf, fFileName, ((ArfAppException) aObj).fFile);
        }
      }
    });

    // "line" is the only integer property. It uses IIntSetter here and writeIntParam when written.
    sParser.addParserEntry(fLineName, new ArfParser.TypedSetter(1, new ArfParser.IIntSetter()
    {
      public void set(Object aObj, int aVal)
      {
        ArfAppException.setLine(aObj, aVal);
      }
    }));
    sWriter.addWriterEntry(fLineName, new ArfWriter.IWriter()
    {
      public void write(Object aObj, StringBuffer aBuf)
      {
        if (((ArfAppException) aObj).bIsLineSet)
        {
          ArfWriter.writeIntParam(aBuf, fLineName, ((ArfAppException) aObj).fLine);
        }
      }
    });
  }

  /**
   * Set the line number of the specific stack frame where the exception occurred.
   */
  public void setLine(int aIndex)
  {
    // The parameter is the line number; it is passed on to the static setter, which also sets
    // bIsLineSet.
    setLine(this, aIndex);
  }

  public int getLine()
  {
    return fLine;
  }

  public boolean isLineSet()
  {
    return bIsLineSet;
  }

  /**
   * Also used by the "line" parser entry, which passes the instance being parsed as aObj.
   */
  public static void setLine(Object aObj, int aLine)
  {
    ((ArfAppException) aObj).fLine = aLine;
    ((ArfAppException) aObj).bIsLineSet = true;
  }
}
