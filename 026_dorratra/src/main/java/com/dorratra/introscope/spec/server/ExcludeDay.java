package com.dorratra.introscope.spec.server;

import java.io.Serializable;

/**
 * A day of the week left out of a schedule (one of the java.util.Calendar day constants, such as
 * Calendar.SUNDAY), as Excludes holds it.
 */
public class ExcludeDay implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int dayOfWeek;

    public ExcludeDay(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public ExcludeDay(ExcludeDay toClone) {
        this(toClone.dayOfWeek);
    }

    public int getDayOfWeek() {
        return this.dayOfWeek;
    }
}
