package com.dorratra.introscope.agent.arf.internal;

import com.dorratra.introscope.agent.arf.ArfAppException;
import com.dorratra.introscope.agent.arf.ArfException;

/**
 * Each field has a companion is-set flag. The flag, not the value, decides whether the field is
 * handed to the writer. A field explicitly set to null or zero is still handed over; an untouched
 * one is not.
 */
public class ArfAppExceptionInternal extends ArfAppException
{
     
	private static final long serialVersionUID = 2177971717756813484L;

	public ArfAppExceptionInternal()
    {
    }

    
    public ArfAppExceptionInternal(String message)
    {
        super(message);
        setMsg(message);
    }
    

	/**
	 * The superclass message joins both parts with a colon: cls "Foo" and message "bad" give
	 * "Foo:bad". Class and msg are also kept separately for serialization.
	 */
	public ArfAppExceptionInternal(String cls, String message)
	{
		super(cls+":"+message);
	    setClass(cls);
        setMsg(message);
	}

    /**
     * The parser and writer are shared by all instances and filled once by the static block below.
     * These declarations must stay above that block, because static initializers run in textual
     * order.
     */
    static ArfParser sParser = new ArfParser(); // Used to parse message
    static ArfWriter sWriter = new ArfWriter(); // Used to write message

    /**
     * Fills this instance from msg and returns it for chaining. Fields absent from msg keep their
     * current values and flags. Any parse failure surfaces as ArfException.
     */
    public ArfAppExceptionInternal parseObject( String msg) throws ArfException
    {
        sParser.parseFields(this,msg);
        return this;
    }

    public String writeObject()
    {
        return sWriter.write(this);
    }

    /**
     * The string form is the serialized message, not a description of the exception.
     */
    public String toString()
    {
        return writeObject();
    }
    private static final String fClassName = "class";
    private String fClass;
    private boolean bIsClassSet = false;

    /**
     * <br/>Exception class name in the probe domain.
     */
    public static void setClass(Object o, String s)
    {
        ((ArfAppExceptionInternal)o).fClass = s;
        ((ArfAppExceptionInternal)o).bIsClassSet = true;
    }

    /**
     * <br/>Exception class name in the probe domain.
     */
    public void setClass(String s)
    {
        // The static form takes Object so the registered setters can call it. Anything other than
        // an ArfAppExceptionInternal throws ClassCastException.
        setClass(this, s);
    }

    /**
     * <br/>Exception class name in the probe domain.
     */
    public String getClassName()
    {
        return fClass;
    }

    /**
     * <br/>Exception class name in the probe domain.
     */
    public boolean isClassSet() { return bIsClassSet; }



    private static final String fMsgName = "msg";
    private String fMsg;
    private boolean bIsMsgSet = false;

    /**
     * <br/>Exception message.
     */
    public static void setMsg(Object o, String s)
    {
        ((ArfAppExceptionInternal)o).fMsg = s;
        ((ArfAppExceptionInternal)o).bIsMsgSet = true;
    }

    /**
     * <br/>Exception message.
     */
    public void setMsg(String s)
    {
        setMsg(this, s);
    }

    /**
     * <br/>Exception message.
     */
    public String getMsg()
    {
        return fMsg;
    }

    /**
     * <br/>Exception message.
     */
    public boolean isMsgSet() { return bIsMsgSet; }



    private static final String fFnName = "fn";
    private String fFn;
    private boolean bIsFnSet = false;

    /**
     * <br/>Function name in the probe domain if it exists.
     */
    public static void setFn(Object o, String s)
    {
        ((ArfAppExceptionInternal)o).fFn = s;
        ((ArfAppExceptionInternal)o).bIsFnSet = true;
    }

    /**
     * <br/>Function name in the probe domain if it exists.
     */
    public void setFn(String s)
    {
        setFn(this, s);
    }

    /**
     * <br/>Function name in the probe domain if it exists.
     */
    public String getFn()
    {
        return fFn;
    }

    /**
     * <br/>Function name in the probe domain if it exists.
     */
    public boolean isFnSet() { return bIsFnSet; }


    private static final String fFileName = "file";
    private String fFile;
    private boolean bIsFileSet = false;

    /**
     * <br/>File name in the probe domain if it exists.
     */
    public static void setFile(Object o, String s)
    {
        ((ArfAppExceptionInternal)o).fFile = s;
        ((ArfAppExceptionInternal)o).bIsFileSet = true;
    }

    /**
     * <br/>File name in the probe domain if it exists.
     */
    public void setFile(String s)
    {
        setFile(this, s);
    }

    /**
     * <br/>File name in the probe domain if it exists.
     */
    public String getFile()
    {
        return fFile;
    }

    /**
     * <br/>File name in the probe domain if it exists.
     */
    public boolean isFileSet() { return bIsFileSet; }


    private static final String fLineName = "line";
    private int fLine;
    private boolean bIsLineSet = false;

    // Setter types: 0 = string, 1 = int
    static
    {
        

        // Type 0 hands the raw string to an IStringSetter, and type 1 converts it with
        // Integer.valueOf for an IIntSetter. The code must match the setter interface or the cast
        // in TypedSetter fails.
        sParser.addParserEntry("class",
            new ArfParser.TypedSetter(0,
                new ArfParser.IStringSetter()
                {
                    public void set(Object o, String s)
                    {
                        ArfAppExceptionInternal.setClass(o, s);
                    }
        }));

        sWriter.addWriterEntry("class", new ArfWriter.IWriter()
            {
                    public void write(Object o, StringBuffer b)
                    {
                        // Only fields whose flag is set are written, so the output holds just what
                        // was assigned or parsed.
                        if(((ArfAppExceptionInternal)o).bIsClassSet) ArfWriter.writeStringParam(b,"class",((ArfAppExceptionInternal)o).fClass);
                    }
            });



        sParser.addParserEntry("msg",
            new ArfParser.TypedSetter(0,
                new ArfParser.IStringSetter()
                {
                    public void set(Object o, String s)
                    {
                        ArfAppExceptionInternal.setMsg(o, s);
                    }
        }));

        sWriter.addWriterEntry("msg", new ArfWriter.IWriter()
            {
                    public void write(Object o, StringBuffer b)
                    {
                        if(((ArfAppExceptionInternal)o).bIsMsgSet) ArfWriter.writeStringParam(b,"msg",((ArfAppExceptionInternal)o).fMsg);
                    }
            });



        sParser.addParserEntry("fn",
            new ArfParser.TypedSetter(0,
                new ArfParser.IStringSetter()
                {
                    public void set(Object o, String s)
                    {
                        ArfAppExceptionInternal.setFn(o, s);
                    }
        }));

        sWriter.addWriterEntry("fn", new ArfWriter.IWriter()
            {
                    public void write(Object o, StringBuffer b)
                    {
                        if(((ArfAppExceptionInternal)o).bIsFnSet) ArfWriter.writeStringParam(b,"fn",((ArfAppExceptionInternal)o).fFn);
                    }
            });



        sParser.addParserEntry("file",
            new ArfParser.TypedSetter(0,
                new ArfParser.IStringSetter()
                {
                    public void set(Object o, String s)
                    {
                        ArfAppExceptionInternal.setFile(o, s);
                    }
        }));

        sWriter.addWriterEntry("file", new ArfWriter.IWriter()
            {
                    public void write(Object o, StringBuffer b)
                    {
                        if(((ArfAppExceptionInternal)o).bIsFileSet) ArfWriter.writeStringParam(b,"file",((ArfAppExceptionInternal)o).fFile);
                    }
            });


        // A line value that is not a plain int, such as 12.5, fails in Integer.valueOf and aborts
        // the whole parse.
        sParser.addParserEntry("line",
            new ArfParser.TypedSetter(1,
                new ArfParser.IIntSetter()
                {
                    public void set(Object o, int i)
                    {
                        ArfAppExceptionInternal.setLine(o, i);
                    }
        }));

        sWriter.addWriterEntry("line", new ArfWriter.IWriter()
            {
                    public void write(Object o, StringBuffer b)
                    {
                        if(((ArfAppExceptionInternal)o).bIsLineSet) ArfWriter.writeIntParam(b,"line",((ArfAppExceptionInternal)o).fLine);
                    }
            });



    }

    /**
     * <br/>Line number in the file, if it exists.
     */
    public void setLine(int i)
    {
        setLine(this, i);
    }

    /**
     * <br/>Line number in the file, if it exists.
     */
    public int getLine()
    {
        return fLine;
    }

    /**
     * <br/>Line number in the file, if it exists.
     */
    public boolean isLineSet() { return bIsLineSet; }

    /**
     * <br/>Line number in the file, if it exists.
     */
    public static void setLine(Object o, int i)
    {
        ((ArfAppExceptionInternal)o).fLine = i;
        ((ArfAppExceptionInternal)o).bIsLineSet = true;
    }

}
