package com.dorratra.introscope.console.thornhill.ui.entityalert.model;

import com.dorratra.introscope.console.thornhill.ui.alert.Messages;
import com.dorratra.introscope.spec.server.descriptor.AlertThresholdDescriptor;

public enum AlertProblemType
{
	GREATER_THAN,
	LESS_THAN,
	EQUAL,
	NOT_EQUAL
	;
	
	public static final AlertProblemType kDefault = GREATER_THAN; 
	
	@Override
	public String toString()
	{
		return Messages.getString( "AlertProblemType." + name() );
	}

	/**
	 * Maps one-to-one to the descriptor operators. EQUAL and NOT_EQUAL correspond to EQUAL_TO and
	 * NOT_EQUAL_TO.
	 */
	public AlertThresholdDescriptor.ComparisonOperator toDescriptorComparisonOperator()
	{
		switch ( this )
		{
			case GREATER_THAN:	
				return AlertThresholdDescriptor.ComparisonOperator.GREATER_THAN;			
			case LESS_THAN:	
				return AlertThresholdDescriptor.ComparisonOperator.LESS_THAN;			
			case EQUAL:	
				return AlertThresholdDescriptor.ComparisonOperator.EQUAL_TO;			
			case NOT_EQUAL:	
				return AlertThresholdDescriptor.ComparisonOperator.NOT_EQUAL_TO;			
			default:	
				return null;			
		}
	}
	public static AlertProblemType fromDescriptorComparisonOperator(AlertThresholdDescriptor.ComparisonOperator comparisonOperator)
	{
		// comparisonOperator must not be null, since switching on null throws
		// NullPointerException. Operators other than the four listed map to null.
		switch ( comparisonOperator )
		{
			case GREATER_THAN:	
				return GREATER_THAN;			
			case LESS_THAN:	
				return LESS_THAN;			
			case EQUAL_TO:	
				return EQUAL;			
			case NOT_EQUAL_TO:	
				return NOT_EQUAL;			
			default:	
				return null;			
		}
	}

	/**
	 * Return true if this type is a ranged type.   Currently all types are NOT ranged.
	 * 
	 * @return true if the alert problem is a ranged type (has an upper and lower bound).
	 */
	public boolean isRanged()
	{
		// Every type has a single threshold, so callers never need a lower and upper bound.
		return false;
	}
}
