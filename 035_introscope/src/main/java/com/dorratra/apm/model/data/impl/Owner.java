/*
 * Holds an owner's name and type, which together are its identity, plus a transaction id and the
 * current user's permission. Those two can change without changing equals or hashCode.
 */
package com.dorratra.apm.model.data.impl;

import com.dorratra.apm.model.data.IApmOwner;
import com.dorratra.apm.model.data.types.OwnerType;
import com.dorratra.apm.model.data.types.PermissionType;

import java.util.Objects;

/**
 * An edge owner of the APM model, identified by its name and type.
 */
public class Owner extends ABaseApmObject implements IApmOwner {

    private static final long serialVersionUID = 1L;

    private final String fName;
    private final OwnerType fType;
    /**
     * Zero until set.
     */
    private long fTransactionId;
    /**
     * Null until set, not NONE.
     */
    private PermissionType fPermission;

    public Owner(String name, OwnerType type) {
        fName = name;
        fType = type;
    }

    public String getName() {
        return fName;
    }

    public OwnerType getType() {
        return fType;
    }

    public long getTransactionId() {
        return fTransactionId;
    }

    public void setTransactionId(long transactionId) {
        fTransactionId = transactionId;
    }

    public PermissionType getPermission() {
        return fPermission;
    }

    public void setPermission(PermissionType permission) {
        fPermission = permission;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Owner)) {
            return false;
        }
        Owner owner = (Owner) other;
        // Types are enum constants, so == is enough; a null type equals only a null type.
        return Objects.equals(fName, owner.fName) && fType == owner.fType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fName, fType);
    }

    /**
     * E.g. name "Shop" and type APPLICATION print as "Shop (APPLICATION)".
     */
    @Override
    public String toString() {
        return fName + " (" + fType + ")";
    }
}
