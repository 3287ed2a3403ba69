/*
 * Pairs a non-null Group with the name of its realm, and compares pairs by both values.
 */
package com.dorratra.introscope.spec.server.beans.usermgmt;

/**
 * Represents a group with realm context,
 * ie a group and the realm containing it.
 */
public class GroupRealmContext {
    private final String realm;
    private final Group group;

    /**
     * Realm is checked before group, so if both are null the realm message is thrown; neither
     * field can be null afterwards, which equals and hashCode rely on.
     */
    public GroupRealmContext(Group group, String realm) {
        if (null == realm) {
            throw new IllegalArgumentException("Realm cannot be null.");
        }
        if (null == group) {
            throw new IllegalArgumentException("Group cannot be null.");
        }
        this.realm = realm;
        this.group = group;
    }

    public String getRealm() {
        return realm;
    }

    public Group getGroup() {
        return group;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (null == o || getClass() != o.getClass()) return false;

        GroupRealmContext that = (GroupRealmContext) o;

        // Pairs that name different realms are unequal even when their groups are equal.
        if (!realm.equals(that.realm)) return false;
        if (!group.equals(that.group)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields that equals compares, using multiplier 31.
        int result = realm.hashCode();
        result = 31 * result + group.hashCode();
        return result;
    }
}
