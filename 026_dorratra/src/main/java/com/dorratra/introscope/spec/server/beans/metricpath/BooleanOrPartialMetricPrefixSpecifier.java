/*
 * Combines agent-level prefix specifiers with OR: a path matches when any member matches, checked
 * in array order and stopping at the first hit. The array is written as one object and read back
 * by the stream constructor. Equality and hashing ignore member order.
 */
package com.dorratra.introscope.spec.server.beans.metricpath;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.server.api.IAgentMetricPrefixSpecifier;
import com.dorratra.util.io.IConstructorExternalizable;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

public class BooleanOrPartialMetricPrefixSpecifier implements IAgentMetricPrefixSpecifier, IConstructorExternalizable
{
	private final IAgentMetricPrefixSpecifier[] fSpecifiers;

	public BooleanOrPartialMetricPrefixSpecifier(ObjectInput in) throws ClassNotFoundException, IOException {
		// Reads the single array object that writeExternal writes.
		fSpecifiers=(IAgentMetricPrefixSpecifier[])in.readObject();
	}

	public BooleanOrPartialMetricPrefixSpecifier( IAgentMetricPrefixSpecifier... specifiers) {
		fSpecifiers = specifiers;
	}
	/// @inheritDoc
	public boolean matchesAgentMetricPrefix(AgentMetricPrefix path)
	{
		for (IAgentMetricPrefixSpecifier element : fSpecifiers)
		{
			if ( element.matchesAgentMetricPrefix(path))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuffer sb= new StringBuffer();
		sb.append('(');
		// Appends every member except the last with " OR ", then adds the last one alone, so there
		// is no trailing separator. Members A, B and C print as (A OR B OR C), and an empty array
		// prints as ().
		for (int i=0; i<fSpecifiers.length-1;i++) {
			sb.append( fSpecifiers[i]).append( " OR ");
		}
		if ( fSpecifiers.length>0){
			sb.append( fSpecifiers[fSpecifiers.length-1]);
		}
		sb.append(')');
		return sb.toString();
	}
	public void setCaseSensitive(boolean caseSensitive) {
		// Case sensitivity is not supported here; the call goes to Assertion.unimplemented and
		// never reaches the members.
		Assertion.unimplemented( Messages.getString("BooleanOrPartialMetricPrefixSpecifier.ClassCaseSensitivityError_Log"));
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(fSpecifiers);
	}
	public boolean equals(Object obj){
		if (obj==this){
			return true;
		}
		if (obj==null){
			return false;
		}
		if (getClass()!=obj.getClass()){
			return false;
		}
		BooleanOrPartialMetricPrefixSpecifier that=(BooleanOrPartialMetricPrefixSpecifier) obj;
		// Equal length plus containsAll makes the comparison ignore order. hashCode adds member
		// hashes onto 31 so that it agrees with this.
		if (this.fSpecifiers.length!=that.fSpecifiers.length){
			return false;
		}
		return Arrays.asList( fSpecifiers).containsAll(Arrays.asList(that.fSpecifiers));
	}
	public int hashCode(){
		final int prime=31;
		int result=prime;
		for ( IAgentMetricPrefixSpecifier spec:fSpecifiers){
			result+=spec.hashCode();
		}
		return result;
	}


}
