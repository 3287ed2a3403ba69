package com.dorratra.introscope.agent.bizdef.patternDef;

import com.dorratra.introscope.agent.CEMFilterHelper;
import com.dorratra.introscope.agent.bizdef.IBizParameterSet;
import com.dorratra.introscope.agent.bizdef.constants.KBizConstants;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A wrapper around a List of patterns set. Given a patternSet, it describes
 * every component that has a set of rules defined for the unique-id.
 * 
 * This class is thread safe. Threads calling methods that change the state of
 * the object will always get exclusive access.
 * 
 */
public final class BizRulePatternArraySet {

	/** list of patternSet sets */
	private List patternSetList;

	/** array of patternSet sets */
	private BizRulePatternSet[] patternSetAsArray;

	/**
	 * Create a new patternSet plugin set. This method will initialize the
	 * patternSet set.<br>
	 * 
	 */
	public BizRulePatternArraySet() {
		// The list is the master copy; the array is rebuilt from it after every change and is what
		// matches iterates.
		patternSetAsArray = new BizRulePatternSet[0];
		initialize();
	}

	/**
	 * Initialize the patternSet set.<br>
	 * 
	 */
	public synchronized void initialize() {
		// create plugin collection
		patternSetList = new ArrayList();
		patternSetAsArray = new BizRulePatternSet[0];
	}

	public synchronized void addPatternAtStart(BizRulePatternSet bizRulePatternSet) {
		// Insertion order matters: on equal lengths, matches keeps whichever set comes first.
		patternSetList.add(0, bizRulePatternSet);
		patternSetAsArray = (BizRulePatternSet[]) patternSetList
				.toArray(patternSetAsArray);
	}

	public synchronized void addPatternAtEnd(BizRulePatternSet bizRulePatternSet) {
		patternSetList.add(bizRulePatternSet);
		patternSetAsArray = (BizRulePatternSet[]) patternSetList
				.toArray(patternSetAsArray);
	}

	public synchronized void removePattern(BizRulePatternSet bizRulePatternSet) {
		patternSetList.remove(bizRulePatternSet);
		patternSetAsArray = (BizRulePatternSet[]) patternSetList
				.toArray(new BizRulePatternSet[0]);
	}

	/**
	 * Returns the internal list itself, not a copy. Changes made through it do not reach the array
	 * that matches reads.
	 */
	public synchronized List getPatternList() {
		return patternSetList;
	}

	public synchronized boolean contains(BizRulePatternSet bizRulePatternSet) {
		return patternSetList.contains(bizRulePatternSet);
	}

	/**
	 * Stops at the first set holding POST rules.
	 */
	public synchronized boolean containsPostPattern() {
		boolean result = false;
		for (Iterator i = patternSetList.iterator(); i.hasNext();) {
			BizRulePatternSet patternSet = (BizRulePatternSet) i.next();
			result |= patternSet.containsPostParameters();
			if (result) {
				break;
			}
		}
		return result;
	}

    /** attempts to match the given parmeterSet to the pattern sets in this array.
	 * 
	 * @param bizParameterSet  
	 * @return the matching pattern set with the greatest length, or null if
	 * none of the pattern sets matches.
	 */
	public BizRulePatternSet matches(IBizParameterSet bizParameterSet, IModuleFeedbackChannel feedback, int postFlag, 
			boolean isVerboseEnabled, boolean forceTurnOffNonIdentifyingTxn) throws UnsupportedEncodingException {
		
		if(isVerboseEnabled)
			feedback.verbose(KBizConstants.kBizDefModule, "Attempting to match Business Parameter Set to a Business Pattern Rule Set, postFlag = " + postFlag);
		
		// Starting below any real length means the first matching set is always taken.
		int length = Integer.MIN_VALUE;
		int tempLength;
		BizRulePatternSet rulePatternSet = null;	
		BizRulePatternSet tempRulePatternSet;
		// check every pattern set and keep the longest match
		for (int i = 0; i < patternSetAsArray.length; i++) {
			tempRulePatternSet = patternSetAsArray[i];
			
			// Only do matching against the pattern sets if we are matching what is in the CEM, or it is an identifying pattern set
			if (tempRulePatternSet.isIdentifying() || 
					(!forceTurnOffNonIdentifyingTxn &&
					CEMFilterHelper.getInstance().isTraceRequestedFor(tempRulePatternSet.getBusinessTxnName()))){
				if(	tempRulePatternSet.matches(bizParameterSet, feedback, postFlag, isVerboseEnabled)) {
					
					if(isVerboseEnabled)
						feedback.verbose(KBizConstants.kBizDefModule, "Business Parameter Set found a match to a Business Pattern Rule Set" );
				
					tempLength = tempRulePatternSet.getLength();
					// Strictly greater, so ties keep the earlier set. With matches of length 40,
					// 55 and 55, the first 55 wins.
					if(tempLength > length) {
						length = tempLength;
						rulePatternSet = tempRulePatternSet;
					}
				}
			}
		}
		
		if(isVerboseEnabled && rulePatternSet == null)
			feedback.verbose(KBizConstants.kBizDefModule, "Business Parameter Set did not find a match to any Business Pattern Rule Sets");
		return rulePatternSet;
	}

	/**
	 * Convert this list to a string representation.
	 * 
	 */
	public String toString() {
		StringBuilder buffer = new StringBuilder("");
		for (Iterator iterator = patternSetList.iterator(); iterator.hasNext();) {
			BizRulePatternSet pattern = (BizRulePatternSet) iterator.next();
			buffer.append(pattern.toString());
		}
		return buffer.toString();
	}

	/**
	 * Equal when the concatenated renderings of all sets are identical.
	 */
	public boolean equals(Object other) {
		if (other != null)
			return toString().equals(other.toString());
		else
			return false;
	}

	public int hashCode() {
		return toString().hashCode();
	}

	public int size() {
		return patternSetList.size();
	}

}
