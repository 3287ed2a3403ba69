package com.dorratra.introscope.agent.bizdef.patternDef;

import com.dorratra.apm.spec.tess.beans.bizdefinition.TransactionComponent;
import com.dorratra.introscope.agent.bizdef.IBizParameterSet;
import com.dorratra.introscope.agent.bizdef.IBizRulePattern;
import com.dorratra.introscope.agent.bizdef.constants.KBizConstants;
import com.dorratra.introscope.agent.bizdef.parameters.BizParameterSet;
import com.dorratra.introscope.agent.bizdef.types.BizDefType;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.UnsupportedEncodingException;

/*
 * The set of rule patterns defined for one transaction component.
 */

public final class BizRulePatternSet {

	
	/**
	 * fString, length and fHashcode are caches of the rendering and are recomputed after every
	 * add.
	 */
	private long fBizId;
	
	private IBizRulePattern[] patternArray;
	
	private boolean fContainsPostParams;
	
	private String fString;
	
	private int length;
	
	private transient int fHashcode;
	
	private String fBTName;
	
	private boolean fIdentifying;
	
	/**
	 * Initializes the pattern set for the given transaction component.
	 */
	public BizRulePatternSet(TransactionComponent trxComponent) {
		initialize( trxComponent );
	}

	/**
	 * Initializes internal data members.
	 */
	private void initialize( TransactionComponent trxComponent ) {
		fBizId = trxComponent.getId();
		// Must run before privateToString, which reads patternArray.
		patternArray = new IBizRulePattern[0];
		fContainsPostParams = false;
		fString = privateToString();
		// The rendering length serves as this set's weight when choosing the longest match. For
		// example, id 7 with no rules renders "[7]", which gives 3.
		length = fString.length();
		fHashcode = fString.hashCode();
		fBTName = trxComponent.getBusinessTransactionName();
		fIdentifying =trxComponent.getIsIdentifying();
	}
	
	public String getBusinessTxnName(){
		return fBTName;
	}

	public boolean isIdentifying()
	{
		return fIdentifying;
	}
	
	/**
	 * Adds the pattern into the 0th array location.
	 * 
	 * @param bizRulePattern
	 *            IBizRulePattern
	 */
	public void addPatternAtStart(IBizRulePattern bizRulePattern) {
		int patternSize = patternArray.length;
		IBizRulePattern[] patternList = new IBizRulePattern[patternSize + 1];
		// Existing rules shift one slot to the right to make room at index 0.
		System.arraycopy(this.patternArray, 0, patternList, 1, patternSize);
		// add to the first location of the array
		patternList[0] = bizRulePattern;
		this.patternArray = patternList;
		// Once any POST rule is added the flag stays set; no method clears it.
		if (bizRulePattern.getType().equals("POST")) {
			fContainsPostParams = true;
		}
		fString = privateToString();
		length = fString.length();
		fHashcode = fString.hashCode();
	}

	/**
	 * Adds the pattern into the last array location.
	 * 
	 * @param bizRulePattern
	 *            IBizRulePattern
	 */
	public void addPatternAtEnd(IBizRulePattern bizRulePattern) {
		int patternSize = patternArray.length;
		IBizRulePattern[] patternList = new IBizRulePattern[patternSize + 1];
		System.arraycopy(this.patternArray, 0, patternList, 0,
			this.patternArray.length);
		// add to the last location of the array
		patternList[patternList.length - 1] = bizRulePattern;
		this.patternArray = patternList;
		if (bizRulePattern.getType().equals("POST")) {
			fContainsPostParams = true;
		}
		fString = privateToString();
		length = fString.length();
		fHashcode = fString.hashCode();
	}

	public int indexOf(Object o) {
		if (o == null) {
			for (int i = 0; i < patternArray.length; i++) {
				if (this.patternArray[i] == null) {
					return i;
				}
			}
		} else {
			for (int i = 0; i < patternArray.length; i++) {
				// The test calls the argument's equals, so the result depends on the argument's
				// type.
				if (o.equals(this.patternArray[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	public boolean contains(BizParameterSet bizParameterSet) {
		if (indexOf(bizParameterSet) >= 0)
			return true;
		return false;
	}

	
	
	/**
	 * Checks the parameter set against every rule pattern of this set.
	 * 
	 * @param bizParameterSet
	 *            IBizParameterSet
	 * @return boolean
	 * @params postFlag 1 means: a set containing post parameters does not
	 *         match. 2 means: post parameters are skipped, to be matched later.
	 */
	public boolean matches(IBizParameterSet bizParameterSet, IModuleFeedbackChannel feedback, int postFlag, boolean isVerboseEnabled) throws UnsupportedEncodingException {
		// postFlag 1 rejects the whole set as soon as it holds any POST rule.
		if (this.fContainsPostParams && (postFlag == 1)) {
			if(isVerboseEnabled)
				feedback.verbose(KBizConstants.kBizDefModule, "Business Pattern Rule Set Contains Post Parameter that needs to be excluded from matching." );
			return false;
		}
		int index = 0;
		boolean isMatching = true;
		while (index < patternArray.length) {
			IBizRulePattern rulePattern = patternArray[index++];
			// Compared by identity against the POST constant. Under postFlag 2 those rules are
			// skipped but still advance index.
			if ((rulePattern.getType() == BizDefType.kBizHttpPostParamType)
				&& (postFlag == 2)) {
					if(isVerboseEnabled)
						feedback.verbose(KBizConstants.kBizDefModule, "Business Pattern Rule Set Contains Post Parameter that needs to be matched later." );
					continue;
			}
			if(isVerboseEnabled)
				feedback.verbose(KBizConstants.kBizDefModule, "Business Pattern Rule Set Contains the Following Parameters: " + rulePattern.toString() );
			// Every rule in the set must be a BizHttpRulePattern or this cast fails.
			if ( !((BizHttpRulePattern) rulePattern).matches(bizParameterSet) ) {
				if(isVerboseEnabled)
					feedback.verbose(KBizConstants.kBizDefModule, "Business Parameter Set did not find a match" );
				isMatching = false;
				break;
			}
		}
		
		// A set with no rules never matches. A set whose rules were all skipped POST rules does
		// match, since index has still moved past 0.
		if( index != 0 && isMatching ) return true;
		else return false;
	}

	/**
	 * Convenience method to determine if a RulePatternSet contains post parameter
	 * definitions.
	 * 
	 * @return boolean true indicates that it contains one or more post parameters
	 */
	public boolean containsPostParameters() {
		return this.fContainsPostParams;
	}

	public int getLength() {
		return this.length;
	}

	public int numOfParams() {
		return patternArray.length;
	}

	public int hashCode() {
		return fHashcode;
	}

	public String toString() {
		return fString;
	}
	
	/*
	 * Computes and returns the string representation of the object.
	 */
	private String privateToString() {
		int patternSize = patternArray.length;
		// Initial capacity assumes about 256 characters per rule.
		StringBuilder buffer = new StringBuilder( patternSize * 256 );
		buffer.append("["+ fBizId + "]");
		for (int i = 0; i < patternSize; i++) {
			IBizRulePattern pattern = patternArray[i];
			buffer.append( pattern.toString() );
			buffer.append(" ");
		}
		return buffer.toString();
	}

	public boolean equals(Object other) {
		if (other != null) {
			// Compares against the other object's toString, whatever its class.
			return fString.equals(other.toString());
		} else {
			return false;
		}
	}

}
