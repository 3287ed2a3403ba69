/*
 * Matches an agent name against a list of entries, each pairing a domain specifier with a
 * domain-ignoring name specifier; a name matches when both parts of any one entry match it. Static
 * factories fill the entry array from one pair, from one or more agent names, or by joining the
 * entries of other specifiers. Equality, hashing and toString all come from one text form that
 * joins each entry's domain and name pattern strings. Externalization writes the entry count and
 * then each entry's two specifier objects, and readExternal rebuilds the array in that same order.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllDomainSpecifier;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class AgentNameSpecifier implements Externalizable, IAgentNameSpecifier
{
	private static final long serialVersionUID = -8319592151518108474L;
	
	/**
	 * Stays null after the public no-argument constructor until readExternal fills it, so every
	 * method that reads it needs deserialization to have run first.
	 */
	private FullProcessSpecifierEntry[]fEntries;

	public static AgentNameSpecifier getESEFullProcessSpecifier()
	{
		//return the match-all specifier.
		return getMatchAnyAgentNameSpecifier();
	}
	
	public static AgentNameSpecifier getESEFullProcessSpecifier(IDomainSpecifier domainSpecifier, AgentNameSpecifierIgnoringDomain processSpecifier)
	{
		return new AgentNameSpecifier(domainSpecifier, processSpecifier);
	}
	
	public static AgentNameSpecifier getESEFullProcessSpecifier(AgentName process)
	{
		return new AgentNameSpecifier(process);
	}
	
	public static AgentNameSpecifier getESEFullProcessSpecifier(AgentName[] processes)
	{
		return new AgentNameSpecifier(processes);
	}
	
	public static AgentNameSpecifier getESEFullProcessSpecifier(AgentNameSpecifier[]fullProcessSpecs)
	{
		return new AgentNameSpecifier(fullProcessSpecs);
	}
	
	/**
	 * Each call makes a new instance, but its single entry pairs the match-any domain specifier
	 * with the match-any name specifier from the shared name cache.
	 */
	public static AgentNameSpecifier getMatchAnyAgentNameSpecifier()
	{
		//return the "always-true" specifier
		return new AgentNameSpecifier(DomainSpecifier.getMatchAnyDomainSpecifier(), AgentNameSpecifierIgnoringDomain.getMatchAnyAgentNameSpecifier());
	}
	
	
	
	public AgentNameSpecifier() { }

	/**
	 * Joins entries in argument order: specifiers with 2 and 1 entries give 3 entries. The entry
	 * objects are shared, not copied, which is harmless because their fields are final. An empty
	 * argument array gives zero entries, and such a specifier matches nothing.
	 */
	private AgentNameSpecifier(AgentNameSpecifier[] fullProcessSpecs)
	{
		// process each specifier in the list of specifiers
		List newList = new LinkedList();
		for (AgentNameSpecifier element : fullProcessSpecs)
		{
			newList.addAll(Arrays.asList(element.fEntries));
		}
		fEntries = (FullProcessSpecifierEntry[])newList.toArray(new FullProcessSpecifierEntry[0]);
	}

	private AgentNameSpecifier(IDomainSpecifier domainSpec, AgentNameSpecifierIgnoringDomain processSpec)
	{
		fEntries = new FullProcessSpecifierEntry[] {new FullProcessSpecifierEntry(domainSpec, processSpec)};
	}
	
	private AgentNameSpecifier(AgentName process)
	{
		fEntries = new FullProcessSpecifierEntry[] {new FullProcessSpecifierEntry(process)};
	}
	
	/**
	 * One entry per name, and each entry accepts any domain; a zero-length array gives an empty
	 * specifier.
	 */
	private AgentNameSpecifier(AgentName[]processes)
	{
		assert processes != null;
		fEntries = new FullProcessSpecifierEntry[processes.length];
		for(int i=0;i<processes.length;i++) {
			fEntries[i] = new FullProcessSpecifierEntry(processes[i]);
		}
	}
	
	/*package*/ AgentNameSpecifier(FullProcessSpecifierEntry[] entries)
	{
		// Keeps the caller's array itself, so later writes to that array by the caller show
		// through here.
		fEntries = entries;
	}
	
	public int getEntryCount()
	{
		return fEntries.length;
	}
	public IDomainSpecifier getDomainSpecifierByIndex(int index)
	{
		return fEntries[index].getDomainSpecifier();
	}
	
	public IAgentNameSpecifierIgnoringDomain getProcessSpecifierByIndex(int index)
	{
		return fEntries[index].getAgentNameSpecifier();
	}
	
	
	
	/**
	 * Works as a logical OR over entries and stops at the first one that matches; with no entries
	 * it returns false.
	 */
	public boolean matchesAgentName(AgentName processToCompare)
	{
		for (int i = 0; i < getEntryCount(); i++)
		{
			if (fEntries[i].matchesAgentName(processToCompare))
			{
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Entries are joined with one space, and each entry puts three spaces between its domain and
	 * name patterns, for example "D1   N1 D2   N2". This string is the identity used by equals and
	 * hashCode, so entry order matters.
	 */
	public String getFullProcessSpecifierURL()
	{
		StringBuffer result = new StringBuffer();
		for(int i=0;i<fEntries.length;i++){
			if (i!=0) {
				result.append(" ");
			}
			result.append(fEntries[i].toString());
		}
		return result.toString();
	}
	

	public String toString()
	{
		return getFullProcessSpecifierURL();
	}
	
	public int hashCode()
	{
		return getFullProcessSpecifierURL().hashCode();
	}
		
	public boolean equals(Object o)
	{
		if (o instanceof AgentNameSpecifier)
		{
			AgentNameSpecifier spec = (AgentNameSpecifier)o;

			return getFullProcessSpecifierURL().equals(spec.getFullProcessSpecifierURL());
		}
		return false;
	}
	
	/* Stateful persistence methods */
	
	final public void writeExternal(ObjectOutput out) throws IOException 
	{
		// Stream layout is an int count followed by two objects per entry; readExternal must
		// consume exactly this sequence.
		int listLength = fEntries.length;
		out.writeInt(listLength);
		for(int i=0;i<listLength;i++) {
			fEntries[i].flatten(out);
		}
	}

	final public void readExternal(ObjectInput in) throws IOException,
														  ClassNotFoundException
	{
		int listLength = in.readInt();
		fEntries = new FullProcessSpecifierEntry[listLength];
		for(int i=0;i<listLength;i++) {
			fEntries[i] = FullProcessSpecifierEntry.unflatten(in);
		}
	}
	
	/**
	 * Immutable pair of specifiers. Matching needs both parts to accept the same name.
	 */
	static final class FullProcessSpecifierEntry {
		private final IDomainSpecifier fDomainSpecifier;
		private final IAgentNameSpecifierIgnoringDomain fProcessSpecifier;
		
		public FullProcessSpecifierEntry(IDomainSpecifier domainSpecifier, IAgentNameSpecifierIgnoringDomain processSpecifier) {
			fDomainSpecifier = domainSpecifier;
			fProcessSpecifier = processSpecifier;
		}
		
		/**
		 * Accepts any domain and takes its name part from the cached factory, which matches host,
		 * process and agent name exactly.
		 */
		public FullProcessSpecifierEntry(AgentName agentName) {
			fDomainSpecifier = new MatchAllDomainSpecifier();
			fProcessSpecifier = AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(agentName);
		}

		public IDomainSpecifier getDomainSpecifier() { return fDomainSpecifier; }
		public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifier() { return fProcessSpecifier; }
		
		public boolean matchesAgentName(AgentName processToCompare)
		{
			if (fDomainSpecifier.matchesAgentName(processToCompare)
				&& fProcessSpecifier.matchesAgentName(processToCompare))
			{
				return true;
			}
			return false;
		}

		public String toString() {
			// String.valueOf turns a null domain pattern into the text "null" instead of failing;
			// the name pattern gets no such guard.
			return new StringBuilder(String.valueOf(fDomainSpecifier.getDomainSpecifierURL())).append("   ").append(fProcessSpecifier.getAgentNameSpecifierURL()).toString();
		}
		
/* Stateful persistence methods */
	    public final void flatten(ObjectOutput out) throws IOException 
	    {
			// Domain first, then name; unflatten reads them back in this order, so the two must
			// change together.
			out.writeObject(fDomainSpecifier);
			out.writeObject(fProcessSpecifier);
	    }
	    
		public static FullProcessSpecifierEntry unflatten(ObjectInput in) throws IOException, ClassNotFoundException {
			IDomainSpecifier domainSpec = (IDomainSpecifier)in.readObject();
			IAgentNameSpecifierIgnoringDomain processSpec = (IAgentNameSpecifierIgnoringDomain)in.readObject();
			return new FullProcessSpecifierEntry(domainSpec, processSpec);
		}
	}
}
