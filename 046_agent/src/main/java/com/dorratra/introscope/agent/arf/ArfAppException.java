/*
 * Abstract chained exception for application errors carried in ARF messages, with a getter, a
 * setter and an is-set test for each of class, message, function, file and line, plus parseObject
 * and writeObject to convert to and from message text.
 */
package com.dorratra.introscope.agent.arf;

import com.dorratra.util.exception.AChainingException;

public abstract class ArfAppException extends AChainingException {
	private static final long serialVersionUID = 1L;

	public ArfAppException() {
	}

	public ArfAppException(String message) {
		super(message);
	}

	/**
	 * Joins both parts with a colon, so ("Foo", "bad") gives the message "Foo:bad".
	 */
	public ArfAppException(String cls, String message) {
		super(cls + ":" + message);
	}

	
	public abstract void setClass(String className);
	public abstract void setMsg(String msg);
	public abstract void setFn(String fn);
	public abstract void setFile(String file);
	public abstract void setLine(int line);
	
	public abstract  String getClassName();
	public abstract  String getMsg() ;
	public abstract  String getFn() ;
	public abstract  String getFile() ;
	public abstract  int    getLine();

	public abstract  boolean isClassSet();
	public abstract  boolean isMsgSet();
	public abstract  boolean isFnSet();
	public abstract  boolean isFileSet();
	public abstract  boolean isLineSet();
	


	
	public abstract ArfAppException parseObject(String msg)  throws ArfException;
	public abstract String writeObject();
}
