package com.dorratra.apm.spec.tess.beans.bizdefinition;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This class represents parameters which uniquely identify a business Service/component/transaction.
 * While comparison is business transaction id parameters should be considered
 *
 * TODO : In future add a custom parameter instead of specific parameters
 */

public class BizObjectIDParam
implements Externalizable {

	/**
	 * Written and read as the first int of the stream.
	 */
	private int fVersion = 1;

	// User defined name or one of the static id parameter names
	private String name = "" ;

	// static id parameter name or User Defined , ServiceTessType.BIZOBJIDPARAM_*
	private String type = "" ;

	// Regex pattern : Needed for filtering, filter by allow/deny is in lui of Contains/Begins with/Ends with
	private String pattern = "";

	// Original value as typed in by user
	private String originalValue = "";

	// Action , Allow, Deny etc , ServiceTessType.BIZ_PRM_*
	private int action;

	// Type of name pattern(Equals/contains/starts with/ends with/regex : ServiceTessType.BIZ_PRMTYPE*
	private int nameType;

	// Default case insensitive
	private boolean nameCaseSensitive = false;

	private boolean valueCaseSensitive = false;

	public BizObjectIDParam() {

	}

	public static BizObjectIDParam newInstance(BizObjectIDParam idParam) {
		BizObjectIDParam newIDParam = new BizObjectIDParam();

		// Default values to be picked from
		newIDParam.setAction(idParam.getAction());
		newIDParam.setName(idParam.getName());
		newIDParam.setType(idParam.getType());
		newIDParam.setOriginalValue(idParam.getOriginalValue());
		newIDParam.setPattern(idParam.getPattern());
		newIDParam.setNameType(idParam.getNameType());
		newIDParam.setNameCaseSensitive(idParam.isNameCaseSensitive());
		newIDParam.setValueCaseSensitive(idParam.isValueCaseSensitive());
		return newIDParam;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getNameType() {
		return nameType;
	}

	public void  setNameType(int nameType) {
		this.nameType = nameType;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String p) {
		// Null becomes "" so that serializing does not fail.
		pattern = (p==null)? "":p;
	}

	public String getOriginalValue() {
		return originalValue;
	}

	/**
	 * Unlike setPattern, a null passed here is stored as null, and writeExternal will then throw.
	 */
	public void setOriginalValue(String originalValue) {
		this.originalValue = originalValue;
	}

	public void setNameCaseSensitive(boolean caseSensitive ) {
		nameCaseSensitive = caseSensitive;
	}

	public boolean isNameCaseSensitive() {
		return nameCaseSensitive;
	}

	public void setValueCaseSensitive(boolean caseSensitive ) {
		valueCaseSensitive = caseSensitive;
	}

	public boolean isValueCaseSensitive() {
		return valueCaseSensitive;
	}
	/**
	 * Compares the remaining fields of two equal id parameters (same name, type and case sensitivity).
	 * @param other
	 * @return true if name type, action, original value, pattern or case sensitivity differ
	 * @throws Exception if the two parameters are not equal
	 */
	public boolean hasChanged(BizObjectIDParam other) throws Exception{
		// compare all fields sequentially
		boolean value = false;

		if(!equals(other) ) {
			throw new Exception("Unequal objects cannot be compared " +
					"this.type-this.name : other.type-other.name "+getType()+"-"+getName()+":"+other.getType()+"-"+other.getName());
		}
		else if ((other.getNameType()!=this.getNameType())||
				(other.getAction()!=this.getAction()) ||
				(!areObjectsEqual(other.getOriginalValue(), getOriginalValue())) ||
				(!areObjectsEqual(other.getPattern(), getPattern())) ||
				other.isNameCaseSensitive()!=this.isNameCaseSensitive() ||
				other.isValueCaseSensitive()!=this.isValueCaseSensitive()) {
			value=true;
		}
		return value;
	}

	protected boolean areObjectsEqual(Object o1, Object o2) {
		boolean value = false;
		if(o1 == null && o2 == null) {
			value = true;
		}
		else if(o1!= null && o2 != null) {
			value = o1.equals(o2);
		}
		return value;
	}

	@Override
	public boolean equals(Object o){
		if(o==this)
			return true;
		if(o==null || !(o instanceof BizObjectIDParam) )
			return false;

		BizObjectIDParam other = (BizObjectIDParam)o;
		if(!(areObjectsEqual(other.getName(), this.getName()) &&
				areObjectsEqual(other.getType(), this.getType()) &&
				other.isNameCaseSensitive()==this.isNameCaseSensitive() &&
				other.isValueCaseSensitive() == this.isValueCaseSensitive())) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 437;
		String name = this.getName();
		String type = this.getType();
		int nameHashCode = ( null != name ? name.hashCode() : 0 );
		int typeHashCode = ( null != type ? type.hashCode() : 0 );
		hash = 31 * hash + nameHashCode;
		hash = 31 * hash + typeHashCode;
		return hash;
	}

	/**
	 * Must read in the same order writeExternal writes.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

		fVersion = in.readInt();
		name = in.readUTF();
		type = in.readUTF();
		pattern = in.readUTF();
		originalValue = in.readUTF();
		action = in.readInt();
		nameType = in.readInt();
		nameCaseSensitive = in.readBoolean();
		valueCaseSensitive = in.readBoolean();
	}

	public void writeExternal(ObjectOutput out) throws IOException {

		out.writeInt(fVersion);
		out.writeUTF(name);
		out.writeUTF(type);
		out.writeUTF(pattern);
		out.writeUTF(originalValue);
		out.writeInt(action);
		out.writeInt(nameType);
		out.writeBoolean(nameCaseSensitive);
		out.writeBoolean(valueCaseSensitive);
	}



}
