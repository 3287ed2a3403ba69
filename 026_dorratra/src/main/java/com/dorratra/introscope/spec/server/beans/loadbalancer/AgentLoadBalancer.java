/*
 * Holds one agent load-balancing rule: an ID, a name, an agent name specifier, agent expressions,
 * collectors and an include or exclude flag. Instances are built either from values or from an
 * ObjectInput stream, which must hold the fields in the order writeExternal writes them. Equality
 * rests on the ID alone, while the static compare methods check content field by field. Static
 * helpers also report whether any rule's specifier matches an agent and list the latched
 * collectors of an include rule.
 */
package com.dorratra.introscope.spec.server.beans.loadbalancer;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.clusters.ConnectedCollector;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllAgentNameSpecifierIgnoringDomain;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AgentLoadBalancer implements IConstructorExternalizable {
    /**
     * A one-element ArrayList used to build the default rule's expression list; it stays mutable
     * like any ArrayList.
     */
    private static class ArraySingleton<E> extends ArrayList<E> {
        public ArraySingleton(E x) {
            super(1);
            this.add(x);
        }
    }

    /**
     * Fallback rule with a null ID, a match-all specifier, the single expression (.*), no
     * collectors and the exclude flag, so toString gives "Default, agent expressions: [(.*)],
     * exclude: []".
     */
    public static final AgentLoadBalancer kDefaultAgentLoadBalancer = new AgentLoadBalancer(null, "Default",
            new MatchAllAgentNameSpecifierIgnoringDomain(), new ArraySingleton<String>("(.*)"),
            new ArrayList<ConnectedCollector>(0), false);

    private final Integer fAgentLoadBalancerID;
    private final String fName;
    private final IAgentNameSpecifierIgnoringDomain fAgentSpec;
    private final List<String> fAgentExpressions;
    private final List<ConnectedCollector> fCollectors;
    private final boolean fIsInclude;

    public AgentLoadBalancer(Integer id, String name, IAgentNameSpecifierIgnoringDomain agentSpec, List<String> agentExpressions,
            List<ConnectedCollector> collectors, boolean isInclude) {
        fAgentLoadBalancerID = id;
        fName = name;
        fAgentSpec = agentSpec;
        // Both lists are copied, so later changes to the caller's lists do not alter this rule;
        // the specifier is kept by reference.
        fAgentExpressions = new ArrayList<String>(agentExpressions);
        fCollectors = new ArrayList<ConnectedCollector>(collectors);
        fIsInclude = isInclude;
    }

    /**
     * Reads the fields in exactly the order writeExternal writes them: ID, name as UTF, specifier,
     * expressions, collectors, flag. Reordering either side breaks the other. The lists are cast
     * unchecked and then copied into fresh ArrayLists.
     */
    @SuppressWarnings("unchecked")
    public AgentLoadBalancer(ObjectInput in) throws IOException, ClassNotFoundException {
        fAgentLoadBalancerID = (Integer) in.readObject();
        fName = in.readUTF();
        fAgentSpec = (IAgentNameSpecifierIgnoringDomain) in.readObject();
        fAgentExpressions = new ArrayList<String>((List<String>) in.readObject());
        fCollectors = new ArrayList<ConnectedCollector>((List<ConnectedCollector>) in.readObject());
        fIsInclude = in.readBoolean();
    }

    public String getName() {
        return fName;
    }

    /**
     * Returns the internal list itself, not a copy, so a caller that changes it changes this rule;
     * getCollectors does the same.
     */
    public List<String> getAgentExpressions() {
        return fAgentExpressions;
    }

    public Integer getAgentLoadBalancerID() {
        return fAgentLoadBalancerID;
    }

    public List<ConnectedCollector> getCollectors() {
        return fCollectors;
    }

    public boolean isInclude() {
        return fIsInclude;
    }

    public boolean isExclude() {
        return ! fIsInclude;
    }

    /**
     * Only the ID is compared, so two rules with the same ID are equal even with different names
     * or collectors. Two rules with null IDs, such as the default rule and any other rule built
     * with a null ID, are also equal. Use the static compare methods to compare content.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof AgentLoadBalancer) {
            AgentLoadBalancer compareTo = (AgentLoadBalancer) obj;
            return fAgentLoadBalancerID == null ? compareTo.fAgentLoadBalancerID == null
                    : fAgentLoadBalancerID.equals(compareTo.fAgentLoadBalancerID);
        }

        return false;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(fName);
        sb.append(", agent expressions: ");
        sb.append(fAgentExpressions.toString());
        sb.append(", ");
        sb.append(fIsInclude ? "include" : "exclude");
        sb.append(": ");
        sb.append(fCollectors.toString());
        return sb.toString();
    }

    /**
     * Consistent with equals: only the ID is hashed, with 0 for a null ID.
     */
    @Override
    public int hashCode() {
        return fAgentLoadBalancerID == null ? 0 : fAgentLoadBalancerID.hashCode();
    }

    /**
     * writeUTF needs a non-null name; the other fields are written as objects.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(fAgentLoadBalancerID);
        out.writeUTF(fName);
        out.writeObject(fAgentSpec);
        out.writeObject(fAgentExpressions);
        out.writeObject(fCollectors);
        out.writeBoolean(fIsInclude);
    }

    public IAgentNameSpecifierIgnoringDomain getAgentSpecifier() {
        return fAgentSpec;
    }

    /**
     * Order-sensitive: the lists match only if both are null, or if they have the same size and
     * each pair at the same index passes compare. For example, [A, B] against [B, A] fails when A
     * and B differ.
     */
    public static boolean compare(List<AgentLoadBalancer> loadBalancers1, List<AgentLoadBalancer> loadBalancers2) {

        if (loadBalancers1 == null) {
            if (loadBalancers2 == null) {
                return true;
            } else
                return false;
        } else if (loadBalancers2 == null) {
            if (loadBalancers1 == null) {
                return true;
            } else
                return false;
        }

        if (loadBalancers1.size() != loadBalancers2.size()) {
            return false;
        }

        for (int i = 0; i < loadBalancers1.size(); i++) {

            AgentLoadBalancer loadBalancer1 = loadBalancers1.get(i);
            AgentLoadBalancer loadBalancer2 = loadBalancers2.get(i);

            if (!compare(loadBalancer1, loadBalancer2)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks the flag, name, specifier, expressions and collectors, and returns false at the first
     * difference. The ID is not compared, so rules with different IDs but the same content match.
     * Both arguments must be non-null.
     */
    public static boolean compare(AgentLoadBalancer lb1, AgentLoadBalancer lb2) {

        if (lb1.isInclude() != lb2.isInclude()) {
            return false;
        }

        // name
        if (!(lb1.getName().equals(lb2.getName()))) {
            return false;
        }

        // agent specs
        if (!compareSpecifiers(lb1.getAgentSpecifier(), lb2.getAgentSpecifier())) {
            return false;
        }

        // agent expressions
        if (!compareExpressions(lb1.getAgentExpressions(), lb2.getAgentExpressions())) {
            return false;
        }

        // collectors
        if (!compareCollectors(lb1.getCollectors(), lb2.getCollectors())) {
            return false;
        }

        return true;

    }

    /**
     * Narrower than compare: it ignores the name and the collector list, so two rules pointing
     * different collectors at the same agents match.
     */
    public static boolean compareSpecifiers(AgentLoadBalancer lb1, AgentLoadBalancer lb2) {

        if (lb1.isInclude() != lb2.isInclude()) {
            return false;
        }

        // agent specs
        if (!compareSpecifiers(lb1.getAgentSpecifier(), lb2.getAgentSpecifier())) {
            return false;
        }

        // agent expressions
        if (!compareExpressions(lb1.getAgentExpressions(), lb2.getAgentExpressions())) {
            return false;
        }

        return true;

    }

    /**
     * Two non-null specifiers match when their getAgentNameSpecifierURL values are equal; two
     * nulls match, while a single null does not.
     */
    private static boolean compareSpecifiers(IAgentNameSpecifierIgnoringDomain spec1, IAgentNameSpecifierIgnoringDomain spec2) {

        if (spec1 == null) {
            if (spec2 == null) {
                return true;
            } else
                return false;
        } else if (spec2 == null) {
            if (spec1 == null) {
                return true;
            } else
                return false;
        }

        if (!(spec1.getAgentNameSpecifierURL().equals(spec2.getAgentNameSpecifierURL()))) {
            return false;
        }

        return true;

    }

    /**
     * Order-insensitive. After the size check, each collector of the first list is looked up in
     * the second with indexOf, which relies on ConnectedCollector.equals, and the entry found must
     * have the same latched flag. Duplicates are not counted: [A, A] against [A, B] matches when A
     * is found with the same latched flag.
     */
    public static boolean compareCollectors(List<ConnectedCollector> includeOrExclude1, List<ConnectedCollector> includeOrExclude2) {

        if (includeOrExclude1 == null) {
            if (includeOrExclude2 == null) {
                return true;
            } else
                return false;
        } else if (includeOrExclude2 == null) {
            if (includeOrExclude1 == null) {
                return true;
            } else
                return false;
        }

        if (includeOrExclude1.size() != includeOrExclude2.size()) {
            return false;
        }

        for (ConnectedCollector collector1 : includeOrExclude1) {
            int index = includeOrExclude2.indexOf(collector1);
            if (index == -1) {
                return false;
            } else {
                ConnectedCollector collector2 = includeOrExclude2.get(index);
                if (collector2.isLatched() != collector1.isLatched()) {
                    return false;
                }
            }

        }

        return true;
    }

    /**
     * Order-sensitive: the lists need equal strings at each index, so ["a.*", "b.*"] against
     * ["b.*", "a.*"] fails.
     */
    public static boolean compareExpressions(List<String> agentExpressions1, List<String> agentExpressions2) {

        if (agentExpressions1 == null) {
            if (agentExpressions2 == null) {
                return true;
            } else
                return false;
        } else if (agentExpressions2 == null) {
            if (agentExpressions1 == null) {
                return true;
            } else
                return false;
        }

        if (agentExpressions1.size() != agentExpressions2.size()) {
            return false;
        }

        for (int i = 0; i < agentExpressions1.size(); i++) {

            String agentRegex1 = agentExpressions1.get(i);
            String agentRegex2 = agentExpressions2.get(i);

            if (!agentRegex1.equals(agentRegex2)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Matches collectors by getHostname and getPort only, ignoring the latched flag; two nulls
     * match, while a single null does not.
     */
    public static boolean compare(ConnectedCollector collector1, ConnectedCollector collector2) {

        if (collector1 == null) {
            if (collector2 == null) {
                return true;
            } else
                return false;
        } else if (collector2 == null) {
            if (collector1 == null) {
                return true;
            } else
                return false;
        }

        if (!collector1.getHostname().equals(collector2.getHostname())) {
            return false;
        }

        if (collector1.getPort() != collector2.getPort()) {
            return false;
        }

        return true;
    }

    /**
     * Returns true as soon as any rule's specifier matches the agent. The flag and expressions are
     * not consulted, so an exclude rule counts too. A null or empty list gives false.
     */
    public static boolean isAgentAffected(List<AgentLoadBalancer> loadBalancers, AgentName agent) {
        if (loadBalancers == null)
            return false;

        for (AgentLoadBalancer alb : loadBalancers) {
            if (alb.getAgentSpecifier().matchesAgentName(agent))
                return true;
        }

        return false;
    }

    /**
     * Builds a new list on each call: it is empty for an exclude rule, and otherwise holds the
     * latched collectors in their list order.
     */
    public static List<ConnectedCollector> getLatchedCollectors(AgentLoadBalancer agentLoadBalancer) {
        List<ConnectedCollector> latchedCollectors = new ArrayList<ConnectedCollector>();

        if (!agentLoadBalancer.isInclude())
            return latchedCollectors;

        List<ConnectedCollector> includedCollectors = agentLoadBalancer.getCollectors();

        for (ConnectedCollector includedCollector : includedCollectors) {
            if (includedCollector.isLatched())
                latchedCollectors.add(includedCollector);
        }

        return latchedCollectors;
    }

}
