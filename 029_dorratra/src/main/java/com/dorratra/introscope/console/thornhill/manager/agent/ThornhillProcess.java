/*
 * Represents a process segment under an agent and host, identified only by its process name, which
 * serves as both simple and full name. Validity, owning manager and gizmo ID all come from the
 * owning agent. It builds two kinds of specifier: getNewMetricSpecifier matches any domain with an
 * agent-name specifier built from the process name, while getAgentNameSpecifierIgnoringDomain
 * matches the owning agent's name exactly.
 */
package com.dorratra.introscope.console.thornhill.manager.agent;

import com.dorratra.introscope.console.thornhill.manager.AManagedThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConsoleManager;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.InternalException;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.DomainSpecifier;
import com.dorratra.introscope.spec.server.OldMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactAgentNameSpecifier;
import com.dorratra.introscope.spec.server.id.AESEGizmoID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.ProcessItemType;

/**
 * This represents an agent process segment in the model.
 */
public final class ThornhillProcess extends AManagedThornhillItem implements IAgentNameSpecifierFactory
{
	
	/*
	 * Fields
	 */
	private final ThornhillAgent fOwningAgent;
	private final ThornhillHost fOwningHost;
	private final String fProcessName;
	
	/*
	 * Constructors
	 */
	public ThornhillProcess( ThornhillAgent owningAgent, ThornhillHost owningHost, String processName )
	{
		fOwningAgent = owningAgent;
		fOwningHost = owningHost;
		fProcessName = processName;
	}

	/*
	 * Operations
	 */
	public ItemType getType()
	{
		return ProcessItemType.kProcessItemType;
	}
	
	public int getItemType()
	{
		return getType().getTypeCookie();
	}
	
	public boolean isValid()
	{
		// A process has no state of its own to check, so it stays valid exactly as long as its
		// agent does.
		return fOwningAgent.isValid();
	}
	
	public String getImageKey()
	{
		return "Process_Image";
	}
	
	public String getFullName()
	{
		return getSimpleName();
	}

	public String getSimpleName()
	{
		return getProcessName();
	}
	
	protected AThornhillConsoleManager getOwningManager()
	{
		return getOwningAgentManager();
	}
	
	public AgentManager getOwningAgentManager()
	{
		return fOwningAgent.getOwningAgentManager();
	}
	
	public ThornhillAgent getOwningThornhillAgent()
	{
		return fOwningAgent;
	}

	public ThornhillHost getOwningHost()
	{
		return fOwningHost;
	}

	public String getProcessName()
	{
		return fProcessName;
	}

	public OldMetricSpecifier getNewMetricSpecifier()
	{
		// The process-name specifier is paired with a match-any-domain specifier, so the domain
		// does not narrow the result.
		return new OldMetricSpecifier( DomainSpecifier.getMatchAnyDomainSpecifier(), getNewAgentNameSpecifier() );
	}

	public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierIgnoringDomain()
	{
		// Unlike getNewAgentNameSpecifier, this matches the full agent name exactly rather than
		// the process name.
		return new MatchExactAgentNameSpecifier( this.getOwningThornhillAgent().getAgentName() );
	}

	public AgentNameSpecifierIgnoringDomain getNewAgentNameSpecifier()
	{
		try
		{
			// A BadlyFormedNameException is turned into an unchecked InternalException, so callers
			// need not declare it.
			return AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier( false, getProcessName() );
		}
		catch( BadlyFormedNameException e )
		{
			// this should never happen
			throw new InternalException();
		}
	}
	
	public AESEGizmoID getESEGizmoID()
	{
		// Uses the agent's ID, so processes of the same agent share one gizmo ID.
		return getOwningThornhillAgent().getAgentID();
	}
}
