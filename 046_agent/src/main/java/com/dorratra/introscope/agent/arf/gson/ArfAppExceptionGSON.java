package com.dorratra.introscope.agent.arf.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorratra.introscope.agent.arf.ArfAppException;
import com.dorratra.introscope.agent.arf.ArfException;
import com.dorratra.introscope.agent.arf.ArfMap;

/**
 * 
 * Gson based implementation of ArfAppException.
 *
 */
public class ArfAppExceptionGSON extends ArfAppException 
{
	private static final long serialVersionUID = 1L;
	private String fClass;
	private String fMsg;
	private String fFn;
	private String fFile;
	private int fLine;
    

    public ArfAppExceptionGSON() {
	}

    /**
     * Constructs ArfAppException based on exception message.
     * @param message
     */
    public ArfAppExceptionGSON(String message) {
	super(message);
	setMsg (message);
    }
    
    /**
     * Constuctor which can be used to set class name and message.
     * @param className
     * @param message
     */
	public ArfAppExceptionGSON(String className, String message) {
	    // The exception message joins both parts with a colon, e.g. "IOException" and "disk full"
	    // give "IOException:disk full"; getMsg still returns only the message part.
	    super (className + ":" + message);
		setClass (className);
		setMsg (message);
	}

	/**
	 * returns name of (or an id that represents) the exception class.
	 * @return
	 */
	@Override
	public String getClassName() {
		return fClass;		
	}

	/**
	 * set class name.
	 * @param fClass
	 */
	@Override
	public void setClass(String fClass) {
		this.fClass = fClass;
	}

	/**
	 * returns the exception message information.
	 * @return
	 */
	@Override
	public String getMsg() {
		return fMsg;
	}

	/**
	 * set exception message.
	 * @param fMsg
	 */
	@Override
	public void setMsg(String fMsg) {
		this.fMsg = fMsg;
	}

	/**
	 * gets function name.
	 * @return
	 */
	@Override
	public String getFn() {
		return fFn;
	}

	/**
	 * set function name.
	 * @param fFn
	 */
	@Override
	public void setFn(String fFn) {
		this.fFn = fFn;
	}

	/**
	 * gets File name.
	 * @return
	 */
	@Override
	public String getFile() {
		return fFile;
	}

	/**
	 * set file name.
	 * @param fFile
	 */
	@Override
	public void setFile(String fFile) {
		this.fFile = fFile;
	}

	/**
	 * gets line number.
	 * @return
	 */
	@Override
	public int getLine() {
		return fLine;
	}

	/**
	 * set line number.
	 * @param fLine
	 */
	@Override
	public void setLine(int fLine) {
		this.fLine = fLine;
	}
	
	/**
	 * checks whether class name is set or not.
	 * @return
	 */
	@Override
	public boolean isClassSet ()
	{
		return isAttributeSet (fClass);
	}
	
	/**
	 * checks whether exception message is set or not.
	 * @return
	 */
	@Override
	public boolean isMsgSet ()
	{
		return isAttributeSet (fMsg);
	}
	
	/**
	 * checks whether function name is set or not.
	 * @return
	 */
	@Override
	public boolean isFnSet ()
	{
		return isAttributeSet (fFn);
	}
	
	/**
	 * checks whether file name is set or not
	 * @return
	 */
	@Override
	public boolean isFileSet ()
	{
		return isAttributeSet (fFile);
	}
	
	/**
	 * checks whether Line number is set or not.
	 * @return
	 */
	@Override
	public boolean isLineSet ()
	{
		// The int line is boxed to Integer here, so line 0 counts as unset; the writer likewise
		// leaves line out when it is 0.
		return isAttributeSet (fLine);
	}	
	
	/**
	 * Strings count as set when non-empty, Integers when non-zero, ArfMap and ArfAppExceptionGSON
	 * instances when non-null; null and any other type give false.
	 */
	public boolean isAttributeSet (Object attribute)
	{
		if (attribute instanceof String)
		{
			if (attribute.toString() != null && !attribute.toString().isEmpty())
			{
				return true;
			}
		}
		else if (attribute instanceof Integer)
		{
			if (((Integer)attribute) != 0)
			{
				return true;
			}
		}
		else if (attribute instanceof Integer)
		{
			if ( ((Integer)attribute)!=0 )
			{
				return true;
			}
		}
		else if (attribute instanceof ArfMap || attribute instanceof ArfAppExceptionGSON)
		{
			if (attribute != null)
			{
				return true;
			}
		}
		return false;
	}
	

	/**
	 * Parses the message in to this object. If it has anything it must have
	 * exception object to be parsed
	 * @param msg
	 * @return
	 * @throws ArfException
	 */
	@Override
    public ArfAppExceptionGSON parseObject(String msg) throws ArfException 
    {
        ArfAppExceptionGSON appExpObject = null;
		GsonBuilder gsonBuilder = new GsonBuilder();
		// A hierarchy adapter also covers subclasses, so any subtype requested is built by
		// ArfAppExceptionDeserializer. A null or empty msg yields null.
		gsonBuilder.registerTypeHierarchyAdapter(ArfAppExceptionGSON.class, new ArfAppExceptionDeserializer());
		Gson gson = gsonBuilder.disableHtmlEscaping ().create ();
		appExpObject = gson.fromJson(msg, ArfAppExceptionGSON.class);

        return appExpObject;
    }

    /**
     * Returns the string representation of a ArfAppException object in json
     * format.
     * 
     */
	@Override
	public String writeObject() 
	{
	    String appExp = null;
		GsonBuilder gsonBuilder = new GsonBuilder();
		// Registered for the exact class only; toJson(this) picks the adapter by runtime class, so
		// a subclass instance would not use it.
		gsonBuilder.registerTypeAdapter(ArfAppExceptionGSON.class, new ArfAppExceptionTypeAdapter());
		Gson gson = gsonBuilder.disableHtmlEscaping ().create ();
		appExp = gson.toJson(this);
		return appExp;
	}
	
	/**
	 * To String.
	 */
	@Override
	public String toString()
	{
		// Returns the JSON form, which ArfMessageGSON.setException relies on when it parses an
		// exception back from its toString().
		return writeObject();
	}
}
