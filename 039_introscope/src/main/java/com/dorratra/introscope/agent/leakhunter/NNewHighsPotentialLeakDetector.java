/*
 * Decides, one size sample at a time, whether a tracked object looks like a leak. It counts how
 * often the size climbs past a threshold that grows with each crossing. It flags a leak once
 * enough crossings have occurred and the size last beat its high within fewer checks than the last
 * crossing took. The sensitivity picks both the required count and the growth factor.
 */
package com.dorratra.introscope.agent.leakhunter;

final class NNewHighsPotentialLeakDetector implements IPotentialLeakDetector {
	private static final byte[] kSensitivityToNumHighsMapping =
	{ 
    10,
    9,
    8,
    7,
    6,
    5,
    5,
    4,
    4,
    3
	};
	
	private static final double[] kSensitivityToGrowthFactorMapping =
	{ 
	  2.0,
    1.8,
    1.6,
    1.4,
    1.2,
    1.15,
    1.15,
    1.1,
    1.1,
    1.05
	};
	
	private final byte fLeakSensitivity;
	private int fNextNewHigh;
	private int fCurrentHigh;
	private byte fNumHighs;
	private boolean fIsALeak;
	private short fNumChecksForLastIncrease;
	private short fNumChecksSinceLastIncrease;
	private short fNumChecksSinceExceededCurrentHigh;

	public NNewHighsPotentialLeakDetector(LeakHunterSettings settings) {
		// Stored zero-based; LeakHunterSettings limits sensitivity to 1..10, keeping the index
		// inside both tables.
		fLeakSensitivity = (byte)(settings.getLeakSensitivity() - 1);
	}


  public boolean IPotentialLeakDetector_hasLeak(long aTimeOfCheck, int size, Object aTrackedObject) {		
		updateTrackingState(size);
	  checkForNewHigh();
	  updateCurrentLeakState();
		
		return isALeak();
	}
	
	private boolean isALeak() {
		return fIsALeak;
	}
	
  private void updateTrackingState(int size) {
    // Counters saturate at their type's maximum instead of wrapping negative.
    if(fNumChecksSinceLastIncrease < Short.MAX_VALUE)
      ++fNumChecksSinceLastIncrease;
    
    if (size > fCurrentHigh) {
      fCurrentHigh = size;
      fNumChecksSinceExceededCurrentHigh = 0;
    } else {
      if (fNumChecksSinceExceededCurrentHigh < Short.MAX_VALUE)
        ++fNumChecksSinceExceededCurrentHigh; 
    }
  }
  
  private void checkForNewHigh() {
    if (fCurrentHigh > fNextNewHigh) {
      // At sensitivity 5 (index 4, factor 1.2, six highs needed), sizes 100, 121, 146, 176, 212
      // and 255 move the threshold from 0 to 120, 145, 175, 211, 254 and 306, so fNumHighs reaches
      // 6.
      fNextNewHigh = (int)(fCurrentHigh * kSensitivityToGrowthFactorMapping[fLeakSensitivity]);
      if(fNumHighs<Byte.MAX_VALUE)
        ++fNumHighs;
      fNumChecksForLastIncrease = fNumChecksSinceLastIncrease;
      fNumChecksSinceLastIncrease = 0;
    }
  }
  
  private void updateCurrentLeakState() {
    // Recomputed on every check, so the flag clears once the size has gone without beating its
    // high for as many checks as the last crossing took.
    fIsALeak = fNumHighs >= kSensitivityToNumHighsMapping[fLeakSensitivity] && fNumChecksSinceExceededCurrentHigh < fNumChecksForLastIncrease;
  }
}
