/*
 * Enumerates three fixed blame policies as singleton instances, compared by identity and named
 * through toString.
 */
package com.dorratra.introscope.stat.blame;

public final class BlameStackSnapshotPolicy {

    public static final BlameStackSnapshotPolicy kNoBlame = new BlameStackSnapshotPolicy("No Blame");
    public static final BlameStackSnapshotPolicy kOneLevelBlame = new BlameStackSnapshotPolicy("One Level of Blame");
    public static final BlameStackSnapshotPolicy kFullBlame = new BlameStackSnapshotPolicy("Full Blame");

    private final String fName;

    // Must be called from a static final initializer.
    private BlameStackSnapshotPolicy(String name) {
        fName = name;
    }

    public String toString() {
        return fName;
    }
}
