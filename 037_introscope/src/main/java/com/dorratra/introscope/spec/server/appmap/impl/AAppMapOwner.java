/*
 * Owner record for application-map elements: an id, a name and a permission, serialized explicitly
 * in that order. The getInstance factories return one shared "Null" owner whenever the name is
 * null and a new owner otherwise. isNullInstance recognises that shared owner by comparing name
 * references, which readExternal keeps intact across serialization.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.introscope.spec.server.appmap.IPermissable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AAppMapOwner implements IAppMapOwner, IPermissable,Externalizable  {
	private long fId;
	/**
	 * Default name for owners made with the no-argument constructor, kept until readExternal or
	 * nothing replaces it.
	 */
	private String fName = "<Unknown>";

    public static class OutOfTheBoxAppMapPermission extends AAppMapPropertyEnum implements IPermissable.IAppMapPermission {
        public OutOfTheBoxAppMapPermission() {
            super();
        }
        private OutOfTheBoxAppMapPermission(String name) {
            super(name);
        }

        public static OutOfTheBoxAppMapPermission Read = new OutOfTheBoxAppMapPermission("Read");
        public static OutOfTheBoxAppMapPermission Write = new OutOfTheBoxAppMapPermission("Write");
        public static OutOfTheBoxAppMapPermission All = new OutOfTheBoxAppMapPermission("All");
        public static OutOfTheBoxAppMapPermission None = new OutOfTheBoxAppMapPermission("None");

        public String getAsString() {
            return super.toString();
        }
    }

    /**
     * Owners start with no permission unless the three-argument constructor or setPermisson sets
     * one.
     */
    private IPermissable.IAppMapPermission fPermission = OutOfTheBoxAppMapPermission.None;
 	
	/**
	 * Id 0 with the name "Null"; each getInstance overload returns it when the name is null.
	 */
	private static final AAppMapOwner kNullAppMapOwner = new AAppMapOwner(0,"Null");
	
	public AAppMapOwner(){}
	
	public AAppMapOwner(long id, String ownerName){
		fId = id;
		fName = ownerName;
	}

	public AAppMapOwner(int id, String ownerName){
		fId = id;
		fName = ownerName;
	}
    public AAppMapOwner(int id, String ownerName, IPermissable.IAppMapPermission permissionType){
        fId = id;
        fName = ownerName;
        fPermission = permissionType;
    }
	
	public static AAppMapOwner getInstance(long id, String appName){
		// A null name yields the shared placeholder whatever the id, so the id passed in is
		// dropped.
		if(appName == null){
			return kNullAppMapOwner;
		} else {
			return new AAppMapOwner(id,appName);
		}
	}
	
	public static AAppMapOwner getInstance(int id, String appName){
		if(appName == null){
			return kNullAppMapOwner;
		} else {
			return new AAppMapOwner(id,appName);
		}
	}

    public static AAppMapOwner getInstance(int id, String appName, IPermissable.IAppMapPermission permissionType){
        if(appName == null){
            return kNullAppMapOwner;
        } else {
            return new AAppMapOwner(id,appName,permissionType);
        }
    }
	
	public long getId() {
		return fId;
	}
	
	public String getName() {
		return fName;
	}
	

	public boolean isNullInstance(){
	   	// Compares references rather than contents, so a match needs the very String held by the
	   	// shared placeholder, or the same interned literal.
	   	if(this.getName() == kNullAppMapOwner.getName()){
    		return true;
    	}
    	return false;
	}
	public final boolean isDelayedInstance(){
		return false;
	}
	
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads in the exact order writeExternal writes: long id, name object, permission object.
		fId = in.readLong();
		fName = (String)in.readObject();
		// reuse the shared instance so isNullInstance's identity check works
		if(fName.equals(kNullAppMapOwner.getName())){
			fName = kNullAppMapOwner.getName();
		}
		fPermission = (IPermissable.IAppMapPermission)in.readObject();
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeLong(fId);
		out.writeObject(fName);
		out.writeObject(fPermission);
	}
	
	public String toString(){
		return fName + "[" + fId + "]";
	}

    public IPermissable.IAppMapPermission getPermission() {
        return fPermission;
    }

    public void setPermisson(IPermissable.IAppMapPermission permissionType) {
        fPermission = permissionType;
    }
}
