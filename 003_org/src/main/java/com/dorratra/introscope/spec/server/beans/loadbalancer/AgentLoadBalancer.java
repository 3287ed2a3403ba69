/*
 * Describes one agent load balancing rule: a name, an optional ID, an agent specifier with its
 * expression strings, and a list of collectors that the rule either includes or excludes. Fields
 * are final, the constructor copies the lists, and writeExternal and the ObjectInput constructor
 * write and read the fields in one shared order. equals and hashCode use only the ID, while the
 * static compare methods check content field by field, so two balancers can be equal yet compare
 * as different. Static helpers also test whether any rule matches an agent and pick out the
 * latched included collectors.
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

public class AgentLoadBalancer implements IConstructorExternalizable
{

  /**
   * May be null, as in the default balancer; equality and hashing depend on this value alone.
   */
  private final Integer fAgentLoadBalancerID;
  private final String fName;
  private final IAgentNameSpecifierIgnoringDomain fAgentSpec;
  /**
   * Ordered list of expression strings; order matters to compareExpressions.
   */
  private final List<String> fAgentExpressions;
  /**
   * Collectors the rule includes or excludes, depending on fIsInclude; compareCollectors ignores
   * their order.
   */
  private final List<ConnectedCollector> fCollectors;
  /**
   * True for include mode, false for exclude mode; toString, both content compares and
   * getLatchedCollectors branch on it.
   */
  private final boolean fIsInclude;


  /**
   * ArrayList sized to one slot and holding the single element given at construction; it is still
   * an ordinary mutable list, so more elements can be added later.
   */
  private static class ArraySingleton<E> extends ArrayList<E>
  {
    public ArraySingleton(E x){
      super(1);
      this.add(x);
    }
  }
  /**
   * Fallback rule with a null ID, a match-all specifier, the single expression "(.*)", no
   * collectors and exclude mode, so it excludes nothing. Because its ID is null it is equal to
   * every other balancer built with a null ID.
   */
  public static final AgentLoadBalancer kDefaultAgentLoadBalancer = new AgentLoadBalancer(null, "Default", new MatchAllAgentNameSpecifierIgnoringDomain(), new ArraySingleton<String>("(.*)"), new ArrayList<ConnectedCollector>(0), false);


  /**
   * Assignment constructor.
   *
   * @param agentLoadBalancerID
   * @param name
   * @param agentSpec
   * @param agentExpressions
   * @param collectors
   * @param isInclude
   */
  public AgentLoadBalancer(Integer agentLoadBalancerID, String name, IAgentNameSpecifierIgnoringDomain agentSpec, List<String> agentExpressions, List<ConnectedCollector> collectors, boolean isInclude)
  {
    fAgentLoadBalancerID = agentLoadBalancerID;
    fName = name;
    fAgentSpec = agentSpec;
    // Both lists are copied, so later changes to the caller's lists do not reach this object; a
    // null list throws NullPointerException here.
    fAgentExpressions = new ArrayList<String>(agentExpressions);
    fCollectors = new ArrayList<ConnectedCollector>(collectors);
    fIsInclude = isInclude;
  }


  /**
   * Creates an object from serialized data.
   *
   * @param in
   * @throws IOException
   * @throws ClassNotFoundException
   */
  public AgentLoadBalancer(ObjectInput in)
      throws IOException,
             ClassNotFoundException
  {
    // Reads in the order writeExternal writes: ID, name, specifier, expressions, collectors, flag.
    // Changing one side without the other misreads every later field.
    fAgentLoadBalancerID = (Integer) in.readObject();
    fName = in.readUTF();
    fAgentSpec = (IAgentNameSpecifierIgnoringDomain) in.readObject();
    // The read lists are copied into fresh ArrayLists, so the stored lists are ArrayLists whatever
    // list type was written.
    fAgentExpressions = new ArrayList<String>((List<String>) in.readObject());
    fCollectors = new ArrayList<ConnectedCollector>((List<ConnectedCollector>) in.readObject());
    fIsInclude = in.readBoolean();
  }


  public String getName()
  {
    return fName;
  }


  public List<String> getAgentExpressions()
  {
    // Returns the internal list itself, so a caller that modifies it changes this balancer.
    return fAgentExpressions;
  }


  public Integer getAgentLoadBalancerID()
  {
    return fAgentLoadBalancerID;
  }


  public List<ConnectedCollector> getCollectors()
  {
    // Like getAgentExpressions, hands out the internal list rather than a copy.
    return fCollectors;
  }


  /**
   * @return true if this agent load balancer will <em>include</em> the specified collectors,
   *         false if it will <em>exclude</em> the specified collectors
   */
  public boolean isInclude()
  {
    return fIsInclude;
  }


  /**
   * @return true if this agent load balancer will <em>exclude</em> the specified collectors,
   *         false if it will <em>include</em> the specified collectors
   */
  public boolean isExclude()
  {
    return !fIsInclude;
  }


  /**
   * Two load balancers are equal if their IDs are equal.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (obj == this)
    {
      return true;
    }

    if (obj instanceof AgentLoadBalancer)
    {
      AgentLoadBalancer compareTo = (AgentLoadBalancer) obj;

      // A null ID matches only another null ID, so all balancers without an ID, the default one
      // included, are equal to each other.
      if (this.fAgentLoadBalancerID == null)
      {
        return compareTo.fAgentLoadBalancerID == null;
      }
      return this.fAgentLoadBalancerID.equals(compareTo.fAgentLoadBalancerID);
    }
    return false;
  }


  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    // For the default balancer the result reads "Default, agent expressions: [(.*)], exclude: []".
    sb.append(this.fName);
    sb.append(", agent expressions: ");
    sb.append(this.fAgentExpressions.toString());
    sb.append(", ");
    sb.append((this.fIsInclude) ? "include" : "exclude");
    sb.append(": ");
    sb.append(this.fCollectors.toString());

    return sb.toString();
  }


  @Override
  public int hashCode()
  {
    // Consistent with equals: a null ID hashes to 0, otherwise the Integer's own hash is used.
    return (this.fAgentLoadBalancerID == null) ? 0 : this.fAgentLoadBalancerID.hashCode();
  }


  /**
   * Persists this object.
   *
   * @param out
   * @throws IOException
   */
  public void writeExternal(ObjectOutput out)
      throws IOException
  {
    out.writeObject(this.fAgentLoadBalancerID);
    // writeUTF cannot encode a null string and throws NullPointerException, so a balancer needs a
    // non-null name to be persisted.
    out.writeUTF(this.fName);
    out.writeObject(this.fAgentSpec);
    out.writeObject(this.fAgentExpressions);
    out.writeObject(this.fCollectors);
    out.writeBoolean(this.fIsInclude);
  }


  public IAgentNameSpecifierIgnoringDomain getAgentSpecifier()
  {
    return this.fAgentSpec;
  }


  /**
   * Performs a deep compare on two lists of agent load balancers. Two lists are considered equal
   * if all the fields in the AgentLoadBalancer are equivalent and if the order of instances
   * inside the list are also equivalent. Note: Currently does <b>NOT</b> dump raw hex
   * to log file for mismatches found.
   *
   * @param loadBalancers1  First list of load balancers.
   * @param loadBalancers2  Second list of load balancers.
   *
   * @return  True if the load balancers inside the lists are all equivalent, otherwise false.
   */
  public static boolean compare(List<AgentLoadBalancer> loadBalancers1, List<AgentLoadBalancer> loadBalancers2)
  {
    // Both null counts as equal, exactly one null as different.
    if (loadBalancers1 == null)
    {
      if (loadBalancers2 == null)
      {
        return true;
      }
      else
      {
        return false;
      }
    }


    if (loadBalancers2 == null)
    {
      if (loadBalancers1 == null)
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    // Lists of different sizes cannot be equal; otherwise compare element by element.
    if (loadBalancers1.size() != loadBalancers2.size())
    {
      return false;
    }

    // Position matters: the same balancers in another order make the lists differ.
    for (int i=0;i<loadBalancers1.size();i++)
    {
      AgentLoadBalancer loadBalancer1 = (AgentLoadBalancer) loadBalancers1.get(i);
      AgentLoadBalancer loadBalancer2 = (AgentLoadBalancer) loadBalancers2.get(i);

      if (compare(loadBalancer1, loadBalancer2) == false)
      {
        return false;
      }
    }

    return true;
  }


  public static boolean compare(AgentLoadBalancer lb1, AgentLoadBalancer lb2)
  {
    // Compares content rather than identity: mode, name, specifier URL, expressions and
    // collectors, but not the ID. Both arguments and lb1's name must be non-null.
    if (lb1.isInclude() != lb2.isInclude())
    {
      return false;
    }

    if (lb1.getName().equals(lb2.getName()) == false)
    {
      return false;
    }
    
    if (compareSpecifiers(lb1.getAgentSpecifier(), lb2.getAgentSpecifier()) == false)
    {
      return false;
    }
    
    if (compareExpressions(lb1.getAgentExpressions(), lb2.getAgentExpressions()) == false)
    {
      return false;
    }

    if (compareCollectors(lb1.getCollectors(), lb2.getCollectors()) == false)
    {
      return false;
    }
    
    
    return true;
          
  }
  
  
  /**
   * Narrower check that ignores name and collectors and compares only the mode, specifier URL and
   * expressions.
   */
  public static boolean compareSpecifiers(AgentLoadBalancer lb1, AgentLoadBalancer lb2)
  {
    if (lb1.isInclude() != lb2.isInclude())
    {
      return false;
    }
    
    if (compareSpecifiers(lb1.getAgentSpecifier(), lb2.getAgentSpecifier()) == false)
    {
      return false;
    }
    
    if (compareExpressions(lb1.getAgentExpressions(), lb2.getAgentExpressions()) == false)
    {
      return false;
    }

    return true;
  }
  

  // Specifiers are compared by their URLs
  private static boolean compareSpecifiers(IAgentNameSpecifierIgnoringDomain spec1, IAgentNameSpecifierIgnoringDomain spec2)
  {
    if (spec1 == null)
    {
      if (spec2 == null)
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    
    if (spec2 == null)
    {
      if (spec1 == null)
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    // Both specifiers are non-null from here on; a null URL from spec1 throws
    // NullPointerException.
    return spec1.getAgentNameSpecifierURL().equals(spec2.getAgentNameSpecifierURL());
  }
  

  public static boolean compareCollectors(List<ConnectedCollector> includeOrExclude1, List<ConnectedCollector> includeOrExclude2)
  {
    if (includeOrExclude1 == null)
    {
      if (includeOrExclude2 == null)
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    if (includeOrExclude2 == null)
    {
      if (includeOrExclude1 == null)
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    if (includeOrExclude1.size() != includeOrExclude2.size())
    {
      return false;
    }

    // Order-insensitive: each collector of the first list is looked up in the second through
    // indexOf, so matching follows ConnectedCollector.equals, and the two entries must then also
    // agree on their latched state.
    for (ConnectedCollector collector1 : includeOrExclude1)
    {
      // indexOf returns the first equal entry, so with duplicates only that entry's latch state is
      // checked, and counts are checked only through the size test; for example [A, A] against [A,
      // B] passes when the A entries agree on latching.
      int index = includeOrExclude2.indexOf(collector1);

      if (index == -1)
      {
        return false;
      }

      ConnectedCollector collector2 = includeOrExclude2.get(index);

      if (collector2.isLatched() != collector1.isLatched())
      {
        return false;
      }
    }

    return true;
  }

  
  public static boolean compareExpressions(List<String> agentExpressions1, List<String> agentExpressions2)
  {
    if (agentExpressions1 == null)
    {
      if (agentExpressions2 == null)
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    if (agentExpressions2 == null)
    {
      if (agentExpressions1 == null)
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    if (agentExpressions1.size() != agentExpressions2.size())
    {
      return false;
    }

    // Element-wise and order-sensitive; a null expression in the first list throws
    // NullPointerException.
    for (int i=0;i<agentExpressions1.size();i++)
    {
      String agentRegex1 = (String) agentExpressions1.get(i);
      String agentRegex2 = (String) agentExpressions2.get(i);

      if (agentRegex1.equals(agentRegex2) == false)
      {
        return false;
      }
    }

    return true;
  }

  
  /**
   * Identifies a collector by host name and port only; the latched state is not considered here,
   * unlike in compareCollectors.
   */
  public static boolean compare(ConnectedCollector collector1, ConnectedCollector collector2)
  {
    if (collector1 == null)
    {
      if (collector2 == null)
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    if (collector2 == null)
    {
      if (collector1 == null)
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    // A null host name on collector1 throws NullPointerException.
    if (collector1.getHostname().equals(collector2.getHostname()) == false)
    {
      return false;
    }

    if (collector1.getPort() != collector2.getPort())
    {
      return false;
    }

    return true;
  }
  
  /**
   * Returns true as soon as any balancer's specifier matches the agent; a null or empty list gives
   * false, and a balancer with a null specifier throws NullPointerException.
   */
  public static boolean isAgentAffected(List<AgentLoadBalancer> loadBalancers, AgentName agent)
  {
    if (loadBalancers == null)
    {
      return false;
    }
    
    for (AgentLoadBalancer alb : loadBalancers)
    {
      if (alb.getAgentSpecifier().matchesAgentName(agent))
      {
        return true;
      }
    }
    
    return false;
  }
  
  
  /**
   * Always returns a new list the caller may modify; for an exclude-mode balancer it is empty,
   * otherwise it holds the latched included collectors in their stored order.
   */
  public static List<ConnectedCollector> getLatchedCollectors(AgentLoadBalancer agentLoadBalancer)
  {
    List<ConnectedCollector> latchedCollectors = new ArrayList<ConnectedCollector>();
    
    /* We only get collectors that are included in the AgentLoadBalancer to ensure users only see collectors
     * related to the subject agent. */
    if (agentLoadBalancer.isInclude())
    {
      List<ConnectedCollector> includedCollectors = agentLoadBalancer.getCollectors();
      for (ConnectedCollector includedCollector : includedCollectors)
      {
        if (includedCollector.isLatched())
        {
          latchedCollectors.add(includedCollector);
        }
      }
      return latchedCollectors;
    }
    
    return latchedCollectors;
  }
  
}
