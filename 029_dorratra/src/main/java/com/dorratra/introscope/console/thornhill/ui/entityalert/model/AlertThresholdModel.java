/*
 * Holds one alert level's thresholds, a low and an optional high Long bound plus a sensitivity,
 * with the level type fixed when the object is built. The setters call notifyModelPreChange before
 * storing a new value and notifyModelChanged after it, while copy and clear assign fields
 * directly. clear resets to the MEDIUM default sensitivity for the level with both bounds null.
 * validate decides whether the bounds are set and ordered for a problem type, isDefined and
 * isDefaultState build on that, and compareTo orders two models by their low bound.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert.model;

import com.dorratra.introscope.console.thornhill.ui.entityalert.AlertThresholdError;

public class AlertThresholdModel extends AAlertModel 
{
	private AlertSensitivity fSensitivity;
	private Long vThresholdLow;
	/**
	 * Checked only when the problem type is ranged, where it is the upper bound of the range.
	 */
	private Long vThresholdHigh;
	private AlertLevelType fLevelType;

	
	public AlertThresholdModel (AlertLevelType eLevelType)
	{
		this.fLevelType = eLevelType;
		this.fSensitivity = AlertSensitivityDefaults.getSensitivity(this.fLevelType, AlertSensitivityType.MEDIUM);		
	}
	
	/**
	 * With a null source every field, level type and sensitivity included, stays null.
	 */
	public AlertThresholdModel (AlertThresholdModel pCopy)
	{
		if (pCopy == null)
			return;
		
		// Only the constructors set the level type, and copy leaves it alone, so an instance keeps
		// its own level when values are copied into it.
		this.fLevelType = pCopy.getLevelType();
		
		this.copy(pCopy);
	}
	
	public void copy (AlertThresholdModel pCopy)
	{
		// Sensitivity is rebuilt from the source's object rather than shared, while the immutable
		// Long bounds are taken as they are; no change notification is sent.
		this.fSensitivity = new AlertSensitivity(pCopy.getSensitivity());
		this.vThresholdLow = pCopy.getThresholdLow();
		this.vThresholdHigh = pCopy.getThresholdHigh();
	}
	
	public void clear ()
	{
		this.fSensitivity = AlertSensitivityDefaults.getSensitivity(this.fLevelType, AlertSensitivityType.MEDIUM);
		this.vThresholdLow = null;
		this.vThresholdHigh = null;
	}
	
	/**
	 * Compares sensitivity and both bounds, treating two nulls as equal; the level type is not
	 * compared, so danger and caution models holding the same values are equal.
	 */
	@Override
	public boolean equals(Object pObj)
	{
		if (this == pObj)
			return true;
		
		if (!(pObj instanceof AlertThresholdModel))
			return false;
		
		AlertThresholdModel pCopy = (AlertThresholdModel) pObj;
		if (this.fSensitivity != null)
		{
			if (!this.fSensitivity.equals(pCopy.getSensitivity()))
				return false;		
		}
		else if (pCopy.getSensitivity() != null)
			return false;	
		
		
		if (this.vThresholdLow != null)
		{
			if (!this.vThresholdLow.equals(pCopy.getThresholdLow()))
				return false;		
		}
		else if (pCopy.getThresholdLow() != null)
			return false;	

		if (this.vThresholdHigh != null)
		{
			if (!this.vThresholdHigh.equals(pCopy.getThresholdHigh()))
				return false;		
		}
		else if (pCopy.getThresholdHigh() != null)
			return false;	
	
		return true;
	}

	@Override
	public int hashCode()
	{
		// Null fields are skipped rather than counted as zero, e.g. with sensitivity null, low = 5
		// and high null the result is 31 * 1 + 5 = 36.
		final int kPrime = 31;
		int nResult = 1;
		
		if (fSensitivity != null)
		{
			nResult = kPrime * nResult + fSensitivity.hashCode();
		}
		if (this.vThresholdLow != null)
		{
			nResult = kPrime * nResult + this.vThresholdLow.hashCode();
		}
		if (this.vThresholdHigh != null)
		{
			nResult = kPrime * nResult + this.vThresholdHigh.hashCode();
		}
		
		return nResult;
	}
	
	public AlertLevelType getLevelType ()
	{
		return this.fLevelType;
	}
	
	public AlertSensitivity getSensitivity ()
	{
		return this.fSensitivity;
	}
	
	public void setSensitivity (AlertSensitivity pSensitivity)
	{
		// Uses equals, so a new but equal sensitivity sends no notification; fSensitivity must be
		// non-null at this point.
		if (!this.fSensitivity.equals(pSensitivity))
		{
			this.notifyModelPreChange();
			this.fSensitivity = pSensitivity;
			this.notifyModelChanged();
		}
	}
	
	public Long getThresholdLow ()
	{
		return this.vThresholdLow;
	}
	
	public void setThresholdLow (Long vThresholdLow)
	{
		if (this.vThresholdLow != vThresholdLow)
		{
			this.notifyModelPreChange();
			this.vThresholdLow = vThresholdLow;
			this.notifyModelChanged();
		}
	}

	public Long getThresholdHigh ()
	{
		return this.vThresholdHigh;
	}
	
	public void setThresholdHigh (Long vThresholdHigh)
	{
		if (this.vThresholdHigh != vThresholdHigh)
		{
			this.notifyModelPreChange();
			this.vThresholdHigh = vThresholdHigh;
			this.notifyModelChanged();
		}
	}
	
	/**
	 * Returns false with eError untouched when low is missing, or when the type is ranged and high
	 * is missing. For a ranged type, low 10 with high 5 sets ERROR_RANGE and fails, while low 5
	 * with high 10, or equal bounds, pass.
	 */
	public boolean validate (AlertProblemType eProblemType, AlertThresholdError eError)
	{
		if ((this.vThresholdLow == null) || (eProblemType.isRanged() && (this.vThresholdHigh == null)))
		{
			// undefined
			return false;
		}
		
		// check if threshold range is invalid
		if (eProblemType.isRanged() && (this.vThresholdLow.compareTo(this.vThresholdHigh) > 0))
		{
			if (eError != null)
			{
				eError.setErrorType(AlertThresholdError.AlertThresholdErrorType.ERROR_RANGE);
			}
			
			// high is lower than low
			return false;
		}
		
		return true;
	}
	
	/**
	 * Same check without error reporting, so an inverted range also counts as not defined.
	 */
	public boolean isDefined (AlertProblemType eProblemType)
	{
		return validate(eProblemType, null);
	}
	
	/**
	 * For a non-ranged type a set high bound is ignored, e.g. high 7 with low null is still the
	 * default state.
	 */
	public boolean isDefaultState (AlertProblemType eProblemType)
	{
		// can not be in a default state when defined
		if (eProblemType.isRanged() && (this.vThresholdHigh != null))
			return false;	
		
		// default state when undefined
		if (vThresholdLow == null)
			return true;
		
		return false;
	}
	
	/**
	 * Orders by low bound only; both low bounds must be non-null.
	 */
	public int compareTo (AlertThresholdModel pCompThreshold)
	{
		return this.vThresholdLow.compareTo(pCompThreshold.getThresholdLow());
	}
}
