/*
 * Matches metric prefixes against an OR-list of entries, where each entry holds a domain
 * specifier, an agent-name specifier that ignores domain, and an agent-metric-prefix specifier. An
 * input matches when some entry accepts both its agent name and its path. The constructors build
 * entries from prefixes, agents, flags or other instances, and the match methods scan the entries
 * and return on the first hit. The space-joined text of the entries drives toString, hashCode and
 * equals. Externalization writes the entry count and then three objects per entry, and reading
 * must follow that same order.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.InternalException;
import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.metric.RegularExpressionBuilder;
import com.dorratra.introscope.spec.server.api.IAgentMapper;
import com.dorratra.introscope.spec.server.api.IAgentMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanOrAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanOrDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricpath.BooleanOrPartialMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public final class MetricPrefixSpecifier implements Externalizable, IMetricPrefixSpecifier {
    
    private static final long serialVersionUID = -2903194378930296651L;

	/**
	 * Entries combined with OR. This is null after the no-arg constructor until readExternal fills
	 * it, and also after copying such an instance; most methods read fSpecs.length and would then
	 * throw NullPointerException.
	 */
	private FullPathSpecEntry[] fSpecs;

	/**
	 * Constructor used by Externalization mechanism.
	 */
	public MetricPrefixSpecifier() {
		// Externalizable needs this public no-arg constructor; the entries arrive later through
		// readExternal.
		super();
	}
	
    public MetricPrefixSpecifier(boolean unusedSentinel) {
        // Builds one entry from the three match-any specifiers, so every agent and path is
        // accepted; the boolean argument is not read.
        this(DomainSpecifier.getMatchAnyDomainSpecifier(), AgentNameSpecifierIgnoringDomain.getMatchAnyAgentNameSpecifier(), AgentMetricPrefixSpecifier.getMatchAnyAgentMetricPrefixSpecifier());
    }

	public MetricPrefixSpecifier(MetricPrefixSpecifier toClone) {
		// The array clone is shallow: the new array holds the same entry objects, which hold the
		// same specifier objects, so setCaseSensitive on the copy also changes the original.
		if (toClone.fSpecs != null) {
			this.fSpecs = (FullPathSpecEntry[]) toClone.fSpecs.clone();
		}
	}

	public MetricPrefixSpecifier(IDomainSpecifier domainSpec, IAgentNameSpecifierIgnoringDomain processSpec, AgentMetricPrefixSpecifier pathSpec) {
		fSpecs = new FullPathSpecEntry[] { new FullPathSpecEntry(domainSpec, processSpec, pathSpec)};
	}

	public MetricPrefixSpecifier(MetricPrefix fullPathToMatch) throws InvalidRegexException {
		// The domain is matched by a match-all specifier; only the agent name and the agent metric
		// prefix taken from the prefix narrow the match.
		IDomainSpecifier domainSpec = new MatchAllDomainSpecifier();
		AgentNameSpecifierIgnoringDomain processSpec = AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(fullPathToMatch.getAgentName());
		AgentMetricPrefixSpecifier pathSpec = new AgentMetricPrefixSpecifier(fullPathToMatch.getAgentMetricPrefix());
		fSpecs = new FullPathSpecEntry[] { new FullPathSpecEntry(domainSpec, processSpec, pathSpec)};
	}

	public MetricPrefixSpecifier(MetricPrefix fullPathToMatch, boolean allDomains, boolean allHosts, boolean allProcesses, boolean allIDs) throws InvalidRegexException {
		// allDomains widens the domain part, and allHosts, allProcesses and allIDs widen the
		// agent-name part; the path part is always built from the prefix's agent metric prefix.
		FullPathSpecEntry newEntry = new FullPathSpecEntry(fullPathToMatch, allDomains, allHosts, allProcesses, allIDs);
		fSpecs = new FullPathSpecEntry[] { newEntry };
	}

	public MetricPrefixSpecifier(IDomainSpecifier domainSpec, IAgentNameSpecifierIgnoringDomain processSpec) {
		// The path part becomes a Kleene closure over all legal characters plus the segment
		// separator, so this entry accepts any path for the matching agents.
		FullPathSpecEntry newEntry = new FullPathSpecEntry(domainSpec, processSpec);
		fSpecs = new FullPathSpecEntry[] { newEntry};
	}

	public MetricPrefixSpecifier(AgentName eseProcess, boolean allDomains, boolean allHosts, boolean allProcesses, boolean allIDs) {
		FullPathSpecEntry newEntry = new FullPathSpecEntry(eseProcess, allDomains, allHosts, allProcesses, allIDs);
		fSpecs = new FullPathSpecEntry[] { newEntry};
	}

	public MetricPrefixSpecifier(AgentName eseProcess, AgentMetricPrefix esePath, boolean allDomains, boolean allHosts, boolean allProcesses, boolean allIDs) throws InvalidRegexException {
		FullPathSpecEntry newEntry = new FullPathSpecEntry(eseProcess, esePath, allDomains, allHosts, allProcesses, allIDs);
		fSpecs = new FullPathSpecEntry[] { newEntry};
	}

	public MetricPrefixSpecifier(MetricPrefix[] fullPathsToMatch, boolean allDomains, boolean allHosts, boolean allProcesses, boolean allIDs) throws ESEDescriptorException, InvalidRegexException {
		// An empty input is rejected, so an instance built here always has at least one entry.
		if (fullPathsToMatch.length == 0) {
			throw new ESEDescriptorException();
		}

		fSpecs = new FullPathSpecEntry[fullPathsToMatch.length];

		for (int x = 0; x < fullPathsToMatch.length; x++) {
			FullPathSpecEntry newEntry = new FullPathSpecEntry(fullPathsToMatch[x], allDomains, allHosts, allProcesses, allIDs);

			fSpecs[x] = newEntry;
		}
	}

	public MetricPrefixSpecifier(MetricPrefixSpecifier specifierToAddTo, MetricPrefix[] fullPathToMatch, boolean allDomains, boolean allHosts, boolean allProcesses, boolean allIDs) throws InvalidRegexException {
		// No empty check here: the result has zero entries if both inputs are empty. For example,
		// 2 existing entries and 3 prefixes give 5 entries, with the new ones at indices 2 to 4.
		fSpecs = new FullPathSpecEntry[specifierToAddTo.getEntryCount() + fullPathToMatch.length];

		for (int n = 0; n < specifierToAddTo.getEntryCount(); n++) {
			// The copied entry shares its specifier objects with the source entry.
			FullPathSpecEntry newEntry = new FullPathSpecEntry(specifierToAddTo.fSpecs[n]);
			fSpecs[n] = newEntry;
		}

		for (int x = 0; x < fullPathToMatch.length; x++) {
			FullPathSpecEntry newEntry = new FullPathSpecEntry(fullPathToMatch[x], allDomains, allHosts, allProcesses, allIDs);
			fSpecs[specifierToAddTo.getEntryCount() + x] = newEntry;
		}
	}

	public MetricPrefixSpecifier(MetricPrefixSpecifier[] listToCombine) throws ESEDescriptorException {
		Vector specifierVector = new Vector();
		// Appends every input's entries in order, sharing the entry objects; a null element in the
		// array would throw NullPointerException.
		for (MetricPrefixSpecifier currentSpec : listToCombine) {			
			for (int y = 0; y < currentSpec.getEntryCount(); y++) {
				specifierVector.addElement(currentSpec.fSpecs[y]);
			}
		}
		
		// Throws ESEDescriptorException when all inputs together have no entries.
		if (specifierVector.size() == 0) {
			throw new ESEDescriptorException();
		}

		fSpecs = new FullPathSpecEntry[specifierVector.size()];
		specifierVector.copyInto(fSpecs);
	}
	
	/**
	 * construct from a metric prefix and a regexp to be appended
	 * @param metricPrefix
	 * @param regexToBeAppended
	 */
	public MetricPrefixSpecifier(MetricPrefix metricPrefix, String regexToBeAppended) throws InvalidRegexException {
		// The prefix's path text is escaped into a literal regex, and the appended text is added
		// as raw regex without escaping, so it can match paths that extend the prefix.
		AgentMetricPrefixSpecifier prefixSpec = new AgentMetricPrefixSpecifier ( 
				 RegularExpressionBuilder.convertClearTextToRegExp( metricPrefix.getAgentMetricPrefix().getPathURL() )  + regexToBeAppended
		);
		FullPathSpecEntry spec = new FullPathSpecEntry ( 
				new MatchAllDomainSpecifier(), 
				AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(metricPrefix.getAgentName()), 
				prefixSpec );
		fSpecs = new FullPathSpecEntry[] { spec };
	}
	

	private MetricPrefixSpecifier(FullPathSpecEntry[] specs) {
		// Adopts the given array without copying it; getRemappedMetricPrefixSpecifier passes a
		// freshly built array.
		fSpecs = specs;
	}

	public AgentNameSpecifier getAgentNameSpecifier() {

		// Keeps each entry's domain and agent-name specifiers together as a pair and drops the
		// path part. getDomainSpecifier and getAgentNameSpecifierWithNoDomain, by contrast, OR
		// these two parts separately and lose the pairing.
		AgentNameSpecifier.FullProcessSpecifierEntry[] fullProcessSpecEntries = new AgentNameSpecifier.FullProcessSpecifierEntry[fSpecs.length];
		for(int i=0; i<fSpecs.length; ++i) {
			fullProcessSpecEntries[i] = new AgentNameSpecifier.FullProcessSpecifierEntry(fSpecs[i].fDomainSpecifier, fSpecs[i].fProcessSpecifier);
		}		
		return new AgentNameSpecifier(fullProcessSpecEntries);
	}

	public int getEntryCount() {
		return fSpecs.length;
	}

	public IDomainSpecifier getDomainSpecifierByIndex(int index) {
		return fSpecs[index].getDomainSpecifier();
	}

	public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierIgnoringDomainByIndex(int index) {
		return fSpecs[index].getAgentNameSpecifierIgnoringDomain();
	}

	public AgentMetricPrefixSpecifier getAgentMetricPrefixSpecifierByIndex(int index) {
		return fSpecs[index].getAgentMetricPrefixSpecifier();
	}

	/**
	 * Returns true on the first entry that accepts both the path and the agent; with zero entries
	 * it returns false.
	 */
	public boolean matchesMetricPrefix(MetricPrefix fullPathToTest) {		
		int n = getEntryCount();

		for (int x = 0; x < n; x++) {
			if (fSpecs[x].matchesESEFullPath(fullPathToTest)) {
			    return true;
			}
		}

		// none of the fSpecs has been matched
		return false;
	}

	/** Returns all the metric prefixes that match the given metric prefix (including it)
	 */
	public MetricPrefix[] getMatchingMetricPrefixes (MetricPrefix prefix) {
		// Tests the prefix itself and then ever shorter prefixes down to one segment. For segments
		// s0,s1,s2 it tests s0..s2, then segment index 1 (s0,s1), then index 0 (s0). The HashSet
		// drops duplicates but does not keep this order.
		int segmentCount = prefix.getAgentMetricPrefix().getSegmentCount();
		// A prefix with no segments gives an empty result without any match test.
		if (segmentCount==0) { return new MetricPrefix[0]; }
		
		AgentName agentName = prefix.getAgentName();
		Set matches = new HashSet();
		
		// find the longest matching metric prefix first
		while (segmentCount > 0) {			
			if (matchesMetricPrefix(prefix)) {
				matches.add(prefix);
			} 
			
			// The loop leaves through this return once the single-segment prefix has been tested.
			if (segmentCount==1) {
				return (MetricPrefix[]) matches.toArray(new MetricPrefix[matches.size()]);
			}
			
			segmentCount--;				
			// After the decrement, segmentCount-1 is the zero-based index of the new last segment,
			// so each step drops exactly one segment.
			prefix = MetricPrefix.getMetricPrefix(agentName, prefix.getAgentMetricPrefix().getPrefixPathIncludingSegmentN(segmentCount-1)); 
		}
		
		Assertion.wilyFail("We should never drop through to this code");
		return (MetricPrefix[]) matches.toArray(new MetricPrefix[matches.size()]);
	}

	/** Returns all the agent metric prefixes that match the given agent metric prefix (including it), longest prefix first
	 */
	public AgentMetricPrefix[] getMatchingAgentMetricPrefixes (AgentMetricPrefix prefix) {
		// Works like getMatchingMetricPrefixes but tests the path only. It collects matches into a
		// list, so the result keeps the longest-first order.
		int segmentCount = prefix.getSegmentCount();
		if (segmentCount==0) { return new AgentMetricPrefix[0]; }
		
		List /*<AgentMetricPrefix>*/ matches = new ArrayList();
		
		// find the longest matching metric prefix first
		while(true) {			
			if (matchesAgentMetricPrefix(prefix)) {
				matches.add(prefix);
			}
			// The one-segment prefix is the last one tested, so the loop ends here.
			if (segmentCount==1) { break; }
			
			segmentCount--;						
			prefix = prefix.getPrefixPathIncludingSegmentN(segmentCount-1);
		}
		
		return (AgentMetricPrefix[]) matches.toArray(new AgentMetricPrefix[0]);
	}
	
	/**
	 * The domain and agent-name specifiers of the same entry must both accept the agent; the path
	 * part is ignored.
	 */
	public boolean matchesAgentName(AgentName processToCompare) {
		for (int x = 0; x < getEntryCount(); x++) {
			if (fSpecs[x].matchesESEProcess(processToCompare)) {
			    return true;
			}
		}

		return false;
	}
	
	/**
	 * Tests only the path part of each entry; the agent is ignored.
	 */
	public boolean matchesAgentMetricPrefix(AgentMetricPrefix pathToCompare) {
		for (int x = 0; x < getEntryCount(); x++) {
			if (fSpecs[x].matchesESEPath(pathToCompare)) {
			    return true;
			}
		}

		return false;				
	}

	/**
	 * Both tests must pass on the same entry. This is stricter than matchesAgentName &&
	 * matchesAgentMetricPrefix, which two different entries could satisfy between them.
	 */
	public boolean matches(AgentName processToCompare, AgentMetricPrefix pathToCompare) {
		for (int x = 0; x < getEntryCount(); x++) {
			if (fSpecs[x].matchesESEProcess(processToCompare) && fSpecs[x].matchesESEPath(pathToCompare)) {			
			    return true;
			}
		}

		return false;
	}

	/**
	 * Passes the raw string to each path specifier without building an AgentMetricPrefix.
	 */
	public boolean matchesMetricPrefixString(String pathString) {
		for (int x = 0; x < getEntryCount(); x++) {
			if (fSpecs[x].matchesESEPath(pathString)) {
			    return true;
			}
		}

		return false;
	}
	
	/**
	 * Sets case sensitivity on all entries.
	 * Affects matching.
	 */
	public void setCaseSensitive ( boolean caseSensitive ) {
		// Changes the shared specifier objects in place, so copies that share entries or
		// specifiers see the change too.
		for ( FullPathSpecEntry element : fSpecs ) {
			element.setCaseSensitive(caseSensitive);
		}
	}
	
	public IDomainSpecifier getDomainSpecifier() {
		// ORs the per-entry domain specifiers; the link to each entry's agent and path parts is
		// lost.
		IDomainSpecifier[] domainSpecifiers = new IDomainSpecifier[fSpecs.length];
		for(int i=0; i<fSpecs.length; ++i) {
			domainSpecifiers[i] = fSpecs[i].getDomainSpecifier();
		}		
		return new BooleanOrDomainSpecifier(domainSpecifiers);
	}
	
	public IAgentMetricPrefixSpecifier getMetricPrefixSpecifier() {
		IAgentMetricPrefixSpecifier[] specifiers= new IAgentMetricPrefixSpecifier[ fSpecs.length];
		for (int i = 0; i < fSpecs.length; i++) {
			// Reads the entry field directly; this is the same object that
			// getAgentMetricPrefixSpecifier returns.
			specifiers[i]= fSpecs[i].fPathSpecifier;
		}
		return new BooleanOrPartialMetricPrefixSpecifier (specifiers);
	}
	
	public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierWithNoDomain() {
		IAgentNameSpecifierIgnoringDomain[] processSpecifiers = new IAgentNameSpecifierIgnoringDomain[fSpecs.length];
		for(int i=0; i<fSpecs.length; ++i) {
			processSpecifiers[i] = fSpecs[i].getAgentNameSpecifierIgnoringDomain();
		}		
		return new BooleanOrAgentNameSpecifierIgnoringDomain(processSpecifiers);
	}
	
	public String getMetricPrefixSpecifierUrl() {

		
		/** create a URL with multiple regex's and items
		 */
	
		StringBuffer result = new StringBuffer();

		// Entries are joined by a single space, and each entry's own text separates its three
		// parts with three spaces.
		for (int x = 0; x < fSpecs.length; x++) {
			if (x != 0) {
				result.append(" ");
			}

			result.append(fSpecs[x].toString());
		}
		return result.toString();
	}

    public MetricPrefixSpecifier massageAllProcessSpecifiers(AgentNameSpecifierIgnoringDomain lens) {
        // The array is cloned first, so replacing the slots below leaves this instance's array
        // untouched.
        MetricPrefixSpecifier newSpec = new MetricPrefixSpecifier(this);
        FullPathSpecEntry[] newEntries = newSpec.fSpecs;
        for (int i = 0; i < newEntries.length; i++) {
            // Every entry gets a match-any domain and the same lens; only each entry's path
            // specifier is kept.
            newEntries[i] = newEntries[i].massageProcessSpecifier(lens);
        }
        return newSpec;
        
    }

    public IMetricPrefixSpecifier getRemappedMetricPrefixSpecifier(IAgentMapper remapper) {

        // The remapper sees each entry's domain and agent-name pair and returns a single agent
        // specifier, so the domain part becomes match-all. The path specifier is shared, not
        // copied.
        FullPathSpecEntry[] newEntries = new FullPathSpecEntry[this.fSpecs.length];
        for (int i = 0; i < this.fSpecs.length; i++) {
            newEntries[i] = new FullPathSpecEntry(new MatchAllDomainSpecifier(),
                    remapper.getRemappedAgentSpecifier(this.fSpecs[i].fDomainSpecifier, this.fSpecs[i].fProcessSpecifier),
                    this.fSpecs[i].fPathSpecifier);
        }

        return new MetricPrefixSpecifier(newEntries);
    }
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString ( ) {
		return this.getMetricPrefixSpecifierUrl(); 
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode ( ) {
		// Uses the same text as equals, which keeps the two consistent. Because the text follows
		// entry order, the same entries in another order give unequal specifiers.
		return this.getMetricPrefixSpecifierUrl().hashCode();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (obj == this) { return true; }
		if (obj == null) { return false; }
		if (this.getClass() != obj.getClass()) { return false; }
		MetricPrefixSpecifier spec = (MetricPrefixSpecifier) obj;
		return this.getMetricPrefixSpecifierUrl().equals(spec.getMetricPrefixSpecifierUrl());
	}
	
	// externalization - BEGIN

	public final void writeExternal(ObjectOutput out) throws IOException {
		// Stream layout is an int count followed by the domain, agent-name and path objects of
		// each entry, in that order.
		int listLength = fSpecs.length;
		out.writeInt(listLength);
		for (int x = 0; x < listLength; x++) {
			fSpecs[x].flatten(out);
		}
	}

	public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int listLength = in.readInt();
		// A negative count read from the stream makes the array allocation throw
		// NegativeArraySizeException.
		fSpecs = new FullPathSpecEntry[listLength];
		for (int x = 0; x < listLength; x++) {
			fSpecs[x] = FullPathSpecEntry.unflatten(in);
		}
	}

	// externalization - END
	
	private static final class FullPathSpecEntry {
		/**
		 * Each final field holds a reference that copies and combined specifiers may share, so
		 * mutating the specifier affects every holder.
		 */
		private final IDomainSpecifier fDomainSpecifier;
		private final IAgentNameSpecifierIgnoringDomain fProcessSpecifier;
		
		private final AgentMetricPrefixSpecifier fPathSpecifier;

		/** used to copy a FullPathSpecEntry */
		public FullPathSpecEntry(FullPathSpecEntry entryToCopy) {
			// Copies the references only; no specifier is duplicated.
			fDomainSpecifier = entryToCopy.fDomainSpecifier;
			fProcessSpecifier = entryToCopy.fProcessSpecifier;
			fPathSpecifier = entryToCopy.fPathSpecifier;
		}

		
		/** Specifies whether matching is case sensitive or not.
		 */
		public void setCaseSensitive ( boolean caseSensitive ) {
			// All three parts must be non-null, or this throws NullPointerException.
			fDomainSpecifier.setCaseSensitive(caseSensitive);
			fProcessSpecifier.setCaseSensitive(caseSensitive);
			fPathSpecifier.setCaseSensitive(caseSensitive);
		}
		
		public FullPathSpecEntry(MetricPrefix fullPathToMatch, boolean allDomains, boolean allHosts, boolean allProcesses, boolean allIDs) throws InvalidRegexException {
			fDomainSpecifier = DomainSpecifier.getDomainSpecifier(fullPathToMatch.getAgentName(), allDomains);
			fProcessSpecifier = AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(fullPathToMatch.getAgentName(), allHosts, allProcesses, allIDs);
			fPathSpecifier = new AgentMetricPrefixSpecifier(fullPathToMatch.getAgentMetricPrefix());
		}


		public FullPathSpecEntry(IDomainSpecifier domainSpecifier, IAgentNameSpecifierIgnoringDomain processSpecifier) {
			fDomainSpecifier = domainSpecifier;
			fProcessSpecifier = processSpecifier; 
		
		    try {
			    RegularExpressionBuilder regExpBuilder = new RegularExpressionBuilder();
			    // Builds a pattern that matches any sequence of legal characters and separators,
			    // which is the "match any path" case.
			    regExpBuilder.appendKleeneClosure(RegularExpressionBuilder.getAllLegalCharactersWithSegmentSeparatorExpression());
			    fPathSpecifier = new AgentMetricPrefixSpecifier(regExpBuilder.toString());

		    } catch (InvalidRegexException e) {  // Should never happen
		        // The InvalidRegexException is wrapped in InternalException, which this
		        // constructor does not declare, so callers do not handle it.
		        throw new InternalException(e);
		    }
		}

		/** agent name level only */
		public FullPathSpecEntry(AgentName eseProcess, boolean allDomains, boolean allHosts, boolean allProcesses, boolean allIDs) {
			this(DomainSpecifier.getDomainSpecifier(eseProcess, allDomains), AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(eseProcess, allHosts, allProcesses, allIDs));
		}

		/** agent name level and agent metric prefix level */
		public FullPathSpecEntry(AgentName eseProcess, AgentMetricPrefix esePath, boolean allDomains, boolean allHosts, boolean allProcesses, boolean allIDs) throws InvalidRegexException {
			fDomainSpecifier = DomainSpecifier.getDomainSpecifier(eseProcess, allDomains);
			fProcessSpecifier = AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(eseProcess, allHosts, allProcesses, allIDs);
			fPathSpecifier = new AgentMetricPrefixSpecifier(esePath);
		}

		/** domain, agent name and agent metric prefix specifiers given directly */
		public FullPathSpecEntry(IDomainSpecifier domainSpec, IAgentNameSpecifierIgnoringDomain processSpec, AgentMetricPrefixSpecifier pathSpec) {
			fDomainSpecifier = domainSpec;
			fProcessSpecifier = processSpec;
			fPathSpecifier = pathSpec; 
		}

		public IDomainSpecifier getDomainSpecifier() {
			return fDomainSpecifier;
		}

		public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierIgnoringDomain() {
			return fProcessSpecifier;
		}

		public AgentMetricPrefixSpecifier getAgentMetricPrefixSpecifier() {
			return fPathSpecifier;
		}

        public FullPathSpecEntry massageProcessSpecifier(AgentNameSpecifierIgnoringDomain lens) {
            // Drops the entry's own domain and agent-name specifiers and keeps only the path.
            return new FullPathSpecEntry(DomainSpecifier.getMatchAnyDomainSpecifier(), lens, fPathSpecifier);
            
        }

		public boolean matchesESEProcess(AgentName processToCompare)
		{
			// Both the domain and the agent-name specifier must accept the name; if either rejects
			// it, the result is false.
			if (fDomainSpecifier.matchesAgentName(processToCompare) && fProcessSpecifier.matchesAgentName(processToCompare)) {
				return true;
			} else {
			    return false;
			}
		}

		public boolean matchesESEPath(AgentMetricPrefix pathToCompare)
		{
			return fPathSpecifier.matchesAgentMetricPrefix(pathToCompare);
		}

		public boolean matchesESEPath(String pathString)
		{
			return fPathSpecifier.matches(pathString);
		}

		public boolean matchesESEFullPath(MetricPrefix fullPathToTest)
		{
			// The path is tested first, and the && skips the agent test when the path fails.
			if (matchesESEPath(fullPathToTest.getAgentMetricPrefix()) && matchesESEProcess(fullPathToTest.getAgentName())) {
				return true;
			} else {
			    return false;
			}
		}

		public String toString() {
			// Three spaces separate the domain, agent-name and path URLs; this text feeds equals
			// and hashCode through getMetricPrefixSpecifierUrl.
			return fDomainSpecifier.getDomainSpecifierURL() + "   " + fProcessSpecifier.getAgentNameSpecifierURL() + "   " + fPathSpecifier.getPathSpecifierURL();
		}

		// externalization - BEGIN

		public final void flatten(ObjectOutput out) throws IOException {
			out.writeObject(fDomainSpecifier);
			out.writeObject(fProcessSpecifier);
			out.writeObject(fPathSpecifier);
		}

		public static FullPathSpecEntry unflatten(ObjectInput in) throws IOException, ClassNotFoundException {
			// The reads follow the order that flatten writes; a stream in another layout fails
			// with ClassCastException here.
			IDomainSpecifier domainSpec = (IDomainSpecifier) in.readObject();
			IAgentNameSpecifierIgnoringDomain processSpec = (IAgentNameSpecifierIgnoringDomain) in.readObject();
			AgentMetricPrefixSpecifier pathSpec = (AgentMetricPrefixSpecifier) in.readObject();

			return new FullPathSpecEntry(domainSpec, processSpec, pathSpec);
		}

		// externalization - END
	}

}
