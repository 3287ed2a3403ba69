/*
 * Represents a metric filter as an ordered array of entries, each pairing a domain specifier, an
 * agent name specifier that ignores domain, and an agent metric specifier. A metric passes an
 * entry only when all three accept it, and the whole filter accepts when some entry does.
 * Constructors and factories build entries from metrics, from agent names with widening flags,
 * from regex strings or XML binding objects, or by concatenating other specifiers' entries. The
 * massage methods leave this object unchanged: they copy the entry array and put new entries,
 * whose fields are final, into the copy with the domain or process part replaced. Equality,
 * hashing, XML export and Externalizable streaming all walk the same entry array in order.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.InternalException;
import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.RegularExpressionBuilder;
import com.dorratra.introscope.spec.server.api.IAgentMapper;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanOrDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanOrMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MetricSpecifier;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.xml.binding.FullMetricSpecifierEntryType;
import com.dorratra.introscope.xml.binding.FullMetricSpecifierType;
import com.dorratra.introscope.xml.binding.ObjectFactory;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A metric specifier made of one or more entries, each combining a domain,
 * an agent name and an agent metric specifier. A metric matches if any entry matches.
 */

public final class OldMetricSpecifier implements Externalizable, IMetricSpecifier {
	/**
	 * The stream layout itself is defined by writeExternal and readExternal below, not by default
	 * field serialization.
	 */
	private static final long serialVersionUID = 2593783203575340097L;
	
	/**
	 * The entries are combined with OR. Most constructors store exactly one entry. The XML
	 * constructor, readExternal and the cross-product massage can produce zero entries, and then
	 * every match method returns false. The no-arg constructor leaves this null until readExternal
	 * assigns it.
	 */
	private FullAttributeSpecEntry[] fSpecs;

	/**
	 * Public no-arg constructor required for Externalizable deserialization; fSpecs stays null, so
	 * the getters and match methods cannot be used until readExternal has run.
	 */
	public OldMetricSpecifier() {}

	/**
	 * One entry whose domain, agent name and agent metric parts are each the match-any variant.
	 */
	public static OldMetricSpecifier getMatchAnyMetricSpecifier() {		
		return new OldMetricSpecifier( 
				DomainSpecifier.getMatchAnyDomainSpecifier(),
				AgentNameSpecifierIgnoringDomain.getMatchAnyAgentNameSpecifier(),
				AgentMetricSpecifier.getMatchAnyAgentMetricSpecifier()
			); 
	}

	
	/**
	 * One entry built from match-none parts; since an entry needs its metric, domain and process
	 * parts to all accept, this specifier is meant to reject every metric.
	 */
	public static OldMetricSpecifier getMatchNoneMetricSpecifier() {           
		return new OldMetricSpecifier(
			DomainSpecifier.getMatchNoneDomainSpecifier(), 
			AgentNameSpecifierIgnoringDomain.getMatchNoneAgentNameSpecifierIgnoringDomain(),
			AgentMetricSpecifier.getMatchNoneAgentMetricSpecifier()
		);
	}

	/**
	 * Shallow copy: the array is cloned, so replacing a slot in the copy leaves the original's
	 * array untouched, but both arrays point at the same entry objects. The massage methods rely
	 * on this to edit slots of the copy.
	 */
	public OldMetricSpecifier(OldMetricSpecifier toClone) {
		fSpecs = toClone.fSpecs != null ? (FullAttributeSpecEntry[]) toClone.fSpecs.clone() : null;
	}
	
	/**
	 * Stores the three given specifiers as they are, in a single entry.
	 */
	public OldMetricSpecifier(
			IDomainSpecifier domainSpec, IAgentNameSpecifierIgnoringDomain processSpec,
			AgentMetricSpecifier attributeSpec) {

		FullAttributeSpecEntry[] specs = new FullAttributeSpecEntry[] {
				new FullAttributeSpecEntry(domainSpec, processSpec, attributeSpec)
			};
		fSpecs = specs;
	}

	/**
	 * Matches the given metric's agent name and agent metric in any domain, because the domain
	 * part is a MatchAllDomainSpecifier.
	 */
	public OldMetricSpecifier(Metric fullAttributeToMatch) throws InvalidRegexException {
		IDomainSpecifier domainSpec = new MatchAllDomainSpecifier();
		AgentNameSpecifierIgnoringDomain processSpec =
			AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(fullAttributeToMatch.getAgentName());
		AgentMetricSpecifier attributeSpec = new AgentMetricSpecifier(fullAttributeToMatch.getAgentMetric());
		FullAttributeSpecEntry[] specs = new FullAttributeSpecEntry[] {
				new FullAttributeSpecEntry(domainSpec, processSpec, attributeSpec)
			};
		fSpecs = specs;
	}
	
	/**
	 * The flags go to the entry constructor: allDomains widens the domain part, and allHosts,
	 * allProcesses and allIDs are passed to the agent name specifier factory.
	 */
	public OldMetricSpecifier(
			Metric fullAttributeToMatch,
			boolean allDomains, boolean allHosts, boolean allProcesses, boolean allIDs) throws InvalidRegexException {
		FullAttributeSpecEntry newEntry = new FullAttributeSpecEntry(
				fullAttributeToMatch, allDomains, allHosts, allProcesses, allIDs);
		FullAttributeSpecEntry[] specs = new FullAttributeSpecEntry[] { newEntry };
		fSpecs = specs;
	}
	
	/**
	 * The single entry pairs the given domain and process parts with a metric part that accepts
	 * any metric path.
	 */
	public OldMetricSpecifier(
			IDomainSpecifier domainSpec, IAgentNameSpecifierIgnoringDomain processSpec) {
		FullAttributeSpecEntry newEntry = new FullAttributeSpecEntry(domainSpec, processSpec);
		FullAttributeSpecEntry[] specs = new FullAttributeSpecEntry[] { newEntry };
		fSpecs = specs;
	}
	
	/**
	 * Agent-only filter: the domain and process parts come from agentName and the flags, and the
	 * metric part accepts any path.
	 */
	public OldMetricSpecifier(
			AgentName agentName,
			boolean allDomains, boolean allHosts, boolean allProcesses, boolean allIDs) {
		FullAttributeSpecEntry newEntry =
			new FullAttributeSpecEntry(agentName, allDomains, allHosts, allProcesses, allIDs);
		FullAttributeSpecEntry[] specs = new FullAttributeSpecEntry[] { newEntry };
		fSpecs = specs;
	}
	
	/**
	 * Any domain, the specifier built for this agent's name, and the caller's metric specifier.
	 */
	public OldMetricSpecifier(AgentName agent,
			AgentMetricSpecifier agentMetricSpecifier) {
		FullAttributeSpecEntry newEntry =
			new FullAttributeSpecEntry(agent, agentMetricSpecifier);
		FullAttributeSpecEntry[] specs = new FullAttributeSpecEntry[] { newEntry };
		fSpecs = specs;
	}

	/**
	 * The regex is compiled through AgentMetricSpecifier.getAgentMetricSpecifier, so a bad pattern
	 * surfaces here as InvalidRegexException.
	 */
	public OldMetricSpecifier(AgentName agent, String agentMetricSpecifierRegex)
			throws InvalidRegexException {
		FullAttributeSpecEntry newEntry =
			new FullAttributeSpecEntry(
					agent,
					AgentMetricSpecifier.getAgentMetricSpecifier(agentMetricSpecifierRegex));
		FullAttributeSpecEntry[] specs = new FullAttributeSpecEntry[] { newEntry };
		fSpecs = specs;
	}
	
	/**
	 * Like the agent-name-with-flags form, except the metric part is built from the given prefix.
	 */
	public OldMetricSpecifier(AgentName agentName,
			AgentMetricPrefix esePath,
			boolean allDomains, boolean allHosts, boolean allProcesses, boolean allIDs) throws InvalidRegexException {
		FullAttributeSpecEntry newEntry = new FullAttributeSpecEntry(
				agentName, esePath, allDomains, allHosts, allProcesses, allIDs);
		FullAttributeSpecEntry[] specs = new FullAttributeSpecEntry[] { newEntry };
		fSpecs = specs;
	}

	/**
	 * One entry per metric, all with the same flags; for three metrics fSpecs has three entries in
	 * the array's order. An empty array is rejected with ESEDescriptorException, so this form
	 * never yields an empty specifier.
	 */
	public OldMetricSpecifier(Metric[] fullAttributesToMatch,
			boolean allDomains, boolean allHosts, boolean allProcesses, boolean allIDs)
				throws ESEDescriptorException, InvalidRegexException {
		if (fullAttributesToMatch.length == 0)
			throw new ESEDescriptorException();
		fSpecs = new FullAttributeSpecEntry[fullAttributesToMatch.length];
		for (int x = 0; x < fullAttributesToMatch.length; x++)	{
			FullAttributeSpecEntry newEntry = new FullAttributeSpecEntry(
					fullAttributesToMatch[x], allDomains, allHosts, allProcesses, allIDs);
			fSpecs[x] = newEntry;
		}
	}
	
	/**
	 * Existing entries go first, then one entry per new metric. For 2 existing entries and 3
	 * metrics the array has 5 slots, and the new entries land at indices 2, 3 and 4. Unlike the
	 * form above, an empty metric array is accepted here.
	 */
	public OldMetricSpecifier(OldMetricSpecifier specifierToAddTo, Metric[] fullAttributesToMatch,
			boolean allDomains, boolean allHosts, boolean allProcesses, boolean allIDs) throws InvalidRegexException {
		fSpecs = new FullAttributeSpecEntry[specifierToAddTo.getEntryCount() + fullAttributesToMatch.length];
		// The copied entries share their specifier objects with specifierToAddTo, since the entry
		// copy constructor copies references.
		for(int n = 0; n < specifierToAddTo.getEntryCount(); ++n) {
			FullAttributeSpecEntry newEntry = new FullAttributeSpecEntry(specifierToAddTo.fSpecs[n]);
			fSpecs[n] = newEntry;
		}
		for (int x = 0; x < fullAttributesToMatch.length; x++)	{
			FullAttributeSpecEntry newEntry = new FullAttributeSpecEntry(
					fullAttributesToMatch[x], allDomains, allHosts, allProcesses, allIDs);
			fSpecs[specifierToAddTo.getEntryCount() + x] = newEntry;
		}
	}

	/**
	 * Concatenates the entries of every given specifier in list order, sharing the entry objects
	 * and keeping duplicates. It throws ESEDescriptorException when the total is zero, which
	 * includes an empty list.
	 */
	public OldMetricSpecifier(OldMetricSpecifier[] listToCombine) throws ESEDescriptorException {
		Vector specifierVector = new Vector();

		for (OldMetricSpecifier currentSpec : listToCombine) {
			for (int y = 0; y < currentSpec.getEntryCount(); y++)
				specifierVector.addElement(currentSpec.fSpecs[y]);
		}
		if (specifierVector.size() == 0)
			throw new ESEDescriptorException();

		fSpecs = new FullAttributeSpecEntry[specifierVector.size()];
		specifierVector.copyInto(fSpecs);
	}

    /**
     * Returns an OldMetricSpecifier object which matches the attributes of a FullMetricSpecifier XML object
     * @param fullMetricSpecifier The FullMetricSpecifier
     * @return The OldMetricSpecifier
     * @throws InvalidRegexException if an entry holds an invalid regular expression
     */
    public static OldMetricSpecifier getMetricSpecifier(FullMetricSpecifierType fullMetricSpecifier) throws InvalidRegexException {
        // Delegates to the private XML constructor.
        return new OldMetricSpecifier(fullMetricSpecifier);
    }

    /**
     * Contructs an OldMetricSpecifier object from a FullMetricSpecifier XML object
     * @param fullMetricSpecifier The FullMetricSpecifier object
     * @throws InvalidRegexException if an entry holds an invalid regular expression
     */
    private OldMetricSpecifier(FullMetricSpecifierType fullMetricSpecifier) throws InvalidRegexException {
        // One entry per XML entry, in list order. An empty entry list gives a zero-entry specifier
        // that matches nothing; this path does not throw ESEDescriptorException.
        Vector bag;

        bag = new Vector();
        for (Iterator entriesIterator = fullMetricSpecifier.getFullMetricSpecifierEntry().iterator();
             entriesIterator.hasNext();) {
            FullMetricSpecifierEntryType entryType = (FullMetricSpecifierEntryType) entriesIterator.next();
            FullAttributeSpecEntry entry = new FullAttributeSpecEntry(entryType);
            bag.addElement(entry);
        }
        FullAttributeSpecEntry[] entryArray = new FullAttributeSpecEntry[bag.size()];
        bag.copyInto(entryArray);

        fSpecs = entryArray;
    }

	
	/**
	 * Valid indices for the ByIndex getters below run from 0 to this count minus one.
	 */
	public int getEntryCount(){
		return fSpecs.length;
	}

	/**
	 * An index outside the range throws ArrayIndexOutOfBoundsException, as do the two getters
	 * below.
	 */
	public IDomainSpecifier getDomainSpecifierByIndex(int index){
		return fSpecs[index].getDomainSpecifier();
	}
	
	public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierIgnoringDomainByIndex(int index){
		return fSpecs[index].getAgentNameSpecifier();
	}

	public AgentMetricSpecifier getAgentMetricSpecifierByIndex(int index){
		return fSpecs[index].getAgentMetricSpecifier();
	}
	
	/**
	 * @param fullAttributeToTest
	 * @return true iff this FullAttributeSpecifier matches the given
	 * Metric
	 */
	@Override
	public boolean matchesMetric(Metric fullAttributeToTest) {
		// Stops at the first entry that accepts the metric; with zero entries the loop never runs
		// and the result is false.
		int entryCount = this.getEntryCount();
		for(int x=0;x<entryCount;x++) {
			if(fSpecs[x].matchesMetric(fullAttributeToTest)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true only if the given AgentName matches any of the process specifications
	 * contained in this Specifier 
	 * @param processToCompare
	 * @return true iff any entry of this specifier matches the given AgentName
	 */
	@Override
	public boolean matchesAgentName(AgentName processToCompare) {
		// An entry accepts a name when both its domain and process parts do; the metric part is
		// not consulted here.
		for (int x = 0; x < this.getEntryCount(); x++)
			if (fSpecs[x].matchesAgentName(processToCompare)) {
				return true;
			}
		return false;
	}
	
	/**
	 * Returns true only if the given AgentMetric matches any of the specifiers
	 * contained within this Specifier.
	 * Relies on the AgentMetricSpecifier matches(AgentMetric) method.
	 * @param agentMetric
	 * @return true iff agentMetric matches any of the contained AgentMetricSpecifiers 
	 */
	@Override
	public boolean matchesAgentMetric(AgentMetric agentMetric){
		// Only each entry's metric part is tested, so this can be true for an entry whose domain
		// or process part would reject the agent.
		for(int x=0;x<this.getEntryCount();x++){
			if(fSpecs[x].matchesAgentMetric(agentMetric)){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public IMetricSpecifier getNewSpecifierForRenamedAgents(IAgentMapper agentMapper) {
		// Each entry becomes a MetricSpecifier whose agent part the mapper rewrites using that
		// entry's domain and process parts. The result is an OR over these, not an
		// OldMetricSpecifier.
		IMetricSpecifier[] newSpecs = new IMetricSpecifier[this.getEntryCount()];
		for(int i=0;i<this.getEntryCount();i++){
			newSpecs[i] = fSpecs[i].getNewSpecifierForRenamedAgents(agentMapper);
		}
		return new BooleanOrMetricSpecifier(newSpecs);
	}
	
	@Override
	public IMetricSpecifier getNewSpecifierForRewrittenDomain(
			IDomainSpecifier spec) {
		// Each entry keeps its process and metric parts but takes spec as its domain; the results
		// are OR'ed in entry order.
		IMetricSpecifier[] newSpecs = new IMetricSpecifier[this.getEntryCount()];
		for(int i=0;i<this.getEntryCount();i++){
			newSpecs[i] = fSpecs[i].getNewSpecifierForRewrittenDomain(spec);
		}
		return new BooleanOrMetricSpecifier(newSpecs);
	}



	/**
	 * Joins the entry strings with a single space; for entries A and B the result is "A B". Since
	 * equals and hashCode use this text, entry order and textual form decide equality.
	 */
	public String getFullAttributeSpecifierURL() {
		StringBuffer result = new StringBuffer();
		for (int x = 0; x < fSpecs.length; x++) {
			if (x != 0)
				result.append(" ");
			result.append(fSpecs[x].toString());
		}
		return result.toString();
	}

	public OldMetricSpecifier massageAllDomainSpecifiers(IDomainSpecifier domainSpecifier) {

		// A null replacement is rejected by the assertion before any copy is made.
		Assertion.wilyAssert(domainSpecifier != null);

		// Slots are replaced in the copy's cloned array, so this specifier's entries stay as they
		// were.
		OldMetricSpecifier newSpec = new OldMetricSpecifier(this);
		FullAttributeSpecEntry newEntries[] = newSpec.fSpecs;
		for (int i = 0; i < newEntries.length; i++) {
			newEntries[i] = newEntries[i].massageDomainSpecifier(domainSpecifier);
		}

		return newSpec;
	}
	
	/**
	 * Returns a copy of this Specifier in which all of the "ProcessSpecs"(AgentNameSpecifierIgnoringDomains)
	 *  are replaced with a specified one.
	 * 
	 * @param agentSpecs to replace all existing process specifiers
	 * @return new OldMetricSpecifier
	 */
	public OldMetricSpecifier massageAllProcessSpecifiers(IAgentNameSpecifierIgnoringDomain agentSpecs) {

		//make sure not to pass in a null
		return massageAllProcessSpecifiers(DomainSpecifier.getMatchAnyDomainSpecifier(), agentSpecs);
	}
	
	/**
	 * Returns a copy of this Specifier; unless agentSpecs matches the given name,
	 * the copy is reduced to a single entry for that agent name.
	 */
	public OldMetricSpecifier massageAllProcessSpecifiers(IAgentNameSpecifierIgnoringDomain agentSpecs, AgentName name) {
		// isLens turns false only when there is at least one entry and agentSpecs accepts name. In
		// that case, the copy comes back with this specifier's entries unchanged.
		OldMetricSpecifier newSpec = new OldMetricSpecifier(this);
		FullAttributeSpecEntry newEntries[] = newSpec.fSpecs;
		boolean isLens = true;
		for (int i = 0; i < newEntries.length; i++) {
			if(agentSpecs.matchesAgentName(name)) isLens = false;
		}
		if(isLens)
			try {
				// Otherwise the copy is reduced to one entry: any domain, the specifier for name,
				// and a metric part built from an empty pattern. If that entry cannot be built,
				// the copy keeps the cloned entries.
				newSpec.fSpecs = new FullAttributeSpecEntry[]{
					new FullAttributeSpecEntry(new MatchAllDomainSpecifier(), 
							AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(name), 
							new AgentMetricSpecifier(""))};
			} catch (InvalidRegexException e) {
			}
		return newSpec;
	}

	/**
	 * Similar to massageAllProcessSpecifiers(AgentNameSpecifierIgnoringDomain procSpecs),
	 * but specifies Domain as well as Process/hostname/agentstuff.
	 * 
	 * @param domainSpecifier A full domain specifier
	 * @param lens A host/process/agent name "lens" to put on all processSpecs of this MetricSpecifier
	 * @return OldMetricSpecifier with full URL domain and process lens modifier
	 */
	public OldMetricSpecifier massageAllProcessSpecifiers(IDomainSpecifier domainSpecifier, IAgentNameSpecifierIgnoringDomain lens) {
		// Same entry count as this specifier; every entry takes both given parts and keeps its own
		// metric part.
		OldMetricSpecifier newSpec = new OldMetricSpecifier(this);
		FullAttributeSpecEntry newEntries[] = newSpec.fSpecs;
		for (int i = 0; i < newEntries.length; i++) {			
			newEntries[i] = newEntries[i].massageProcessSpecifier(domainSpecifier, lens);
		}
		return newSpec;
	}
	
	/**
	 * Take in multiple specs, return a OldMetricSpecifier
	 * containing all filters.
	 * @param domainSpecifier
	 * @param specs
	 */
	public OldMetricSpecifier massageAllProcessSpecifiers(IDomainSpecifier domainSpecifier, IAgentNameSpecifierIgnoringDomain[] specs) {
		// Cross product: with 3 entries and 2 specs the result has 6 entries, namely E1/S1, E2/S1,
		// E3/S1, then E1/S2, E2/S2, E3/S2. An empty specs array gives zero entries.
		int len = this.fSpecs.length * specs.length;
		FullAttributeSpecEntry newEntries[] = new FullAttributeSpecEntry[len];
		OldMetricSpecifier newSpec = new OldMetricSpecifier(this);

		int index = 0;
		// for every IAgentNameSpecifierIgnoringDomain
		for(IAgentNameSpecifierIgnoringDomain element : specs )
		{
			FullAttributeSpecEntry[] oldEntries = this.fSpecs.clone();
			// for every FullAttributeSpecEntry in this OldMetricSpecifier (clone it first!)
			for(FullAttributeSpecEntry entry : oldEntries)
			{
				// add the FullAttributeSpecEntry to the new Specifier array
				newEntries[index] = entry.massageProcessSpecifier(domainSpecifier, element);
				// index keeps counting across both loops, so each pair gets its own slot and the
				// array is exactly full at the end.
				index++;
			}
				
		}
		
		// The copy made above keeps none of its cloned entries; its array is replaced outright.
		newSpec.fSpecs = newEntries;
		return newSpec;
	}
	
    /**
     * Reverse of the XML constructor: one entry element per entry, added in array order to the
     * list taken from the new object.
     */
    public FullMetricSpecifierType createFullMetricSpecifierType(){
		ObjectFactory objFactory = new ObjectFactory();
		FullMetricSpecifierType fullMetricSpecifier = objFactory.createFullMetricSpecifierType();
        List specList = fullMetricSpecifier.getFullMetricSpecifierEntry();

        for(FullAttributeSpecEntry element: this.fSpecs){
        	FullMetricSpecifierEntryType newEntryType = element.createFullMetricSpecifierTypeFullMetricSpecifierEntry();        	
        	specList.add(newEntryType);
        }
        return fullMetricSpecifier;
    }
	
	/**
	 * Uses " OR " between entries, unlike the single space of getFullAttributeSpecifierURL;
	 * equality does not use this text.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();

		for (int x = 0; x < fSpecs.length; x++) {
			if (x != 0)
				result.append(" OR ");

			result.append(fSpecs[x].toString());
		}

		return result.toString();
	}

	/**
	 * Hashes the same string that equals compares, which keeps the two consistent.
	 */
	public int hashCode() {
		return this.getFullAttributeSpecifierURL().hashCode();
	}

	/**
	 * Compares text, not behaviour: two specifiers with the same entries in a different order are
	 * unequal.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof OldMetricSpecifier))
			return false;
		OldMetricSpecifier spec = (OldMetricSpecifier) o;
		return this.getFullAttributeSpecifierURL().equals(spec.getFullAttributeSpecifierURL());
	}

	/**
	 * Stream layout: an int count, then for each entry its domain, process and metric objects in
	 * that order; readExternal must read them back in the same order.
	 */
	public final void writeExternal(ObjectOutput out) throws IOException {
		int listLength = fSpecs.length;
		out.writeInt(listLength);
		for (int x = 0; x < listLength; x++)
			fSpecs[x].flatten(out);
	}

	/**
	 * Rebuilds each entry from three objects; a negative count read from the stream throws
	 * NegativeArraySizeException when the array is allocated.
	 */
	public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int listLength = in.readInt();
		fSpecs = new FullAttributeSpecEntry[listLength];
		for (int x = 0; x < listLength; x++)
			fSpecs[x] = FullAttributeSpecEntry.unflatten(in);
	}

	/**
	 * One domain/process/metric triple. Its fields are final, and the massage methods return new
	 * entries, so entry objects can be shared between specifiers.
	 */
	private static final class FullAttributeSpecEntry
		implements IMetricSpecifier{
		private final IDomainSpecifier fDomainSpecifier;
		private final IAgentNameSpecifierIgnoringDomain fProcessSpecifier;
		private final AgentMetricSpecifier fAttributeSpecifier;

		/**
		 * Copies the references, so the new entry shares its three specifier objects with the old
		 * one.
		 */
		public FullAttributeSpecEntry(FullAttributeSpecEntry entryToCopy) {
			this.fDomainSpecifier = entryToCopy.fDomainSpecifier;
			this.fProcessSpecifier = entryToCopy.fProcessSpecifier;
			this.fAttributeSpecifier = entryToCopy.fAttributeSpecifier;
			
		}
		
		public FullAttributeSpecEntry(AgentName agent, AgentMetricSpecifier agentMetricSpecifier) {
			// Accepts any domain; only the agent name and metric parts restrict.
			fDomainSpecifier = new MatchAllDomainSpecifier();
			fProcessSpecifier = AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(agent);
			fAttributeSpecifier = agentMetricSpecifier;
		}
		
		public FullAttributeSpecEntry(Metric fullAttributeToMatch,
			boolean allDomains, boolean allHosts, boolean allProcesses, boolean allIDs) throws InvalidRegexException {
			// The domain part comes from the metric's agent name, widened by allDomains. The
			// process part comes from the same name with the other three flags, and the metric
			// part comes from the metric's own agent metric.
			fDomainSpecifier = DomainSpecifier.getDomainSpecifier(
					fullAttributeToMatch.getAgentName(), allDomains);
			fProcessSpecifier = AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(
					fullAttributeToMatch.getAgentName(),
					allHosts, allProcesses, allIDs);
			fAttributeSpecifier = new AgentMetricSpecifier(
					fullAttributeToMatch.getAgentMetric());
		}
		
		public FullAttributeSpecEntry(
				IDomainSpecifier domainSpecifier, IAgentNameSpecifierIgnoringDomain processSpecifier) {
			fDomainSpecifier = domainSpecifier;
			fProcessSpecifier = processSpecifier;
			// Builds the closure of all legal characters plus the segment separator, giving a
			// metric part that accepts any path.
			try {
				RegularExpressionBuilder regExpBuilder = new RegularExpressionBuilder();
				regExpBuilder.appendKleeneClosure(RegularExpressionBuilder.
						getAllLegalCharactersWithSegmentSeparatorExpression());
				fAttributeSpecifier = new AgentMetricSpecifier(regExpBuilder.toString());
			}
			catch(InvalidRegexException bfne) {
				// A fixed pattern that fails to compile is unexpected here; since this constructor
				// declares no checked exception, the failure is wrapped in InternalException.
				throw new InternalException(bfne);
			}
		}
		
		public FullAttributeSpecEntry(AgentName agentName,
			boolean allDomains, boolean allHosts, boolean allProcesses, boolean allIDs) {
			// Delegates to the domain-and-process constructor, so the metric part accepts any
			// path.
			this(DomainSpecifier.getDomainSpecifier(agentName, allDomains),
				AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(
						agentName, allHosts, allProcesses, allIDs));
		}
		
		public FullAttributeSpecEntry(AgentName agentName,
				AgentMetricPrefix esePath,
				boolean allDomains, boolean allHosts, boolean allProcesses, boolean allIDs)
				throws InvalidRegexException {
			// Same domain and process derivation as the metric-based constructor, with the metric
			// part built from the prefix instead.
			fDomainSpecifier = DomainSpecifier.getDomainSpecifier(
					agentName, allDomains);
			fProcessSpecifier = AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(
					agentName, allHosts, allProcesses, allIDs);
			fAttributeSpecifier = new AgentMetricSpecifier(esePath);
		}

		public FullAttributeSpecEntry(IDomainSpecifier domainSpecifier,
				IAgentNameSpecifierIgnoringDomain processSpec,
				AgentMetricSpecifier attributeSpec) {
			fDomainSpecifier = domainSpecifier;
			fProcessSpecifier = processSpec;
			fAttributeSpecifier = attributeSpec;
		}
		
		public FullAttributeSpecEntry(FullMetricSpecifierEntryType fullMetricSpecifierEntry) throws InvalidRegexException {
			// Each part is compiled from the regex string in its XML sub-element; an invalid
			// pattern propagates as InvalidRegexException.
			fDomainSpecifier = DomainSpecifier.getDomainSpecifier(fullMetricSpecifierEntry.getDomainSpecifier().getDomainSpecifierRegExp());
			fProcessSpecifier = AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(fullMetricSpecifierEntry.getProcessSpecifier().getProcessSpecifierRegExp());
			fAttributeSpecifier = AgentMetricSpecifier.getAgentMetricSpecifier(fullMetricSpecifierEntry.getMetricSpecifier().getMetricSpecifierRegExp());			
		}

		@Override
		public IDomainSpecifier getDomainSpecifier(){
			return fDomainSpecifier;
		}
		 
		public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifier(){
			return fProcessSpecifier;
		}

		public AgentMetricSpecifier getAgentMetricSpecifier(){
			return fAttributeSpecifier;
		}
		
		/**
		 * Returns a new entry rather than changing this one, because copies share entry objects.
		 */
		public FullAttributeSpecEntry massageDomainSpecifier(IDomainSpecifier domainSpecifier) {
			return new FullAttributeSpecEntry(domainSpecifier, fProcessSpecifier, fAttributeSpecifier);
		}
		
		/**
		 * Creates a new FullAttributeSpecEntry containing the given domainSpecifier
		 * and the given process specifier, keeping this entry's metric specifier.
		 */
		public FullAttributeSpecEntry massageProcessSpecifier(
				IDomainSpecifier domainSpecifier, IAgentNameSpecifierIgnoringDomain lens){
			// The domain and process parts are both replaced, and the metric part is shared with
			// this entry.
			return new FullAttributeSpecEntry(domainSpecifier, lens, fAttributeSpecifier);
		}
		
				
		/**
		 * @return true if AgentName matches.
		 */
		@Override
		public boolean matchesAgentName(AgentName processToCompare) {
			// The process part is tested only when the domain part has already accepted.
			if (fDomainSpecifier.matchesAgentName(processToCompare) && 
					fProcessSpecifier.matchesAgentName(processToCompare)) {
				return true;
			}
			return false;
		}
		
		/**
		 * Relies on AgentMetricSpecifier.matches(AgentMetric) method.
		 * @return true if attributeToCompare matches
		 */
		@Override
		public boolean matchesAgentMetric(AgentMetric attributeToCompare) {
			return fAttributeSpecifier.matches(attributeToCompare);
		}
		
		/**
		 * @param fullAttributeToTest test
		 * @return true if domain, host and process, and metric name are matched 
		 */
		@Override
		public boolean matchesMetric(Metric fullAttributeToTest){
			// The agent name is tested only when the metric part accepts.
			boolean matches = matchesAgentMetric(fullAttributeToTest.getAgentMetric()) &&
				matchesAgentName(fullAttributeToTest.getAgentName());
			return matches;
		}

		public FullMetricSpecifierEntryType createFullMetricSpecifierTypeFullMetricSpecifierEntry(){
			ObjectFactory objFactory = new ObjectFactory();
			FullMetricSpecifierEntryType fullMetricSpecifierEntryType = objFactory.createFullMetricSpecifierEntryType();
			// Each part converts itself to its XML form; the three results fill the entry element.
			fullMetricSpecifierEntryType.setDomainSpecifier(fDomainSpecifier.createDomainSpecifierType());
			fullMetricSpecifierEntryType.setProcessSpecifier(fProcessSpecifier.createProcessSpecifierType());
			fullMetricSpecifierEntryType.setMetricSpecifier(fAttributeSpecifier.createMetricSpecifierType());

			return fullMetricSpecifierEntryType;
		}

		public String toString() {
			// Parts are separated by three spaces; this text feeds the outer specifier's equals
			// and hashCode.
			return new StringBuilder()
				.append(fDomainSpecifier.getDomainSpecifierURL())
				.append("   ")
				.append(fProcessSpecifier.getAgentNameSpecifierURL())
				.append("   ")
				.append(fAttributeSpecifier.getAttributeSpecifierURL())
				.toString();
		}

		public final void flatten(ObjectOutput out) throws IOException {
			// The write order must match the reads in unflatten.
			out.writeObject(fDomainSpecifier);
			out.writeObject(fProcessSpecifier);
			out.writeObject(fAttributeSpecifier);
		}

		public static FullAttributeSpecEntry unflatten(ObjectInput in)
				throws IOException, ClassNotFoundException {
			// If the stream holds objects of other types, these casts throw ClassCastException.
			IDomainSpecifier domainSpec = (IDomainSpecifier) in.readObject();
			IAgentNameSpecifierIgnoringDomain processSpec = (IAgentNameSpecifierIgnoringDomain) in.readObject();
			AgentMetricSpecifier metricSpec = (AgentMetricSpecifier) in.readObject();
			return new FullAttributeSpecEntry(domainSpec, processSpec, metricSpec);
		}

		@Override
		public void setCaseSensitive(boolean caseSensitive) {
			// The calls reach the same specifier objects that copies of this entry hold.
			fDomainSpecifier.setCaseSensitive(caseSensitive);
			fProcessSpecifier.setCaseSensitive(caseSensitive);
			fAttributeSpecifier.setCaseSensitive(caseSensitive);
		}

		@Override
		public IMetricSpecifier getNewSpecifierForRenamedAgents(IAgentMapper agentMapper) {
			// The domain part is kept; the mapper's result replaces the process part.
			return new MetricSpecifier(fDomainSpecifier,
					agentMapper.getRemappedAgentSpecifier(fDomainSpecifier, fProcessSpecifier),
					fAttributeSpecifier);
		}
		
		@Override
		public IMetricSpecifier getNewSpecifierForRewrittenDomain(IDomainSpecifier spec) {
			// The domain part is replaced, while the process and metric parts stay the same
			// objects.
			return new MetricSpecifier(spec, fProcessSpecifier, fAttributeSpecifier);
		}

		
	}


    @Override
	public IDomainSpecifier getDomainSpecifier() {
		// OR of all entries' domain parts; the pairing of each domain part with its process and
		// metric parts is not carried into the result.
		IDomainSpecifier[] domainSpecifiers = new IDomainSpecifier[fSpecs.length];
		for(int i=0;i<fSpecs.length;i++){
			domainSpecifiers[i] = fSpecs[i].getDomainSpecifier();
		}
		return new BooleanOrDomainSpecifier(domainSpecifiers);
	}


	@Override
	public void setCaseSensitive(boolean caseSensitive) {
		// Applied to each entry in turn; entries shared with copies see the change too.
		for(FullAttributeSpecEntry e : fSpecs){
			e.setCaseSensitive(caseSensitive);
		}
	}

}
