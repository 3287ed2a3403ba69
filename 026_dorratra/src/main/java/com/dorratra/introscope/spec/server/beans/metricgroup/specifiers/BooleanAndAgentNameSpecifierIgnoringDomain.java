/*
 * Conjunction of agent-name specifiers that ignore domain: a name matches only if every child
 * matches it, checked in order with an early exit on the first miss. The array constructor and
 * readExternal both refuse null children, so after either has run each array slot holds a
 * specifier. The same AND structure is carried into transaction-trace specifiers by mapping each
 * child and wrapping the results. The text built by getAgentNameSpecifierURL also serves as
 * toString, and no XML process-specifier form is produced.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.agentservice.IAgentClusterService;
import com.dorratra.introscope.xml.binding.ProcessSpecifierType;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.UnimplementedException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

public class BooleanAndAgentNameSpecifierIgnoringDomain implements IAgentNameSpecifierIgnoringDomain,
        Externalizable
{
    private static final long                            serialVersionUID = 5818220409828337860L;

    /**
     * Null between the no-argument constructor and readExternal; Externalizable needs that public
     * no-argument constructor to rebuild instances.
     */
    private IAgentNameSpecifierIgnoringDomain[] fSpecifiers;

    public BooleanAndAgentNameSpecifierIgnoringDomain()
    {
    }

    public BooleanAndAgentNameSpecifierIgnoringDomain(IAgentNameSpecifierIgnoringDomain[] specifiers)
    {
        // Check for nulls.
        for (int i = 0; i < specifiers.length; i++)
        {
            // Checking before copying means a rejected array leaves no instance built; the message
            // names the bad index, e.g. Specifiers[2].
            if (specifiers[i] == null)
            {
                throw new IllegalArgumentException("Specifiers[" + i + "] cannot be null.");
            }
        }
        // Copying means later writes to the caller's array do not change this specifier.
        fSpecifiers = new IAgentNameSpecifierIgnoringDomain[specifiers.length];
        System.arraycopy(specifiers, 0, fSpecifiers, 0, specifiers.length);
    }

    public boolean matchesAgentName(AgentName processToCompare)
    {
        for (int i = 0; i < fSpecifiers.length; i++)
        {
            if (!fSpecifiers[i].matchesAgentName(processToCompare))
            {
                return false;
            }
        }
        return true;
    }

    public void setCaseSensitive(boolean caseSensitive)
    {
        Assertion.unimplemented( Messages.getString( "BooleanAndAgentNameSpecifierIgnoringDomain.ClassCaseSensitivityError_Log") ); //$NON-NLS-1$
    }

    @Override
    public String toString()
    {
        return getAgentNameSpecifierURL();
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeObject(fSpecifiers);
    }

    public IAgentNameSpecifierIgnoringDomain getTransactionTraceAgentSpecifier(
            IAgentClusterService agentClusterService)
    {
        // Slot i of the result comes from child i, so order and length are kept; a child that
        // returns null here makes the constructor throw IllegalArgumentException for that index.
        IAgentNameSpecifierIgnoringDomain[] specs = new IAgentNameSpecifierIgnoringDomain[fSpecifiers.length];
        for (int i = 0; i < specs.length; i++)
        {
            specs[i] = fSpecifiers[i].getTransactionTraceAgentSpecifier(agentClusterService);
        }
        return new BooleanAndAgentNameSpecifierIgnoringDomain(specs);
    }

    public String getAgentNameSpecifierURL()
    {
        final StringBuffer sb = new StringBuffer();
        sb.append('(');
        // Separator only between children: A and B give "(A AND B)", and no children give "()".
        for (int i = 0; i < fSpecifiers.length - 1; i++)
        {
            sb.append(fSpecifiers[i]).append(" AND ");
        }
        if (fSpecifiers.length > 0)
        {
            sb.append(fSpecifiers[fSpecifiers.length - 1]);
        }

        sb.append(')');
        return sb.toString();
    }

    public ProcessSpecifierType createProcessSpecifierType()
    {
        // Throws for every instance, so callers cannot get an XML form from a conjunction.
        throw new UnimplementedException();
    }

    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
    {
        fSpecifiers = (IAgentNameSpecifierIgnoringDomain[]) in.readObject();
        // Rejects the stream with an IOException if any slot is null, the same rule the array
        // constructor enforces with IllegalArgumentException.
        for(int i = 0; i < fSpecifiers.length; i++)
        {
            if (fSpecifiers[i] == null)
		    {
		        throw new IOException("specifier[" + i + "] is null.");
		    }
        }
    }

    @Override
    public boolean equals( Object obj )
    {
        if (obj == this)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        BooleanAndAgentNameSpecifierIgnoringDomain other = (BooleanAndAgentNameSpecifierIgnoringDomain) obj;
        if (fSpecifiers.length != other.fSpecifiers.length)
        {
            return false;
        }
        // Same length plus containment, so child order does not affect equality.
        return Arrays.asList(fSpecifiers).containsAll(Arrays.asList(other.fSpecifiers));
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        // Sum of child hashes plus 31, so reordering children leaves the hash unchanged, as equals
        // requires.
        int result = prime;
        for (IAgentNameSpecifierIgnoringDomain element : fSpecifiers)
        {
            result += element.hashCode();
        }
        return result;
    }
    
}
