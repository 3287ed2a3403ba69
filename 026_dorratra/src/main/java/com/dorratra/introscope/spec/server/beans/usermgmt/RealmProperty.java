/*
 * Defines one realm property: id, label, value type, required and multi-value flags, and an
 * optional default value. The create factory maps a type name onto a Type and builds a
 * BasicRealmProperty. Subclasses supply fromDisplayString and toDisplayString, and the constructor
 * uses fromDisplayString to turn a non-empty default string into the stored default object.
 * Externalization reads and writes all six fields in one fixed order.
 */
package com.dorratra.introscope.spec.server.beans.usermgmt;

import com.dorratra.introscope.em.client.properties.Messages;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class RealmProperty implements Externalizable {

    public enum Type { 
      LONG, 
      STRING, 
      URL, 
      BOOLEAN;
    }

    /**
     * Matching ignores case, so "string", "STRING" and "String" all give Type.STRING. Any other
     * name, such as "Integer", throws IllegalArgumentException with a localized message. A null
     * attrType throws NullPointerException at the first comparison.
     */
    public static RealmProperty create(String id, String label, String attrType, boolean isRequired, boolean isMultiValues, String defaultValue) {
        if(attrType.equalsIgnoreCase("String")){
            return new BasicRealmProperty(id, label, RealmProperty.Type.STRING, isRequired, isMultiValues, defaultValue);
        }else if(attrType.equalsIgnoreCase("URL")){
            return new BasicRealmProperty(id, label, RealmProperty.Type.URL, isRequired, isMultiValues, defaultValue);
        }else if(attrType.equalsIgnoreCase("Long")){
            return new BasicRealmProperty(id, label, RealmProperty.Type.LONG, isRequired, isMultiValues, defaultValue);
        } else if (attrType.equalsIgnoreCase("Boolean")){
            return new BasicRealmProperty(id, label, RealmProperty.Type.BOOLEAN, isRequired, isMultiValues, defaultValue);
        }else{
            throw new IllegalArgumentException(Messages.getString("RealmProperty.UnsupportedPropertyTypeError_Log", attrType));
        }
    }
    
    private String fLabel;
    private String fId;
    private Type fType;
    private boolean fRequired;
    /**
     * Holds the value parsed by fromDisplayString, not the raw string. It stays null when no
     * default was given.
     */
    private Object fDefaultValue;
    private boolean fMultiValues;
    
    /**
     * Deserialization
     */
    @Deprecated
    RealmProperty() {}
    
    /**
     * This constructor calls the abstract fromDisplayString, so a subclass's override runs before
     * that subclass's own field initializers and constructor body have run.
     */
    protected RealmProperty(String id, String label, Type type, boolean isRequired, boolean isMultiValues, String defaultValue) {
      fId = id;
      fLabel = label;
      fType = type;
      fRequired = isRequired;
      fMultiValues = isMultiValues;
      
      try {
        // Null and empty strings both mean no default. Either one leaves fDefaultValue null, so
        // hasDefaultValue returns false.
        if (defaultValue != null && defaultValue.length() > 0) {
          fDefaultValue = fromDisplayString(defaultValue);
        }
      } catch (UserException e) {
        // A UserException from parsing is rethrown as an unchecked IllegalArgumentException, so
        // callers of create see that exception for an unparsable default.
        throw new IllegalArgumentException(Messages.getString("RealmProperty.InvalidDefaultValueError_Log", defaultValue, e));
      }
    }

    public Type getType() {
      return fType;
    }

    public final String getLabel() {
      return fLabel;
    }
    
    public final String getId() {
      return fId;
    }
    
    public abstract Object fromDisplayString(String displayString) throws UserException;
    public abstract String toDisplayString(Object value);
    
    /**
     * Reads in writeExternal's order: id, label, type, required, default value, multi-values.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException { 
      fId = in.readUTF();
      fLabel = in.readUTF();
      fType = (Type)in.readObject();
      fRequired = in.readBoolean();
      fDefaultValue = in.readObject();
      fMultiValues = in.readBoolean();
    }
    /**
     * Field order must stay in step with readExternal. The default value is written as an object,
     * so a null default round-trips.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
      out.writeUTF(fId);
      out.writeUTF(fLabel);
      out.writeObject(fType);
      out.writeBoolean(fRequired);
      out.writeObject(fDefaultValue);
      out.writeBoolean(fMultiValues);
    }

    public boolean isRequired() {
      return fRequired;
    }
    
    public boolean isMultiValues() {
        return fMultiValues;
    }
    
    public Object getDefaultValue(){
        return fDefaultValue;
    }
    
    /**
     * Returns true exactly when a non-null default was parsed in the constructor or read from a
     * stream.
     */
    public boolean hasDefaultValue(){
        if (fDefaultValue != null){
            return true;
        }
        return false;
    }
    
}
