/*
 * Pairs a danger and a caution AlertThresholdModel and checks them against each other. validate
 * first requires both levels to be defined or both undefined, then validates each level, then
 * checks their order for the given problem type, recording the failure in an optional
 * AlertThresholdError. Copying, equality, hashing, clearing and listener registration are
 * forwarded to the two level models and tolerate a null level, whereas validate, isDefined and
 * isDefaultState need both levels present.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert.model;

import com.dorratra.introscope.console.thornhill.ui.entityalert.AlertThresholdError;

public class AlertThresholdsModel extends AAlertModel 
{
	private AlertThresholdModel fDangerThreshold;
	private AlertThresholdModel fCautionThreshold;
	

	/*
	 * Constructor
	 */
	public AlertThresholdsModel ()
	{
		this.fDangerThreshold = new AlertThresholdModel(AlertLevelType.DANGER);
		this.fCautionThreshold = new AlertThresholdModel(AlertLevelType.CAUTION);	
	}	
	
	/*
	 * Copy Constructor
	 */
	public AlertThresholdsModel (AlertThresholdsModel pSourceModel)
	{
		// Each level is rebuilt with its own copy constructor, so the two models share no
		// AlertThresholdModel instances; a null level stays null.
		this.fDangerThreshold = (pSourceModel.getDangerThreshold() == null) ? null : (new AlertThresholdModel(pSourceModel.getDangerThreshold()));
		this.fCautionThreshold = (pSourceModel.getCautionThreshold() == null) ? null : (new AlertThresholdModel(pSourceModel.getCautionThreshold()));	
	}
		
	/**
	 * Copy
	 */
	public void copy (AlertThresholdsModel pSourceModel)
	{
		// Copies values into the existing level objects, keeping the same instances so listeners
		// registered on them stay attached; the source's level must be non-null wherever this
		// model's is.
		if (this.fDangerThreshold != null)
			this.fDangerThreshold.copy(pSourceModel.getDangerThreshold());
		
		if (this.fCautionThreshold != null)
			this.fCautionThreshold.copy(pSourceModel.getCautionThreshold());
	}
	
	/*
	 * Equals
	 */
	public boolean equals (Object pObj)
	{
		if (this == pObj)
		{
			return true;
		}
		
		if (!(pObj instanceof AlertThresholdsModel))
		{
			return false;
		}
		
		AlertThresholdsModel pCompModel = (AlertThresholdsModel) pObj;
		
		if (this.fDangerThreshold != null)
		{
			if (!this.fDangerThreshold.equals(pCompModel.getDangerThreshold()))
			{
				return false;
			}
		}
		else if (pCompModel.getDangerThreshold() != null)
		{
			return false;
		}
		
		if (this.fCautionThreshold != null)
		{
			if (!this.fCautionThreshold.equals(pCompModel.getCautionThreshold()))
			{
				return false;
			}
		}
		else if (pCompModel.getCautionThreshold() != null)
		{
			return false;
		}
		
		return true;
	}
	
	public int hashCode()
	{
		final int PRIME = 31;
	    int result = 1;
	    
	    // Null levels are skipped, in line with equals, which treats two null levels as equal.
	    if (this.fCautionThreshold != null)
	    {
	    	result = PRIME * result + this.fCautionThreshold.hashCode();
	    }
	    if (this.fDangerThreshold != null)
	    {
	    	result = PRIME * result + this.fDangerThreshold.hashCode();
	    }
	    
	    return result;
	}
	
	

	/*
	 * Return the DangerThreshold
	 */
	public AlertThresholdModel getDangerThreshold ()
	{
		return this.fDangerThreshold;
	}
	
	/*
	 * Setup the DangerThreshold
	 */
	public void setDangerThreshold (AlertThresholdModel pThreshold )
	{
		// Only the reference is replaced, with no notification; listeners added earlier through
		// addModelListener remain on the old object.
		this.fDangerThreshold = pThreshold;
	}
	
	
	/*
	 * Return the CautionThreshold
	 */
	public AlertThresholdModel getCautionThreshold ()
	{
		return this.fCautionThreshold;
	}
	
	/*
	 * Setup the CautionThreshold
	 */
	public void setCautionThreshold (AlertThresholdModel pThreshold )
	{
		this.fCautionThreshold = pThreshold;
	}

	public boolean validate (AlertProblemType eProblemType, AlertThresholdError eError)
	{
		boolean bDangerDefined;
		boolean bCautionDefined;
		int 	nResult;
		
		// validate danger and caution alert level values
		
		if (!this.fDangerThreshold.isDefined(eProblemType) && !this.fCautionThreshold.isDefined(eProblemType))
			return true; // ok if both are empty
		
		// check if both are defined or undefined
		bDangerDefined = this.fDangerThreshold.isDefined(eProblemType);
		bCautionDefined = this.fCautionThreshold.isDefined(eProblemType);
		if (bDangerDefined != bCautionDefined)
		{
			if (eError != null)
			{
				eError.setErrorType(AlertThresholdError.AlertThresholdErrorType.ERROR_MISSINGVALUE);
				// Names the level that is missing: if danger is undefined the error carries
				// DANGER, otherwise CAUTION.
				eError.setAlertLevelType(!bDangerDefined ? AlertLevelType.DANGER : AlertLevelType.CAUTION);
			}
			
			return false;
		}

		// validate danger threshold
		if (!this.fDangerThreshold.validate(eProblemType, eError))
		{
			if (eError != null)
			{
				eError.setAlertLevelType(AlertLevelType.DANGER);
			}
			
			return false;
		}
		
		// validate caution threshold
		if (!this.fCautionThreshold.validate(eProblemType, eError))
		{
			if (eError != null)
			{
				eError.setAlertLevelType(AlertLevelType.CAUTION);
			}
			
			return false;
		}
		

		// check if problem type contradicts the order of the levels
		AlertThresholdError.AlertThresholdErrorType eErrorType = AlertThresholdError.AlertThresholdErrorType.ERROR_NONE;
		AlertLevelType eLevelType = null;
		
		// Only low bounds are compared. GREATER_THAN needs danger at or above caution, e.g. danger
		// 50 with caution 80 fails with ERROR_VALUETOOHIGH on CAUTION; LESS_THAN needs caution at
		// or above danger, e.g. caution 10 with danger 20 fails on DANGER; NOT_EQUAL needs equal
		// lows; any other type skips this check.
		switch (eProblemType)
		{
			case GREATER_THAN:
			{
				nResult = this.fDangerThreshold.compareTo(this.fCautionThreshold);
				if (nResult < 0)
				{
					// danger < caution
					eErrorType =  AlertThresholdError.AlertThresholdErrorType.ERROR_VALUETOOHIGH;
					eLevelType = AlertLevelType.CAUTION;
				}
				
				break;
			}
			
			case LESS_THAN:
			{
				nResult = this.fCautionThreshold.compareTo(this.fDangerThreshold);
				if (nResult < 0)
				{
					// caution < danger
					eErrorType =  AlertThresholdError.AlertThresholdErrorType.ERROR_VALUETOOHIGH;
					eLevelType = AlertLevelType.DANGER;
				}
				
				break;
			}
			
			case NOT_EQUAL:
			{
				nResult = this.fDangerThreshold.compareTo(this.fCautionThreshold);
				if (nResult != 0)
				{
					// caution != danger
					eErrorType =  AlertThresholdError.AlertThresholdErrorType.ERROR_VALUESNOTEQUAL;
				}
				
				break;
			}
			
			default:
			{
				// do nothing
				break;
			}
		}
		
		// For NOT_EQUAL eLevelType is still null, so the error reports no level.
		if (eErrorType != AlertThresholdError.AlertThresholdErrorType.ERROR_NONE)
		{
			if (eError != null)
			{
				eError.setErrorType(eErrorType);
				eError.setAlertLevelType(eLevelType);
			}
			
			return false;
		}
		
		return true;
	}
	

	/**
	 * Each level must pass its own validation; the order between the two levels is not checked
	 * here, only in validate.
	 */
	public boolean isDefined (AlertProblemType eProblemType)
	{
		/* return true if danger and caution thresholds are valid.  If not, return false */
		if (fDangerThreshold.isDefined(eProblemType) && fCautionThreshold.isDefined(eProblemType))
		{
			return true;
		}
		
		return false;
	}
	
	
	public boolean isDefaultState (AlertProblemType eProblemType)
	{
		/* return true if danger and caution thresholds are in a default state.  If not, return false */
		if (fDangerThreshold.isDefaultState(eProblemType) && fCautionThreshold.isDefaultState(eProblemType))
		{
			return true;
		}
		
		return false;
		
	}
	
	
	/**
	 * The listener goes on each level rather than on this object, so it hears the per-level setter
	 * notifications but not setDangerThreshold or setCautionThreshold.
	 */
	public void addModelListener (AAlertModelListener pListener)
	{
		if (this.fDangerThreshold != null)
		{
			fDangerThreshold.addModelListener(pListener);
		}
		
		if (this.fCautionThreshold != null)
		{
			fCautionThreshold.addModelListener(pListener);
		}
	}
   
	/**
	 * Each level's clear assigns fields directly, so resetting sends no change notifications.
	 */
	public void clear ()
	{
		if (this.fDangerThreshold != null)
		{
			fDangerThreshold.clear();
		}
		
		if (this.fCautionThreshold != null)
		{
			fCautionThreshold.clear();
		}
	}
}
