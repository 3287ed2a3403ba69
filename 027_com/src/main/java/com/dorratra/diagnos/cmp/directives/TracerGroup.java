/*
 * Holds the state of one named flag: whether it is enabled, whether it is locked disabled, whether
 * it may change, the classes it covers and the filter that decides what instrumentation skips.
 * Only the enabled state can change after construction, through setEnabled. The three skip queries
 * hand their arguments straight to the filter.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

public final class TracerGroup
	{
	private final FlagName fFlagName;
	/**
	 * Mutable and compared in equals, but left out of hashCode, so calling setEnabled never
	 * changes the hash.
	 */
	private boolean fEnabled;
	private final boolean fStaticChangeable;
	private final boolean fLockedDisabled;
	private final IClassMatcher fClassMatcher;
	private final ClassModificationFilter fFilter;
	
	public TracerGroup(FlagName flagName, boolean enabled, boolean lockedDisabled, boolean changeable, IClassMatcher classMatcher, ClassModificationFilter filter)
		{
		fFlagName = flagName;
		fEnabled = enabled;
		fLockedDisabled = lockedDisabled;
		fStaticChangeable = changeable;
		// Stores the matcher returned by IClassMatcher_generateImmutableMatcher, not the matcher
		// that was passed in.
		fClassMatcher = classMatcher.IClassMatcher_generateImmutableMatcher();
		fFilter = filter;
		}
	
	public TracerGroup(FlagName flagName, boolean enabled, boolean locked, IClassMatcher classMatcher, ClassModificationFilter filter)
		{
		// The shorter constructor always makes the group changeable.
		this(flagName, enabled, locked, true, classMatcher, filter);
		}

	public FlagName getName()
		{
		return fFlagName;
		}

	public boolean isEnabled()
		{
		return fEnabled;
		}
	
	public void setEnabled(boolean state)
		{
		fEnabled = state;
		}

	public boolean isLockedDisabled()
		{
		return fLockedDisabled;
		}

	public boolean isChangeable()
		{
		return fStaticChangeable;
		}
	
	public IClassMatcher getClassMatcher()
		{
		return fClassMatcher;
		}
	
	public boolean shouldSkipInstrumentationInClass(IModeledClass theClass)
		{
		return fFilter.shouldSkip(theClass);
		}
	
	public boolean shouldSkipInstrumentationInClassForMethod(IModeledClass theClass, IModeledMethod theMethod)
		{
		return fFilter.shouldSkip(theClass, theMethod);
		}

	public boolean shouldSkipFlaggedMethod(IModeledMethod theMethod)
		{
		return fFilter.shouldSkip(theMethod);
		}
	
	public ClassModificationFilter getClassFilter()
		{
		return fFilter;
		}

	@Override
	public String toString()
		{
		return fFlagName.toString();
		}

	@Override
	public boolean equals(Object obj)
		{
		if(this == obj)
			{
			return true;
			}
		else if(obj instanceof TracerGroup)
			{
			TracerGroup tracerGroup = (TracerGroup)obj;
			// Two groups are equal only when the name, enabled state, class matcher and filter all
			// match; the locked-disabled and changeable values are not compared.
			if(fFlagName.equals(tracerGroup.fFlagName))
				{
				if(fEnabled == tracerGroup.fEnabled)
					{
					if(fClassMatcher.equals(tracerGroup.fClassMatcher))
						{
						if(fFilter.equals(tracerGroup.fFilter))
							{
							return true;
							}
						else
							{
							return false;
							}
						}
					else
						{
						return false;
						}
					}
				else
					{
					return false;
					}
				}
			else
				{
				return false;
				}
			}
		else
			{
			return false;
			}
		}

	@Override
	public int hashCode()
		{
		// Hashes only the name, which equal groups always share, so this agrees with equals.
		return fFlagName.hashCode();
		}
	}
