/*
 * Matches metrics through three parts held as fields: a domain specifier and an agent name
 * specifier that together decide matchesAgentName, and an agent metric specifier that decides
 * matchesAgentMetric. A metric or tree item must pass both. Rewriting methods never change the
 * instance; each builds a new MetricSpecifier that swaps one part. Helper methods parse the agent
 * metric specifier's text into display strings, a prefix and a metric name, and serialization
 * handles the three parts in a fixed order.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup.specifiers;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.metric.RegularExpressionBuilder;
import com.dorratra.introscope.spec.server.AgentMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentMapper;
import com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.introscope.spec.server.descriptor.MetricIntrinsics;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Specifies a set of metrics by a domain specifier, an agent name specifier
 * and an agent metric specifier.
 */
public class MetricSpecifier implements IMetricSpecifier, IMetricTreeItemSpecifier, Externalizable {
    private static final long serialVersionUID = -7817920306851453431L;
    
    /**
     * All three are null after the no-arg constructor until readExternal runs, while the matching,
     * hashing and equality methods dereference them.
     */
    private IDomainSpecifier fDomainSpecifier;
    private IAgentNameSpecifierIgnoringDomain fProcessSpecifier;
    private IAgentMetricSpecifier fMetricSpecifier;
    
    public MetricSpecifier() {}
    
    public MetricSpecifier(IDomainSpecifier domainSpecifier, IAgentNameSpecifierIgnoringDomain processSpecifier, IAgentMetricSpecifier metricSpecifier)
    {
        fDomainSpecifier = domainSpecifier;
        fProcessSpecifier = processSpecifier;
        fMetricSpecifier = metricSpecifier;
    }
    
    /**
     * Exact domain and exact agent come from the prefix's agent name. The prefix's agent metric
     * path is converted from clear text to a regular expression, and regexSuffix is appended
     * unchanged, so the suffix must already be regex syntax.
     */
    public MetricSpecifier(MetricPrefix prefix, String regexSuffix) throws BadlyFormedNameException {
        this(   new MatchExactDomainSpecifier(prefix.getAgentName().getDomain()),
                new MatchExactAgentNameSpecifier(prefix.getAgentName()),
                new AgentMetricSpecifier(RegularExpressionBuilder.convertClearTextToRegExp(prefix.getAgentMetricPrefix().getPathURL()) + regexSuffix));
    }	

    /**
     * Pairs metricSpec in a BooleanAndMetricSpecifier with a specifier whose agent-name and
     * agent-metric parts are the MatchAll specifiers, leaving visibleDomainsSpec as the added
     * restriction.
     */
    public static final IMetricSpecifier getDomainConstrainedMetricSpecifier(IDomainSpecifier visibleDomainsSpec,IMetricSpecifier metricSpec) {
        IMetricSpecifier domainMetricSpecifier = new MetricSpecifier(visibleDomainsSpec, 
                new MatchAllAgentNameSpecifierIgnoringDomain(), 
                new MatchAllAgentMetricSpecifier());
        
        return new BooleanAndMetricSpecifier(domainMetricSpecifier, metricSpec);
    }


    @Override
    public boolean matchesMetric(Metric metric) {
        // Short-circuits, so the agent metric is checked only after the agent name passes.
        if(matchesAgentName(metric.getAgentName()) && matchesAgentMetric(metric.getAgentMetric())) {
            return true;
        }
        return false;
    }

    @Override
    public boolean matchesAgentName(AgentName process) {
        // Both the domain part and the agent part must accept the same AgentName.
        if(fDomainSpecifier.matchesAgentName(process) && fProcessSpecifier.matchesAgentName(process)) {
            return true;
        }
        return false;
    }

    @Override
    public IMetricSpecifier getNewSpecifierForRenamedAgents(IAgentMapper agentMapper) {
        // Keeps the domain and metric parts. The mapper is given both the domain and agent parts
        // and returns the agent specifier used in the copy.
        return new MetricSpecifier(fDomainSpecifier, agentMapper.getRemappedAgentSpecifier(fDomainSpecifier, fProcessSpecifier), fMetricSpecifier);
    }

    @Override
    public IMetricSpecifier getNewSpecifierForRewrittenDomain(IDomainSpecifier spec) {
        return new MetricSpecifier(spec, fProcessSpecifier, fMetricSpecifier);
    }

    @Override
    public IMetricTreeItemSpecifier getRemappedMetricTreeItemSpecifier(IAgentMapper agentMapper) {
        // the remapped specifier matches items in any domain

        return new MetricSpecifier(new MatchAllDomainSpecifier(), agentMapper.getRemappedAgentSpecifier(fDomainSpecifier, fProcessSpecifier), fMetricSpecifier);
    }

    
    @Override
    public boolean matchesItem(IAgentMetricTreeItem item) {
        
        // Non-metric tree items never match. For metric items the agent comes from item.getAgent()
        // and the agent metric from the MetricIntrinsics cast, so a metric item that is not a
        // MetricIntrinsics throws ClassCastException.
        if(item.isMetric()) {
            Metric metric = ((MetricIntrinsics) item).getMetric();
            
            if(matchesAgentName(item.getAgent()) && matchesAgentMetric(metric.getAgentMetric())) {
                return true;
            }
            return false;
        }
        
        return false;
    }
    

    @Override
    public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierWithNoDomain() {
        return fProcessSpecifier;
    }

    @Override
    public boolean matchesAgentMetric(AgentMetric attribute) {
        // Tests the listed concrete types in order and calls matches on the cast reference; any
        // other implementation falls through to the interface call.
        if (fMetricSpecifier instanceof AgentMetricSpecifier) {
            return ((AgentMetricSpecifier)fMetricSpecifier).matches(attribute);
        }else if(fMetricSpecifier instanceof AttributeTypeMetricSpecifier){
            return ((AttributeTypeMetricSpecifier)fMetricSpecifier).matches(attribute);
        }else if(fMetricSpecifier instanceof MatchAgentMetricNameSpecifier){
            return ((MatchAgentMetricNameSpecifier)fMetricSpecifier).matches(attribute);
        }else if(fMetricSpecifier instanceof AnyNumericalAgentMetricSpecifier){
            return ((AnyNumericalAgentMetricSpecifier)fMetricSpecifier).matches(attribute);
        }else if(fMetricSpecifier instanceof MatchAgentMetricPrefixChildrenMetricSpecifier){
            return ((MatchAgentMetricPrefixChildrenMetricSpecifier)fMetricSpecifier).matches(attribute);
        }else if(fMetricSpecifier instanceof MatchAllAgentMetricSpecifier){
            return ((MatchAllAgentMetricSpecifier)fMetricSpecifier).matches(attribute);
        }else if(fMetricSpecifier instanceof MatchExactAgentMetricSpecifier){
            return ((MatchExactAgentMetricSpecifier)fMetricSpecifier).matches(attribute);
        }else if(fMetricSpecifier instanceof ExcludeDontAggregate){
            return ((ExcludeDontAggregate)fMetricSpecifier).matches(attribute);
        }else{
            return fMetricSpecifier.matches(attribute);	
        }
    }
    
    @Override
    public IDomainSpecifier getDomainSpecifier(){
        return fDomainSpecifier;
    }

    @Override
    public void setCaseSensitive(boolean caseSensitive) {
        // Sends the flag to all three parts, so domain, agent and metric matching change together.
        fDomainSpecifier.setCaseSensitive(caseSensitive);
        fProcessSpecifier.setCaseSensitive(caseSensitive);
        fMetricSpecifier.setCaseSensitive(caseSensitive);
    }
    
    /**
     * Joins domain, agent and metric text with spaces, but skips the space after the domain when
     * its URL is empty. For example, an empty domain with agent text A and metric text M gives "A
     * M".
     */
    public String getFullAttributeSpecifierURL() {
        StringBuffer result = new StringBuffer();
        result.append(fDomainSpecifier.getDomainSpecifierURL());
        if(result.length() > 0) {
            result.append(" ");
        }
        result.append(fProcessSpecifier.getAgentNameSpecifierURL()).append(" ");
        result.append(fMetricSpecifier);
        return result.toString();
    }

    public String getFullPathURL() {
        StringBuffer result = new StringBuffer();
        result.append(fProcessSpecifier.getAgentNameSpecifierURL()).append("|");
        // The pattern matches a single backslash, so every backslash is dropped from the metric
        // text; agent text A with metric text X\|Y:Z gives A|X|Y:Z.
        result.append(fMetricSpecifier.toString().replaceAll("\\\\", ""));
        return result.toString();
    }

    public AgentMetricPrefix getAgentMetricPrefix() throws BadlyFormedNameException {
        // Uses the unescaped metric text up to the last colon, so Backends|DB:Count gives
        // Backends|DB; text without a colon is used whole.
        String agentMetricPath = fMetricSpecifier.toString().replaceAll("\\\\", "");
        int metricStart = agentMetricPath.lastIndexOf(':');
        if(metricStart > -1) {
            agentMetricPath = agentMetricPath.substring(0, metricStart);
        }
        return AgentMetricPrefix.getAgentMetricPrefix(agentMetricPath);
    }

    public String getMetricName() {
        // Keeps what follows the last colon, so Backends|DB:Count gives Count; text without a
        // colon is returned whole.
        String result = fMetricSpecifier.toString().replaceAll("\\\\", "");
        int metricStart = result.lastIndexOf(':');
        if(metricStart > -1) {
            result = result.substring(metricStart + 1);
        }
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same three fields that equals compares, so equal specifiers hash alike.
        result = prime * result + fMetricSpecifier.hashCode();
        result = prime * result + fProcessSpecifier.hashCode();
        result = prime * result + fDomainSpecifier.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null)
            return false;
        // Exact class match means a subclass such as NoRemapMetricSpecifier or
        // MatchMetricNameSpecifier never equals a plain MetricSpecifier holding the same three
        // parts.
        if (getClass() != obj.getClass())
            return false;

        final MetricSpecifier other = (MetricSpecifier) obj;
        if (!fMetricSpecifier.equals(other.fMetricSpecifier))
            return false;
        if (!fProcessSpecifier.equals(other.fProcessSpecifier))
            return false;
        return fDomainSpecifier.equals(other.fDomainSpecifier);
    }
    
    @Override
    public String toString()
    {
        return "NewSpecifier = DomainSpec: " + fDomainSpecifier + ", AgentNameSpec: " + fProcessSpecifier + ", AgentMetricSpec: " + fMetricSpecifier;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // The order is domain, agent, metric. readExternal reads and casts in the same order, so
        // the two methods must change together.
        out.writeObject(fDomainSpecifier);
        out.writeObject(fProcessSpecifier);
        out.writeObject(fMetricSpecifier);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        fDomainSpecifier = (IDomainSpecifier)in.readObject();
        fProcessSpecifier = (IAgentNameSpecifierIgnoringDomain)in.readObject();
        fMetricSpecifier = (IAgentMetricSpecifier)in.readObject();
    }
}
