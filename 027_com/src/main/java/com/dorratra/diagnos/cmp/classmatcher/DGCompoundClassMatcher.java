/*
 * Combines child matchers with OR semantics: a class or name matches as soon as any child matches,
 * checked in insertion order. One per-instance flag guards all three query methods, so if a child
 * chain leads back into this same compound during a query, the inner call returns false instead of
 * recursing forever. IClassMatcher_generateImmutableMatcher freezes the mutable list into
 * immutable children and throws if it finds a cycle.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.util.CollectionEquivalenceCheckers;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DGCompoundClassMatcher implements IClassMatcher
{
	private final List fMatchers = new ArrayList();
	/**
	 * Set for the duration of any query; both matches overloads and supportsNameMatching share it.
	 */
	private boolean fMatchInProgress = false;
	private boolean fImmutableCreationInProgress = false;
		
	public void addClassMatcher(IClassMatcher matcher)
	{
		fMatchers.add(matcher);
	}
	
	public Iterator getClassMatchers()
	{
		return fMatchers.iterator();
	}
	
	public int size()
	{
		return fMatchers.size();
	}
	
	private boolean isMatchInProgress() 
	{
		return fMatchInProgress;
	}

	private void setMatchInProgress(boolean matchInProgress) 
	{
		fMatchInProgress = matchInProgress;
	}
	
	public boolean IClassMatcher_matches(IModeledClass cls) 
	{
		// A reentrant call on this instance skips the children and reports no match.
		if (!isMatchInProgress())
		{
			setMatchInProgress(true);
			try
			{
				for (int i = 0; i < fMatchers.size(); i++)
				{
					IClassMatcher matcher = (IClassMatcher) fMatchers.get(i);

					if (matcher.IClassMatcher_matches(cls))
					{
						return true;
					}
				}
			}
			finally
			{
				setMatchInProgress(false);
			}
		}
		
		// This is also the result for an empty compound, which matches nothing.
		return false;
	}

	public boolean IClassMatcher_supportsNameMatching() 
	{
		if (!isMatchInProgress())
		{
			setMatchInProgress(true);
			try
			{
				for (int i = 0; i < fMatchers.size(); i++)
				{
					IClassMatcher matcher = (IClassMatcher) fMatchers.get(i);
					
					if (matcher.IClassMatcher_supportsNameMatching())
					{
						return true;
					}
				}
			}
			finally
			{
				setMatchInProgress(false);
			}
		}
		
		//.. an empty compound matcher supports name matching
		if (size() == 0)
		{
			return true;
		}
		return false;
	}
	
	public boolean IClassMatcher_matches(IClassName className)
	{
		if (!isMatchInProgress())
		{
			setMatchInProgress(true);
			try
			{
				for (int i = 0; i < fMatchers.size(); i++)
				{
					IClassMatcher matcher = (IClassMatcher) fMatchers.get(i);

					// Children without name matching are skipped; for example, with an annotation
					// child and an exact child, only the exact one is asked about the name.
					if (matcher.IClassMatcher_supportsNameMatching())
					{
						if (matcher.IClassMatcher_matches(className))
						{
							return true;
						}
					}
				}
			}
			finally
			{
				setMatchInProgress(false);
			}			
		}
		
		return false;
	}

	public IClassMatcher IClassMatcher_generateImmutableMatcher()
	{
		// The flag turns a child that leads back to this compound into an exception rather than
		// unbounded recursion.
		if (fImmutableCreationInProgress) throw new IllegalStateException("detected a cycle in the class matchers");
		fImmutableCreationInProgress = true;
		
		try
		{
			// A single child collapses to that child's own immutable form, with no wrapper around
			// it.
			if (fMatchers.size() == 1)
			{
				return ((IClassMatcher) fMatchers.get(0)).IClassMatcher_generateImmutableMatcher();
			}
			
			IClassMatcher[] matchers = new IClassMatcher[fMatchers.size()];
			for (int i = 0; i < fMatchers.size(); i++)
			{
				IClassMatcher matcher = (IClassMatcher) fMatchers.get(i);
				
				//.. hide mutability from our matchers, but allow root to escape this containment
				matchers[i] = matcher.IClassMatcher_generateImmutableMatcher();
			}
			return new FixedCompoundClassMatcher(matchers);
		}
		finally
		{
			// Cleared in finally so that a thrown cycle error does not leave the instance blocked
			// for later calls.
			fImmutableCreationInProgress = false;
		}
	}

	public int hashCode()
	{
		int result = 17;
		
		// Child hashes are summed, so reordering the children does not change the hash.
		int matcherListResult = 0;
		
		Iterator it = fMatchers.iterator();
		while(it.hasNext())
		{
			Object o = it.next();
			matcherListResult += o.hashCode();
		}
		
		result = HashCodeUtils.accumulateHashCode(result, matcherListResult);
		
		return result;
	}
	
	public boolean equals(Object obj)
	{
		if (obj instanceof DGCompoundClassMatcher)
		{
			DGCompoundClassMatcher m = (DGCompoundClassMatcher) obj;
			return CollectionEquivalenceCheckers.listsAreEquivalent(fMatchers, m.fMatchers);
		}
		return false;
	}
	
	public String[] getMatcherKeys()
	{
		return kAllKeys;
	}
}
