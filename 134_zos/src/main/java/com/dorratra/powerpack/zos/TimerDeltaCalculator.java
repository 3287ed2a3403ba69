/*
 * Holds two copies of five cumulative CPU-time counters: the newest readings from setFromInfo, and
 * a baseline saved by rememberValuesForNextPass. Cumulative getters return the newest readings;
 * delta getters return the newest reading minus the baseline, floored at zero. Callers must call
 * setFromInfo, read the deltas, and then call rememberValuesForNextPass.
 */
package com.dorratra.powerpack.zos;

// Takes fluctuating counter values and breaks out values for time spent processing units.

// NOTE: This class will __NOT__ detect counter roll overs.

public class TimerDeltaCalculator {

    private long currentSrbProcessorTime;
    private long newSrbProcessorTime;
    
    private long currentTcbProcessorTime;
    private long newTcbProcessorTime;

    private long currentTotalProcessorTime;
    private long newTotalProcessorTime;

    private long currentTotalZaapTime;
    private long newTotalZaapTime;

    private long currentTotalZiipTime;
    private long newTotalZiipTime;

    private boolean initialized;

    public long getSrbProcessorTime() {

        return newSrbProcessorTime;
    }

    public long getTcbProcessorTime() {

        return newTcbProcessorTime;
    }

    public long getTotalProcessorTime() {

        return newTotalProcessorTime;
    }

    public long getTotalZaapTime() {

        return newTotalZaapTime;
    }

    public long getTotalZiipTime() {

        return newTotalZiipTime;
    }

    /**
     * Derived from two deltas that are each already floored. For example, a total going from 500
     * to 800 and TCB going from 200 to 420 give 300 - 220 = 80.
     */
    public long getSrbProcessorTimeDelta() {

        return nonNegative(getTotalProcessorTimeDelta() - getTcbProcessorTimeDelta());
    }

    public long getTcbProcessorTimeDelta() {

        return nonNegative(newTcbProcessorTime - currentTcbProcessorTime);
    }

    public long getTotalProcessorTimeDelta() {

        return nonNegative(newTotalProcessorTime - currentTotalProcessorTime);
    }

    public long getTotalZaapTimeDelta() {

        return nonNegative(newTotalZaapTime - currentTotalZaapTime);
    }

    public long getTotalZiipTimeDelta() {

        return nonNegative(newTotalZiipTime - currentTotalZiipTime);
    }

    public void setFromInfo(SystemInfo info) {

        newTcbProcessorTime = info.getTcbTime();
        newSrbProcessorTime = info.getSrbTime();
        newTotalProcessorTime = info.getTotalTime();
        newTotalZaapTime = info.getZaapTime();
        newTotalZiipTime = info.getZiipTime();

        // Only on the first call, so the first pass reports zero deltas instead of the whole
        // cumulative time.
        if (!initialized) {

            rememberValuesForNextPass();

            initialized = true;
        }
    }

    public void rememberValuesForNextPass() {

        currentSrbProcessorTime = newSrbProcessorTime;
        currentTcbProcessorTime = newTcbProcessorTime;
        currentTotalProcessorTime = newTotalProcessorTime;
        currentTotalZaapTime = newTotalZaapTime;
        currentTotalZiipTime = newTotalZiipTime;
    }

    /**
     * A reading that fell below its baseline becomes 0; for example, 90 after 100 gives 0, not
     * -10.
     */
    private long nonNegative(long value) {

        return (value < 0) ? 0 : value;
    }
}
