/*
 * Models one metric path under an agent as a console tree item, holding its prefix, owning agent,
 * optional parent path and the latest resource intrinsics. Names, icon choice and the shutoff and
 * data-available queries all read from the prefix or from the cached intrinsics, which
 * noticeIntrinsicsChanged replaces. Validity is rechecked by asking the owning agent to find this
 * prefix again. Shutoff changes and metric purges are handed to the owning agent, wrapped in
 * compound actions that also carry the agent's permission, connection or shutoff-support checks.
 */
package com.dorratra.introscope.console.thornhill.manager.agent;

import com.dorratra.introscope.console.thornhill.manager.AManagedThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.AgentNotFoundException;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.AgentMetricSpecifier;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.MetricPathNotFoundException;
import com.dorratra.introscope.spec.server.OldMetricSpecifier;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.beans.agentservice.AgentShutoffException;
import com.dorratra.introscope.spec.server.descriptor.ESEResourceIntrinsics;
import com.dorratra.introscope.spec.server.id.AESEGizmoID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;
import com.dorratra.introscope.util.ToolTipFactory;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.wilyassert.Assertion;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * This represents an agent metric path in the model.
 */
public class ThornhillMetricPathInternal extends AManagedThornhillItem implements KThornhillConsoleStringsKeys, IShutoffStateOwner
{
	/*
	 * Fields
	 */
	private final MetricPrefix fMetricPrefix;
	private final ThornhillAgent fThornhillAgent;
	/**
	 * May be null; isAncestorShutoff then reports no shut-off ancestor.
	 */
	private final ThornhillMetricPath fParentMetricPath;
	/**
	 * Not final because noticeIntrinsicsChanged swaps it; both that method and the constructor
	 * assert it is non-null, since isShutoff, hasDataAvailable and isKnownToCurrentAgent
	 * dereference it directly.
	 */
	private ESEResourceIntrinsics fResourceIntrinsics;
	/*
	 * Constructors
	 */
	public ThornhillMetricPathInternal( ThornhillAgent agent, ThornhillMetricPath parentPath, MetricPrefix metricPrefix, ESEResourceIntrinsics resourceIntrinsics )
	{
		fThornhillAgent = agent;
		fMetricPrefix = metricPrefix;
		fParentMetricPath = parentPath;
		fResourceIntrinsics = resourceIntrinsics;
		// Only the intrinsics are checked; agent, prefix and parent are stored unchecked.
		Assertion.wilyAssert( fResourceIntrinsics != null );
	}
	
	/*
	 * Operations
	 */
	public MetricPrefix getMetricPath()
	{
		return fMetricPrefix;
	}
	
	public AgentMetricPrefix getAgentMetricPrefix()
	{
		return fMetricPrefix.getAgentMetricPrefix();
	}
	
	public AgentName getAgentName()
	{
		return fMetricPrefix.getAgentName();
	}
	
	public AgentMetricSpecifier getNewAgentMetricSpecifier()
	{
		// If the prefix is rejected, the catch returns a match-none specifier, so callers get a
		// specifier that selects nothing rather than an exception.
		try
		{
			return new AgentMetricSpecifier( fMetricPrefix.getAgentMetricPrefix() );
		}
		catch( BadlyFormedNameException e )
		{
			// This should never happen
			return AgentMetricSpecifier.getMatchNoneAgentMetricSpecifier();
		}
	}
	
	/**
	 * Creates a new OldMetricSpecifier for a particular agent or agent/domain pair. 
	 * @return A MetricSpecifier for this metric path.
	 */
	public OldMetricSpecifier getNewMetricSpecifier()
	{
		// Pairs the agent name with the per-path specifier, so the result is limited to this agent
		// as well as this path.
		return new OldMetricSpecifier( getAgentName(), getNewAgentMetricSpecifier() );
	}
	
	public AgentNameSpecifierIgnoringDomain getAgentNameSpecifierIgnoringDomain()
	{
		return AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier( getAgentName() );
	}
	
	public ThornhillAgent getOwningThornhillAgent()
	{
		return fThornhillAgent;
	}
	
	public ThornhillMetricPath getParentMetricPath()
	{
		return fParentMetricPath;
	}
	
	public ItemType getType()
	{
		return MetricPathItemType.kMetricPathItemType;
	}
	
	public int getItemType()
	{
		return getType().getTypeCookie();
	}
	
	public boolean isValid()
	{
		try
		{
			// Both the agent must be valid and its lookup by this prefix must return non-null; the
			// lookup throwing MetricPathNotFoundException also counts as invalid.
			if( (fThornhillAgent.isValid() == true) && (fThornhillAgent.findThornhillMetricPathFromAgentMetricPrefix( getAgentMetricPrefix() ) != null) )
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch( MetricPathNotFoundException e )
		{
			return false;
		}
	}
	
	public String getImageKey()
	{
		// The icon follows only the cached data-available flag, so it changes only after
		// noticeIntrinsicsChanged.
		if( hasDataAvailable() == true )
		{
			return "Reporting_Metric_Path_Image";
		}
		else
		{
			return "Not_Reporting_Metric_Path_Image";
		}
	}
	
	public String getSimpleName()
	{
		// Zero segments would leave no path segment to show; if the failed assertion returns, the
		// agent's own name is used instead.
		if( getAgentMetricPrefix().getSegmentCount() == 0 )
		{
			// This should never be possible
			Assertion.wilyFail();
			return fThornhillAgent.getSimpleName();
		}
		return getAgentMetricPrefix().getLastSegment();
	}
	
	public String getFullName()
	{
		if( getAgentMetricPrefix().getSegmentCount() == 0 )
		{
			// This should never be possible
			Assertion.wilyFail();
			return fThornhillAgent.getFullName();
		}
		// Whether the domain appears in the full name follows the nexus manager's
		// shouldShowDomains setting at call time.
		NexusManager nexus = getOwningThornhillAgent().getOwningAgentManager().getNexusManager();
		if( nexus.shouldShowDomains() == true )
		{
			return getMetricPath().getFullPathURLWithSimpleDomain( fThornhillAgent.getOwningAgentManager().getStringLocalizer() );
		}
		else
		{
			return getMetricPath().getFullPathURLWithoutDomain();
		}
	}
	
	public String getToolTipText( String baseFontName )
	{
		// Uses getFullPathURL whatever the nexus domain setting that getFullName consults.
		return ToolTipFactory.getIndentedFormattedToolTipText( baseFontName, getMetricPath().getFullPathURL(), "|:" );
	}
	
	public AESEGizmoID getESEGizmoID()
	{
		// Returns the agent's ID, so every path of one agent shares the same gizmo ID.
		return fThornhillAgent.getESEGizmoID();
	}
	
	public void noticeIntrinsicsChanged( ESEResourceIntrinsics newIntrinsics )
	{
		Assertion.wilyAssert( newIntrinsics != null );
		// Only the cached state changes; no server call is made.
		fResourceIntrinsics = newIntrinsics; 
	}

	public void setShutoffState( boolean newShutoffState )
			throws AgentShutoffException, AgentNotFoundException, MetricPathNotFoundException, MetricNotFoundException,
			ServerNotAvailableException, ESEPermissionException
	{
		// The cached intrinsics are not touched here, so isShutoff reflects the new state only
		// after noticeIntrinsicsChanged delivers it.
		fThornhillAgent.setResourceShutoffState( getMetricPath(), newShutoffState );
	}

	public boolean isShutoffSupported()
	{
		// Support is read from the owning agent's current intrinsics, not from this path's.
		return fThornhillAgent.getCurrentESEAgentIntrinsics().supportsShutoff();
	}

	public boolean isShutoff()
	{
		return fResourceIntrinsics.isShutoff();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAncestorShutoff()
	{
		if( fParentMetricPath == null )
		{
			return false;
		}
		// Only the direct parent is checked, through its own isShutoff.
		return fParentMetricPath.isShutoff();
	}	
	
	public boolean hasDataAvailable()
	{
		return fResourceIntrinsics.isDataAvailable();
	}

	public boolean isKnownToCurrentAgent()
	{
		return fResourceIntrinsics.isKnownToCurrentAgent();
	}

	public boolean isShutoffContainer()
	{
		return true;
	}

	public IExtendedAction getChangeShutoffStateAction()
	{
		CompoundExtendedAction shutoffAction = new CompoundExtendedAction();
		// The state change is a regular member, while the agent's shutoff-supported check is added
		// as a passive member.
		shutoffAction.addExtendedAction( new ChangeShutoffStateAction( this ) );
		shutoffAction.addPassiveExtendedAction( getOwningThornhillAgent().getEnforceShutoffSupportedAction() );
		return shutoffAction;		
	}
	
	/**
	 * Convenience method for the shutoff state enable/disable action
	 * @param genericServices
	 * @param parentComponent
	 * @return a Compound extended action to toggle the shutoff state
	 */
	public IExtendedAction getToggleShutoffStateAction(IGenericServices genericServices,
			Component parentComponent) {
		// The kMetricShutoff activity feeds the agent-domain permission check, which goes to the
		// helper together with the shutoff-supported check.
		Activity shutoffAct = new Activity( Activity.kMetricShutoff, this ); 
		return ChangeShutoffStateAction.getToggleShutoffStateAction(this, genericServices, parentComponent, 
				getOwningThornhillAgent().getAgentDomainEnforcePermissionsAction( shutoffAct ),
				getOwningThornhillAgent().getEnforceShutoffSupportedAction() );
	}

	
	public IExtendedAction getPurgeMetricsAction()
	{
		// The name is cut to 35 characters with the localized marker and put into the action's
		// title.
		String truncatedMetricPathName = getTruncatedName( 35, getOwningThornhillAgent().getStringLocalizer().IStringLocalizer_getLocalizedString( "TruncationMarker" ) );
		CompoundExtendedAction purgeMetricsAction = new CompoundExtendedAction( getOwningThornhillAgent().getStringLocalizer().IStringLocalizer_getFormattedLocalizedString( "FormattedAgentManagerUserInterfacePurgeMetricsActionName", truncatedMetricPathName ) );
		Activity activity = new Activity( Activity.kPurgeMetrics, this );
		// The permission check, the connection check and the purge are added in that order, so the
		// purge is the last member.
		purgeMetricsAction.addExtendedAction( getOwningThornhillAgent().getAgentDomainEnforcePermissionsAction( activity ) );		
		purgeMetricsAction.addExtendedAction( getOwningThornhillAgent().getEnforceConnectedAction() );
		purgeMetricsAction.addExtendedAction( new PurgeMetricsAction() );
		return purgeMetricsAction;		
	}
	
	protected AThornhillConsoleManager getOwningManager()
	{
		return fThornhillAgent.getOwningAgentManager();
	}
	
	public boolean equals( Object obj )
	{
		if( obj == this )
		{
			return true;
		}
		if( obj instanceof ThornhillMetricPathInternal == true )
		{
			ThornhillMetricPathInternal other = (ThornhillMetricPathInternal)obj;
			// Equality uses only the agent and the prefix; cached intrinsics and parent are
			// ignored.
			if( (fThornhillAgent.equals( other.fThornhillAgent ) == true) && (fMetricPrefix.equals( other.fMetricPrefix ) == true) )
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		// Anything that is not a ThornhillMetricPathInternal is left to the superclass.
		return super.equals( obj );
	}
	
	public int hashCode()
	{
		// Addition binds tighter than XOR, so this is 30 ^ (agentHash + prefixHash); with hashes 1
		// and 2 it gives 30 ^ 3 = 29. It uses the same fields as equals, so equal objects hash
		// alike.
		return 30 ^ fThornhillAgent.hashCode() + fMetricPrefix.hashCode();
	}
	
	/*
	 * Actions
	 */
	private class PurgeMetricsAction extends AOneWayExtendedAction
	{
		/**
		 * serial version UID
		 */
		private static final long serialVersionUID = 4225449870238992272L;

		public void doTriggerAction( ActionEvent actionEvent ) throws ExtendedActionException
		{
			try
			{
				// The path is purged at the time of triggering, through the owning agent.
				getOwningThornhillAgent().purgeMetrics( getMetricPath() );
			}
			catch( Exception e )
			{
				// Any exception from the purge is rethrown as an ExtendedActionException built
				// with the agent's string localizer.
				throwExtendedActionExceptionFromGenericException( getOwningThornhillAgent().getStringLocalizer(), e );
			}
		}
	}
}
