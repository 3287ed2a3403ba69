/*
 * Builds and holds a regex matcher for enterprise component paths, paired with a Type naming the
 * level of the application or business hierarchy it targets. The static factories assemble the
 * regex either from ISegment pieces joined by an escaped pipe, or from an AgentMetricPrefix whose
 * leading group segment is stripped and whose remaining segment count picks the Type. matches,
 * getPatternUrl and setCaseSensitive delegate to the RegExSpecifierLocal built at construction.
 * equals, hashCode and the Externalizable methods all use the same two fields, regex specifier
 * first, then type.
 */
package com.dorratra.introscope.spec.server.beans.appmap;

import com.dorratra.introscope.appmap.common.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.RegularExpressionBuilder;
import com.dorratra.introscope.spec.server.RegExSpecifier;
import com.dorratra.introscope.spec.server.appmap.KAppMapConstants;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AEnterpriseComponentSpecifier implements IEnterpriseComponentSpecifier, Externalizable {
	private Type fType;
	private RegExSpecifierLocal fRegexSpecifier;

	/**
	 * Public no-arg constructor for Externalizable deserialization; both fields stay null until
	 * readExternal fills them, so an instance is only usable after that call.
	 */
	@Deprecated
	public AEnterpriseComponentSpecifier() {
	}
	
	private AEnterpriseComponentSpecifier(String bizSegementUrl, Type type) throws InvalidRegexException {
		fRegexSpecifier = new RegExSpecifierLocal(bizSegementUrl);
		fType = type;
	}

	private static AEnterpriseComponentSpecifier createSpecifier(String regex, Type type) {
		AEnterpriseComponentSpecifier sepcifier = null;
		try {
			sepcifier = new AEnterpriseComponentSpecifier(regex, type);
		} catch (InvalidRegexException e) {
			// Turns the checked InvalidRegexException into an unchecked RuntimeException that
			// keeps only the message, so the public factories need no throws clause.
			throw new RuntimeException(e.getMessage());
		}
		return sepcifier;
	}
	
	public static AEnterpriseComponentSpecifier createBizProcessSpecifier(ISegment bpSegment) {
		RegularExpressionBuilder regexBuilder = new RegularExpressionBuilder(bpSegment.getSegmentRegex());
		return createSpecifier(regexBuilder.toString(), Type.BIZ_PROCESS);
	}
	
	public static AEnterpriseComponentSpecifier createBizTransactionSpecifier(ISegment bpSegment, ISegment btSegment) {
		RegularExpressionBuilder regexBuilder = new RegularExpressionBuilder(bpSegment.getSegmentRegex());
		// The pipe goes through RegExSpecifier.escape so that it is meant as the separator between
		// the process and transaction segments rather than as regex alternation.
		regexBuilder.append(RegExSpecifier.escape("|"));
		regexBuilder.append(btSegment.getSegmentRegex());
		return createSpecifier(regexBuilder.toString(), Type.BIZ_TRANSACTION);
	}
	
	public static AEnterpriseComponentSpecifier createBizTransactionComponentSpecifier(ISegment bpSegment, ISegment btSegment, ISegment btcSegment) {
		RegularExpressionBuilder regexBuilder = new RegularExpressionBuilder(bpSegment.getSegmentRegex());
		regexBuilder.append(RegExSpecifier.escape("|"));
		regexBuilder.append(btSegment.getSegmentRegex());
		regexBuilder.append(RegExSpecifier.escape("|"));
		regexBuilder.append(btcSegment.getSegmentRegex());
		return createSpecifier(regexBuilder.toString(), Type.BIZ_TRANSACTION_COMMPONENT);
	}
	
	public static AEnterpriseComponentSpecifier createApplicationSpecifier(ISegment appSegment) {
		RegularExpressionBuilder regexBuilder = new RegularExpressionBuilder(appSegment.getSegmentRegex());
		return createSpecifier(regexBuilder.toString(), Type.APPLICATION);
	}

	public static AEnterpriseComponentSpecifier createApplicationSpecifier(AgentMetricPrefix prefix) throws BadlyFormedNameException {
    	AEnterpriseComponentSpecifier specifier = null;
		if(prefix == null){
			throw new BadlyFormedNameException(Messages.getString("AEnterpriseComponentSpecifier.InvalidNullMetricPrefixError_Log"));
		}
		AgentMetricPrefix result = prefix;
		// A prefix whose first segment is the frontend application group name is reduced to the
		// text after its first pipe; for example, that group name followed by MyApp becomes MyApp,
		// which has one segment and yields an exact-match APPLICATION specifier.
		if(prefix.getSegmentCount() > 0 && prefix.getSegment(0).equals(KAppMapConstants.kFrontendApplicationGroupPrefix))//by Frontend Application
		{
			result = createSubPrefix(prefix);
		}

		// Only one remaining segment is accepted, so a bare application name without the group
		// prefix also passes, while any deeper path is rejected.
		if(result.getSegmentCount() == 1)
		{
			specifier = createApplicationSpecifier(EnterpriseSegment.matchExact(result.getLastSegment()));
		}
		else
		{
			/*Invalid Group Prefix*/
			throw new BadlyFormedNameException( Messages.getString("AEnterpriseComponentSpecifier.InvalidMetricPrefixError_Log") +prefix.getPathURL());
		}
		return specifier;
   }

	public static AEnterpriseComponentSpecifier createBizSegmentSpecifier(AgentMetricPrefix prefix) throws BadlyFormedNameException {
    	AEnterpriseComponentSpecifier specifier = null;
    	 /*Strip the business group prefix if present*/
		if(prefix == null){
			throw new BadlyFormedNameException(Messages.getString("AEnterpriseComponentSpecifier.InvalidNullMetricPrefixError_Log"));
		}
		AgentMetricPrefix result = prefix;
		if(prefix.getSegmentCount() > 0  && 
				  (prefix.getSegment(0).equals(KAppMapConstants.kBusinessMetricsGroupPrefix) || prefix.getSegment(0).equals(KAppMapConstants.kBusinessMetricsAgentGroupPrefix)) ) //by Business Service or Business Segment
		{
		   result = createSubPrefix(prefix);
		}
		// The segment count after stripping chooses the level: three segments give
		// BIZ_TRANSACTION_COMMPONENT, two give BIZ_TRANSACTION and one gives BIZ_PROCESS, and the
		// whole path, pipes included, is converted to a literal regex.
		if(result.getSegmentCount() == 3) {
			specifier = createSpecifier(RegularExpressionBuilder.convertClearTextToRegExp(result.getPathURL()), Type.BIZ_TRANSACTION_COMMPONENT);
		}
		else if(result.getSegmentCount() == 2){
			specifier = createSpecifier(RegularExpressionBuilder.convertClearTextToRegExp(result.getPathURL()), Type.BIZ_TRANSACTION);
		}
		else if(result.getSegmentCount() == 1){
			specifier = createSpecifier(RegularExpressionBuilder.convertClearTextToRegExp(result.getPathURL()), Type.BIZ_PROCESS);
		} 
		else
		{
			/*Invalid Group Prefix*/
			throw new BadlyFormedNameException( Messages.getString("AEnterpriseComponentSpecifier.InvalidMetricPrefixError_Log") +prefix.getPathURL());
		}
		return specifier;
	}
		
	private static AgentMetricPrefix createSubPrefix(AgentMetricPrefix prefix) throws BadlyFormedNameException{
		AgentMetricPrefix result = null;
		// Keeps everything after the first pipe; with no pipe, indexOf returns -1 and substring(0)
		// returns the whole path unchanged. An empty remainder, as from a trailing pipe, raises an
		// unchecked IllegalArgumentException.
		String subPath = prefix.getPathURL().substring(prefix.getPathURL().indexOf("|") +1);
		if( (subPath != null) && (subPath.length() > 0))
		{
			result = AgentMetricPrefix.getAgentMetricPrefix(subPath);
		}
		else {
			/*Invalid Group Prefix*/
			throw new IllegalArgumentException( Messages.getString("AEnterpriseComponentSpecifier.InvalidMetricPrefixError_Log") +prefix.getPathURL());
		}
		return result;
	}
	
	public String getPatternUrl() {
		return fRegexSpecifier.getPatternString();
	}
	
	public String getPatternUrlUnescaped() {
		String regex = fRegexSpecifier.getPatternString();
		// The Java literal becomes the regex (\\), which matches one backslash, so every backslash
		// is removed from the stored pattern to give its plain form.
		return regex.replaceAll("(\\\\)", "");
	}

	public boolean matches(String enterpriseComponent) {
		if(enterpriseComponent != null) {
			// Null input never matches; otherwise the full string is handed to the regex specifier
			// as a CharSequence.
			return fRegexSpecifier.matches(enterpriseComponent.subSequence(0, enterpriseComponent.length()));
		}
		return false;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		fRegexSpecifier.setCaseSensitive(caseSensitive);
	}
	
    @Override
    public Type getType() {
    	return fType;
    }
	
	/**
	 * Re-declares getPatternString in this package so the outer class can call the protected
	 * method.
	 */
	public static class RegExSpecifierLocal extends RegExSpecifier {

		@Deprecated
		public RegExSpecifierLocal() {
		}

		public RegExSpecifierLocal(String url) throws InvalidRegexException {
			super(url);
		}
		
		@Override
		protected String getPatternString() {
			return super.getPatternString();
		}
		
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines the same two fields that equals compares with the usual 31 multiplier, so equal
		// specifiers produce equal hashes.
		result = prime * result + ((fRegexSpecifier == null) ? 0 : fRegexSpecifier.hashCode());
		result = prime * result + ((fType == null) ? 0 : fType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means an instance of a subclass never equals an instance of this
		// class, even when both fields match.
		if (getClass() != obj.getClass())
			return false;
		AEnterpriseComponentSpecifier other = (AEnterpriseComponentSpecifier) obj;
		if (fRegexSpecifier == null) {
			if (other.fRegexSpecifier != null)
				return false;
		} else if (!fRegexSpecifier.equals(other.fRegexSpecifier))
			return false;

		if (fType == null) {
			if (other.fType != null)
				return false;
		} else if (!fType.equals(other.fType))
			return false;
		return true;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads in the same order writeExternal writes, regex specifier and then type; changing
		// one order without the other breaks existing streams.
		fRegexSpecifier = (RegExSpecifierLocal) in.readObject();
		fType = (Type) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(fRegexSpecifier);
		out.writeObject(fType);
	}
}
