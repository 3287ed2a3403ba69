/*
 * Plain bean holding one attribute's id, transaction type and id, collection flag, category, name
 * and type. Externalizable support writes the seven fields in a fixed order and reads them back in
 * that same order.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This class represents a business attribute
 */

public class BizObjectAttribute
implements Externalizable {

    private long id;

    private short tranType;

    private long tranId;

    private boolean isCollectionAttr;

    private String category;

    private String name;

    private short type;

    /**
     * Public no-argument constructor required by Externalizable, which builds the object this way
     * before calling readExternal.
     */
    public BizObjectAttribute() {
    }

    public long getId() {
	return id;
    }
    public void setId(long id) {
	this.id = id;
    }

    public short getTranType() {
	return tranType;
    }
    public void setTranType(short tranType) {
	this.tranType = tranType;
    }

    public long getTranId() {
	return tranId;
    }
    public void setTranId(long tranId) {
	this.tranId = tranId;
    }

    public boolean isCollectionAttr() {
	return isCollectionAttr;
    }
    public void setCollectionAttr(boolean isCollectionAttr) {
	this.isCollectionAttr = isCollectionAttr;
    }

    public String getCategory() {
	return category;
    }
    public void setCategory(String category) {
	this.category = category;
    }

    public String getName() {
	return name;
    }
    public void setName(String name) {
	this.name = name;
    }

    public short getType() {
	return type;
    }

    public void setType(short type) {
	this.type = type;
    }

    /**
     * The read order must match writeExternal field for field, or later values are read from the
     * wrong bytes.
     */
    public void readExternal(ObjectInput in)
	    throws IOException, ClassNotFoundException
    {
	this.id = in.readLong();
	this.tranType = in.readShort();
	this.tranId = in.readLong();
	this.isCollectionAttr = in.readBoolean();
	this.category = in.readUTF();
	this.name = in.readUTF();
	this.type = in.readShort();
    }

    /**
     * category and name must be non-null here, since writeUTF throws NullPointerException on null;
     * shorts are written as two bytes and longs as eight.
     */
    public void writeExternal(ObjectOutput out)
	    throws IOException
    {
	out.writeLong(this.id);
	out.writeShort(this.tranType);
	out.writeLong(this.tranId);
	out.writeBoolean(this.isCollectionAttr);
	out.writeUTF(this.category);
	out.writeUTF(this.name);
	out.writeShort(this.type);
    }
}
