/*
 * Matches an agent name by requiring both a domain specifier and a domain-independent agent-name
 * specifier to accept it, and builds its URL and case sensitivity from the same two parts. It
 * serializes by writing the two specifiers in order, which readExternal reads back in the same
 * order. Equality and hashing use both parts.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AgentNameSpecifier implements IAgentNameSpecifier, Externalizable {

    private static final long serialVersionUID = 2940493103351121906L;
    private IDomainSpecifier fDomainSpecifier;
    private IAgentNameSpecifierIgnoringDomain fProcessSpecifier;

    /**
     * Required by Externalizable; both fields stay null until readExternal fills them, and until
     * then the other methods throw NullPointerException.
     */
    public AgentNameSpecifier() {

    }

    public AgentNameSpecifier(IDomainSpecifier domainSpecifier, IAgentNameSpecifierIgnoringDomain processSpecifier) {
        super();
        fDomainSpecifier = domainSpecifier;
        fProcessSpecifier = processSpecifier;
    }


    public boolean matchesAgentName(AgentName process) {
        boolean matches = fDomainSpecifier.matchesAgentName(process);
        // Short-circuit: the agent-name specifier is not consulted when the domain already fails.
        matches = matches && fProcessSpecifier.matchesAgentName(process);
        return matches;
    }


    public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierWithNoDomain() {
        return fProcessSpecifier;
    }

    public IDomainSpecifier getDomainSpecifier() {
        return fDomainSpecifier;
    }


    public void setCaseSensitive(boolean caseSensitive) {
        // Sets the same flag on both parts so domain and agent name are matched alike.
        fDomainSpecifier.setCaseSensitive(caseSensitive);
        fProcessSpecifier.setCaseSensitive(caseSensitive);
    }


    public String getFullAttributeSpecifierURL() {
        StringBuffer result = new StringBuffer();
        result.append(fDomainSpecifier.getDomainSpecifierURL());
        // The separating space follows only a non-empty domain URL. Example: domain URL "d" and
        // agent URL "a" give "d a ", while an empty domain URL gives "a "; the result always ends
        // in a space.
        if (result.length() > 0) {
            result.append(" ");
        }
        result.append(fProcessSpecifier.getAgentNameSpecifierURL()).append(" ");
        return result.toString();
    }


    public String toString() {
        return "AgentNameSpecifier = DomainSpec: " + fDomainSpecifier + ", AgentNameSpec: " + fProcessSpecifier;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(fDomainSpecifier);
        out.writeObject(fProcessSpecifier);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Order must match writeExternal: domain specifier first, then agent-name specifier.
        fDomainSpecifier = (IDomainSpecifier) in.readObject();
        fProcessSpecifier = (IAgentNameSpecifierIgnoringDomain) in.readObject();
    }

    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        // Combines the two parts with a 31 multiplier, consistent with equals, which compares the
        // same two fields.
        result = PRIME * result + fDomainSpecifier.hashCode();
        result = PRIME * result + fProcessSpecifier.hashCode();
        return result;
    }

    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null) return false;
        // Exact class comparison, so a subclass instance never equals this one.
        if (getClass() != obj.getClass()) return false;
        final AgentNameSpecifier other = (AgentNameSpecifier) obj;
        if (!fDomainSpecifier.equals(other.fDomainSpecifier)) return false;
        if (!fProcessSpecifier.equals(other.fProcessSpecifier)) return false;
        return true;
    }

}
