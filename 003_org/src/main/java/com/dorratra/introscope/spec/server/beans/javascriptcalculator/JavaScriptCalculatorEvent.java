package com.dorratra.introscope.spec.server.beans.javascriptcalculator;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a single change to the available JavaScript calculators
 * 
 */
public class JavaScriptCalculatorEvent implements IConstructorExternalizable
{
  /**
   * The name of the calculator
   */
  private final String fName;

  /**
   * <code>true</code> if the calculator is removed, <code>false</code> if
   * not.
   */
  private final boolean fIsRemoved;

  /**
   * The date and time the script was last modified.
   */
  private final long fLastModified;

  /**
   * A list of the lines of the Javascript code
   */
  private final List fLines;

  /**
   * This generic constructor is used to create the object in the Isengard wire
   * protocol and should not be invoked otherwise.
   * 
   * @param input
   *          The stream providing the information for this instance.
   * @throws IOException
   *           Thrown if there is a problem reading from the stream.
   * @throws ClassNotFoundException
   *           Thrown if the class of the line list cannot be found.
   */
  public JavaScriptCalculatorEvent(ObjectInput input) throws IOException, ClassNotFoundException
  {
    fName = input.readUTF();
    fIsRemoved = input.readBoolean();
    fLastModified = input.readLong();
    fLines = new ArrayList((List)input.readObject());
  }

  /**
   * This method constructs an instance of this class for a calculator that
   * was added.
   * 
   * @param name
   *          The name of the calculator
   * @param lastModified
   *          The last time the script was modified.
   * @param lines
   *          The lines of the script.
   */
  private JavaScriptCalculatorEvent(String name, long lastModified, List lines)
  {
    fName = name;
    fIsRemoved = false;
    fLastModified = lastModified;
    fLines = lines;
  }

  /**
   * This method constructs an instance of this class indicating that a
   * calculator has been removed.
   * 
   * @param name
   *          The name of the calculator
   */
  private JavaScriptCalculatorEvent(String name)
  {
    fName = name;
    fIsRemoved = true;
    fLastModified = 0;
    fLines = new ArrayList();
  }

  /**
   * This method externalizes this instance so that it can be sent through the
   * Isengard wire protocol.
   * 
   * @param output
   *          The stream used to externalize this instance.
   * @throws IOException
   *           thrown when there are problems writing to the output stream.
   */
  public void writeExternal(ObjectOutput output) throws IOException
  {
    output.writeUTF(fName);
    output.writeBoolean(fIsRemoved);
    output.writeLong(fLastModified);
    output.writeObject(fLines);
  }

  /**
   * This method returns the name of the JavaScript calculator.
   * 
   * @return The name of the Javascript calculator.
   */
  public String getName()
  {
    return fName;
  }

  /**
   * This method indicates if the calculator was removed.
   * 
   * @return <code>true</code> if the calculator was removed,
   *         <code>false</code> if not.
   */
  public boolean isRemoved()
  {
    return fIsRemoved;
  }

  /**
   * This method returns the lines of the script.
   * 
   * @return The lines of the script for this calculator.
   */
  public List getLines()
  {
    return fLines;
  }

  /**
   * this method returns the last modification time of the script
   * 
   * @return Returns the last modification time of the script
   * 
   */
  public long getLastModified()
  {
    return fLastModified;
  }

  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append(this.getClass().getName());
    builder.append(", Name=");
    builder.append(fName);
    builder.append(", Last Modified=");
    builder.append(fLastModified);
    return builder.toString();
  }

  public static JavaScriptCalculatorEvent createAddedEvent(String name, long lastModified, List lines)
  {
    return new JavaScriptCalculatorEvent(name, lastModified, lines);
  }

  public static JavaScriptCalculatorEvent createRemovedEvent(String name)
  {
    return new JavaScriptCalculatorEvent(name);
  }

}
