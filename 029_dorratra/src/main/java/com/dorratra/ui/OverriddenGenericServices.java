/*
 * Provides an IGenericServices whose getters return a replacement service where one was given and
 * otherwise fall through to a delegate set. The short constructor replaces only the action
 * monitor, selection broker and text edit broker. The full constructor can replace any of the
 * eight services, and a null argument means the delegate's service is used. The choice is made on
 * each call, so a delegate that changes its services is followed for the ones not replaced.
 */
package com.dorratra.ui;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.TextEditActionBroker;
import com.dorratra.ui.selection.SelectionBroker;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;

/**
 * Generic services that replace some of another set's: a window that needs its own undo history or
 * selection broker hands these to its parts, and the services not replaced are the other set's.
 */
public class OverriddenGenericServices
	implements IGenericServices
{
	/**
	 * Consulted only for a service whose override field is null, so it must be non-null unless
	 * every override is set.
	 */
	private final IGenericServices fDelegate;

	private final IModuleFeedbackChannel fModuleFeedback;
	private final IVersion fVersion;
	private final IntervalHeartbeat fHeartbeat;
	private final IStringLocalizer fStringLocalizer;
	private final ImageBroker fImageBroker;
	private final ExtendedActionMonitor fExtendedActionMonitor;
	private final SelectionBroker fSelectionBroker;
	private final TextEditActionBroker fTextEditActionBroker;

	/**
	 * Replaces the undo history, the selection broker and the text edit broker.
	 */
	public OverriddenGenericServices(IGenericServices delegate, ExtendedActionMonitor extendedActionMonitor,
		SelectionBroker selectionBroker, TextEditActionBroker textEditActionBroker)
	{
		// Nulls for the first five services make their getters use the delegate's.
		this(delegate, null, null, null, null, null, extendedActionMonitor, selectionBroker, textEditActionBroker);
	}

	/**
	 * Replaces every service that is not null.
	 */
	public OverriddenGenericServices(IGenericServices delegate, IModuleFeedbackChannel moduleFeedback, IVersion version,
		IntervalHeartbeat heartbeat, IStringLocalizer stringLocalizer, ImageBroker imageBroker,
		ExtendedActionMonitor extendedActionMonitor, SelectionBroker selectionBroker,
		TextEditActionBroker textEditActionBroker)
	{
		// Overrides are stored as given; nothing is checked here, and null marks a service that is
		// not replaced.
		fDelegate = delegate;
		fModuleFeedback = moduleFeedback;
		fVersion = version;
		fHeartbeat = heartbeat;
		fStringLocalizer = stringLocalizer;
		fImageBroker = imageBroker;
		fExtendedActionMonitor = extendedActionMonitor;
		fSelectionBroker = selectionBroker;
		fTextEditActionBroker = textEditActionBroker;
	}

	public IModuleFeedbackChannel IGenericServices_getModuleFeedback()
	{
		// Every getter follows this pattern: it returns the override if it is set and otherwise
		// asks the delegate each time.
		return fModuleFeedback != null ? fModuleFeedback : fDelegate.IGenericServices_getModuleFeedback();
	}

	public IVersion IGenericServices_getVersion()
	{
		return fVersion != null ? fVersion : fDelegate.IGenericServices_getVersion();
	}

	public IntervalHeartbeat IGenericServices_getHeartbeat()
	{
		return fHeartbeat != null ? fHeartbeat : fDelegate.IGenericServices_getHeartbeat();
	}

	public IStringLocalizer IGenericServices_getStringLocalizer()
	{
		return fStringLocalizer != null ? fStringLocalizer : fDelegate.IGenericServices_getStringLocalizer();
	}

	public ImageBroker IGenericServices_getImageBroker()
	{
		return fImageBroker != null ? fImageBroker : fDelegate.IGenericServices_getImageBroker();
	}

	public ExtendedActionMonitor IGenericServices_getExtendedActionMonitor()
	{
		return fExtendedActionMonitor != null ? fExtendedActionMonitor : fDelegate.IGenericServices_getExtendedActionMonitor();
	}

	public SelectionBroker IGenericServices_getSelectionBroker()
	{
		return fSelectionBroker != null ? fSelectionBroker : fDelegate.IGenericServices_getSelectionBroker();
	}

	public TextEditActionBroker IGenericServices_getTextEditActionBroker()
	{
		return fTextEditActionBroker != null ? fTextEditActionBroker : fDelegate.IGenericServices_getTextEditActionBroker();
	}
}
