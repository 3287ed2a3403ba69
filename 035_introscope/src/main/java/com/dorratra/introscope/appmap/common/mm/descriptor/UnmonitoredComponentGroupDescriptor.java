/*
 * Decides whether a socket metric belongs to an unmonitored component group by parsing a name
 * segment of the form "System <host> on port <port>" and testing the host and port against two
 * pluggable filters. Constructors either build a placeholder bootstrap bundle or take one from the
 * caller, and they reject null filters. Clone constructors reuse the source's filter objects.
 * Serialization writes the superclass state, then the host filter, then the port filter, and
 * reading must follow the same order. Nested classes supply host filters (any host, a name list)
 * and port filters (any port, a single port, an inclusive range).
 */
package com.dorratra.introscope.appmap.common.mm.descriptor;

import com.dorratra.introscope.appmap.common.mm.type.UnmonitoredComponentGroupItemType;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.descriptor.AESEBundledDescriptor;
import com.dorratra.introscope.spec.server.descriptor.AESEDescriptor;
import com.dorratra.introscope.spec.server.descriptor.BundlePlaceholderBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptor;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class UnmonitoredComponentGroupDescriptor extends AESEBundledDescriptor implements ITriageMapConstructDescriptor {
	/**
	 * True only after the public four-argument constructor finishes; clones, the deprecated
	 * constructor, the no-argument constructor and readExternal all leave it false, because it is
	 * neither copied nor serialized.
	 */
	private boolean fIsPlaceHolderBundleSet = false;
	/**
	 * Both filters stay null after the no-argument constructor until readExternal assigns them.
	 */
	private IHostFilter fHostFilter;
	private IPortFilter fPortFilter;
	// Matches segments like "System <host> on port <port>"; group 2 is the host, group 4 the port
	private final Pattern fSocketMetricPattern = Pattern.compile("(System[\\s]+)([^\\s]*)([\\s]+on[\\s]+port[\\s]+)(\\d+)");

	/**
	 * Creates a placeholder bootstrap descriptor with the same names and the group item type, then
	 * passes it on; the protected constructor uses only its module id.
	 */
	public UnmonitoredComponentGroupDescriptor(LocalizedStringMap names, boolean initiallyActive, IHostFilter hostFilter, IPortFilter portFilter) throws BadlyFormedNameException, ESEDescriptorException {
		this(names, initiallyActive, 
			 new BundlePlaceholderBootstrapDescriptor(names, true, UnmonitoredComponentGroupItemType.kUnmonitoredComponentGroupItemType), 
			 UnmonitoredComponentGroupItemType.kUnmonitoredComponentGroupItemType, hostFilter, portFilter);
			 
		// Set here rather than in the delegated constructor, so subclasses using the protected
		// constructor keep the flag false.
		fIsPlaceHolderBundleSet = true;
	}
	
	/**
	 * Lets subclasses supply their own bundle and item type; throws ESEDescriptorException if
	 * either filter is null.
	 */
	protected UnmonitoredComponentGroupDescriptor(LocalizedStringMap names, boolean initiallyActive, AESEBundledDescriptor bundleDescriptor, ItemType type, IHostFilter hostFilter, IPortFilter portFilter) throws BadlyFormedNameException, ESEDescriptorException {
		super(names, initiallyActive, bundleDescriptor.getModuleID(), type);
		validateAndinitialize(hostFilter, portFilter);
	}
	
	/**
	 * The new names go to the superclass, while the filters are shared with the source by
	 * reference.
	 */
	private UnmonitoredComponentGroupDescriptor(LocalizedStringMap newNames, UnmonitoredComponentGroupDescriptor toClone) throws BadlyFormedNameException {
		super(newNames, toClone);
		initializeClone(toClone);
	}
	
	/**
	 * Moves the copy to another owning module; the filter objects are still shared with the
	 * source.
	 */
	private UnmonitoredComponentGroupDescriptor(ESEModuleID newOwningModuleID, UnmonitoredComponentGroupDescriptor toClone) {
		super(newOwningModuleID, toClone);
		initializeClone(toClone);
	}
	
	private UnmonitoredComponentGroupDescriptor(UnmonitoredComponentGroupDescriptor toClone) {
		super(toClone);
		initializeClone(toClone);
	}
	
	/**
	 * @deprecated Use UnmonitoredComponentGroupDescriptor(LocalizedStringMap names, boolean initiallyActive, IHostFilter hostFilter, IPortFilter portFilter) 
	 */
	@Deprecated
	public UnmonitoredComponentGroupDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, IHostFilter hostFilter, IPortFilter portFilter) throws BadlyFormedNameException, ESEDescriptorException {
		// Validates filters the same way as the other public constructor, but never sets the
		// placeholder flag.
		super(bootstrapDescriptor);
		validateAndinitialize(hostFilter, portFilter);
	}
	
	/**
	 * Externalizable needs a public no-argument constructor; the state is filled in afterwards by
	 * readExternal.
	 */
	public UnmonitoredComponentGroupDescriptor() {
	}
	
	/**
	 * The host filter is checked first, so when both are null the message names the host filter.
	 */
	private void validateAndinitialize(IHostFilter hostFilter, IPortFilter portFilter) throws ESEDescriptorException {
		if (hostFilter == null) {
			throw new ESEDescriptorException("Host filter is null");
		}
		
		if (portFilter == null) {
			throw new ESEDescriptorException("Port filter is null");
		}
		
		initialize(hostFilter, portFilter);
	}
	
	private void initialize(IHostFilter hostFilter, IPortFilter portFilter) {
		this.fHostFilter = hostFilter;
		this.fPortFilter = portFilter;
	}
	
	/**
	 * Copies references, not the filters, so a change to a mutable filter is seen by both
	 * descriptors.
	 */
	private void initializeClone(UnmonitoredComponentGroupDescriptor toClone) {
		initialize(toClone.getHostFilter(), toClone.getPortFilter());
	}
	
	public IBundledDescriptor generateSafeClone(ESEModuleID moduleID) {
		return new UnmonitoredComponentGroupDescriptor(moduleID, this);
	}
	
	public String getTypeNameSingularLocalizationKey() {
		return "Unmonitored_Component_Group_Noun";
	}

	public String getTypeNamePluralLocalizationKey() {
		return "Unmonitored_Component_Groups_Noun";
	}
	
	public ItemType getType() {
		return UnmonitoredComponentGroupItemType.kUnmonitoredComponentGroupItemType;
	}

	public AESEDescriptor generateSafeClone() {
		return new UnmonitoredComponentGroupDescriptor(this);
	}

	public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException {
        return new UnmonitoredComponentGroupDescriptor(newName, this);
	}

	public IHostFilter getHostFilter() {
		return fHostFilter;
	}
	
	public IPortFilter getPortFilter() {
		return fPortFilter;
	}

	public boolean isPlaceHolderBundleSet() {
		return fIsPlaceHolderBundleSet;
	}
	
	/**
	 * Evaluates if the agent socket metric is matching the definition of this bundle descriptor 
	 */
	public boolean matchesAgentSocketMetric(Metric agentSocketMetric) throws NumberFormatException {
		// Only the last segment of the agent metric prefix is tested, and it must match the whole
		// pattern.
		return matchesSocketMetricSegment(agentSocketMetric.getAgentMetric().getAgentMetricPrefix().getLastSegment());
	}
	
	/**
	 * Uses matches(), not find(), so the whole string must fit: "System db01 on port 1521" gives
	 * host "db01" and port 1521, while "System db01 on port 1521 x" returns false. The host group
	 * may be empty, as in "System  on port 80" with two spaces.
	 */
	public boolean matchesSocketMetricSegment(String socketMetricName) throws NumberFormatException {
		Matcher m = fSocketMetricPattern.matcher(socketMetricName);
		if (m.matches()) {
			String hostIdentifier = m.group(2);		
			Integer port = null;
			
			try {
				// The digits-only group cannot hold a sign, but a value such as "99999999999"
				// overflows int, so valueOf throws and the exception reaches the caller.
				port = Integer.valueOf(m.group(4));		
			} catch (NumberFormatException e) {
				port = new Integer(-1);
				throw e;
			}
			
			// The port filter is asked only when the host filter accepts, because &&
			// short-circuits.
			if (fHostFilter.match(hostIdentifier) && fPortFilter.match(port)) {
				return true;
			}
		}
		
		return false;
				
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Write order must stay in step with readExternal, which reads the two filters back in
		// this order.
		super.writeExternal(out);
		
		out.writeObject(fHostFilter);
		out.writeObject(fPortFilter);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		
		// The casts throw ClassCastException if the stream holds another type at these positions.
		fHostFilter = (IHostFilter)in.readObject();
		fPortFilter = (IPortFilter)in.readObject();
	}

	public static interface IHostFilter {
		public boolean match(String hostIdentifier);
	}
	
	/**
	 * Stateless, so nothing is written or read; the implicit public constructor serves
	 * Externalizable.
	 */
	public static class AnyHostFilter implements IHostFilter, Externalizable {

		public boolean match(String hostIdentifier) {
			return true;
		}

		public void writeExternal(ObjectOutput out) throws IOException {
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		}	
	}
	
	/**
	 * Matches by exact, case-sensitive equality against the stored names, which keep their
	 * insertion order.
	 */
	public static class HostNameListFilter implements IHostFilter, Externalizable {
		private List<String> fHostNames = new ArrayList();
		private static final String kCommaDelim = ",";

		public HostNameListFilter() {
		}
		
		/**
		 * Null entries are dropped and the others are trimmed, so " web1 " is stored as "web1".
		 */
		public HostNameListFilter(List<String> hostNames) {
			Assertion.wilyAssert(hostNames != null, "hostnames list is null");
			
			for (String hostName : hostNames) {
				if (hostName != null) fHostNames.add(hostName.trim());
			}
		}
		
		/**
		 * String.split drops trailing empty pieces, so "a, b," gives ["a","b"], while "a,,b" keeps
		 * an empty name between them.
		 */
		public HostNameListFilter(String commaSeparatedHostNames) {
			Assertion.wilyAssert(commaSeparatedHostNames != null, "Comma separated hostname list is null");
			try {
				String[] hostNames = commaSeparatedHostNames.split(kCommaDelim);
				
				for (String hostName : hostNames) {
					fHostNames.add(hostName.trim());
				}
			} catch (PatternSyntaxException e) {}
		}

		public boolean match(String hostIdentifier) {
			// The host parsed from a metric never contains whitespace, so trimming stored names
			// lets them compare equal.
			return fHostNames.contains(hostIdentifier);
		}
		
		public List<String> getHostNameList() {
			// A read-only view of the current list; readExternal swaps in a new list object that
			// an earlier view will not show.
			return Collections.unmodifiableList(fHostNames);
		}
		
		public String getCommaSeparatedHostNames() {
			// Joins with bare commas, so ["a","b"] gives "a,b", and an empty list gives "". The
			// string constructor turns this back into the same list unless a name contains a
			// comma.
			StringBuilder builder = new StringBuilder();
			boolean first = true;
			
			for (String hostName :fHostNames) {
				if (!first) {
					builder.append(kCommaDelim);
				}
				builder.append(hostName);
				first = false;
			}
			
			return builder.toString();
		}


		/*
		 * @name hashCode 
		 * @parameters none
		 * @return hashcode value of this class
		 * @description java hashcode convention
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Based only on the list, which matches equals; the same names in another order give
			// another hash.
			result = prime * result + ((fHostNames == null) ? 0 : fHostNames.hashCode());
			return result;
		}

		/*
		 * @name equals
		 * @parameters object
		 * @return boolean whether objects are equal
		 * @description java equals convention
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final HostNameListFilter other = (HostNameListFilter) obj;
			if (fHostNames == null) {
				if (other.fHostNames != null)
					return false;
			} else if (!fHostNames.equals(other.fHostNames))
				return false;
			return true;
		}

		/*
		 * @name writeExternal 
		 * @parameters ObjectOutput
		 * @description implements Externalizable writeExternal
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(fHostNames);
		}

		/*
		 * @name readExternal 
		 * @parameters ObjectInput
		 * @description implements Externalizable readExternal
		 */
		@SuppressWarnings("unchecked")
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			// Replaces the whole list with the deserialized one, dropping any names added before.
			fHostNames =(List<String>)in.readObject();
		}
	}
	
	public static interface IPortFilter {
		public boolean match(Integer port);
	}
	
	/**
	 * Accepts every port, including null, and serializes no state.
	 */
	public static class AnyPortFilter implements IPortFilter, Externalizable {

		public boolean match(Integer port) {
			return true;
		}
		
		public void writeExternal(ObjectOutput out) throws IOException {
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		}
	}
	
	public static class SpecificPortFilter implements IPortFilter, Externalizable {
		private Integer fPort;
		
		public SpecificPortFilter() {
		}
		
		/**
		 * A null port is stored as Integer.MIN_VALUE, which no parsed port can equal, so such a
		 * filter never matches a metric.
		 */
		public SpecificPortFilter(Integer port) {
			if (port != null) {
				fPort = port;
			} else {
				fPort = new Integer(Integer.MIN_VALUE);
			}
		}
		
		public boolean match(Integer port) {
			// Compares by Integer value; a null argument gives false, and fPort is null after the
			// no-argument constructor until readExternal runs.
			return fPort.equals(port);
		}
		
		public Integer getPort() {
			return fPort;
		}
		
		/*
		 * @name hashCode
		 * @parameters none
		 * @return int hashcode
		 * @description java hashcode convention
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((fPort == null) ? 0 : fPort.hashCode());
			return result;
		}

		/*
		 * @name equals
		 * @parameters obj
		 * @return boolean whether equals
		 * @description java equals convention
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final SpecificPortFilter other = (SpecificPortFilter) obj;
			if (fPort == null) {
				if (other.fPort != null)
					return false;
			} else if (!fPort.equals(other.fPort))
				return false;
			return true;
		}

		/*
		 * @name writeExternal
		 * @parameters out
		 * @description implements Externalizable writeExternal
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(fPort);
		}

		/*
		 * @name readExternal
		 * @parameters in
		 * @description implements Externalizable readExternal
		 */
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			fPort = (Integer)in.readObject();
		}
	}
	
	public static class PortRangeFilter implements IPortFilter, Externalizable {
		private Integer fStartPort;
		private Integer fEndPort;
		
		public PortRangeFilter() {
		}
		
		/**
		 * Bounds are inclusive: (80, 90) accepts 80 and 90. Null or reversed bounds, such as
		 * (8080, 80), collapse to MIN_VALUE..MIN_VALUE, which no non-negative port falls in.
		 */
		public PortRangeFilter(Integer startPort, Integer endPort) {
			Assertion.wilyAssert(startPort != null && endPort != null, "null port values");
			Assertion.wilyAssert(startPort <= endPort, "Start port should be less than or equeal to end port");
			
			if (startPort != null && endPort != null && (startPort <= endPort)) {
				fStartPort = startPort;
				fEndPort = endPort; 
			} else {
				fStartPort = Integer.MIN_VALUE;
				fEndPort = Integer.MIN_VALUE;
			}
		}
		
		public boolean match(Integer port) {
			// Unboxing makes a null argument, or null bounds left by the no-argument constructor,
			// throw NullPointerException.
			if ((port >= fStartPort) && (port <= fEndPort)) {
				return true;
			}
			
			return false;
		}
		
		public Integer getStartPort() {
			return fStartPort;
		}
		
		public Integer getEndPort() {
			return fEndPort;
		}
		
       /*
		 * @name hashCode
		 * @parameters none
		 * @return int hashcode
		 * @description java hashcode convention
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// End port is folded in first, then start port, so (1, 2) and (2, 1) hash differently.
			result = prime * result + ((fEndPort == null) ? 0 : fEndPort.hashCode());
			result = prime * result + ((fStartPort == null) ? 0 : fStartPort.hashCode());
			return result;
		}

		/*
		 * @name equals
		 * @parameters obj
		 * @return boolean whether equals
		 * @description java equals convention
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final PortRangeFilter other = (PortRangeFilter) obj;
			if (fEndPort == null) {
				if (other.fEndPort != null)
					return false;
			} else if (!fEndPort.equals(other.fEndPort))
				return false;
			if (fStartPort == null) {
				if (other.fStartPort != null)
					return false;
			} else if (!fStartPort.equals(other.fStartPort))
				return false;
			return true;
		}

		/*
		 * @name writeExternal
		 * @parameters out
		 * @description implements Externalizable writeExternal
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			// Start is written before end, and readExternal reads them back in that order.
			out.writeObject(fStartPort);
			out.writeObject(fEndPort);
		}

		/*
		 * @name readExternal
		 * @parameters in
		 * @description implements Externalizable readExternal
		 */
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			fStartPort = (Integer)in.readObject();
			fEndPort = (Integer)in.readObject();
		}
	}
}
