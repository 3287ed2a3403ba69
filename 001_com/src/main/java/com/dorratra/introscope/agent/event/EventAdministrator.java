/*
 * Routes events to named event noticers. A noticer is looked up by name, loaded through
 * EventNoticerLoader on first use, cached in a map and then handed the event details. Registration
 * goes straight to the loader, which is built when the administrator is constructed. An exception
 * while loading or running a noticer is reported as a localized error plus a verbose trace and is
 * not passed back to the caller.
 */
package com.dorratra.introscope.agent.event;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.DuplicateDynamicClassException;
import com.dorratra.introscope.agent.extension.InvalidDynamicClassException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.util.HashMap;
import java.util.Map;

public final class EventAdministrator
{

	private final IAgent			fAgent;

	/**
	 * Cache of loaded noticers keyed by noticer name; loadEventNoticer adds entries and nothing in
	 * this class removes them.
	 */
	private final Map 				fEventNoticers;
	private final EventNoticerLoader	 	fEventNoticerLoader;
	public EventAdministrator (IAgent agent)
	{
		fAgent = agent;

		fEventNoticers = new HashMap ();
		fEventNoticerLoader = new EventNoticerLoader (agent);
	}

	private IAgent getAgent ()
	{
		return fAgent;
	}

	private IModuleFeedbackChannel getModuleFeedback ()
	{
		return getAgent ().IAgent_getModuleFeedback ();
	}

	private IStringLocalizer getStringLocalizer ()
	{
		return getAgent ().IAgent_getStringLocalizer ();
	}

	public final void registerEventNoticer (
										 String 			noticerName,
										 Class 				noticerClass,
										 IStringLocalizer noticerLocalizer)
		throws DuplicateDynamicClassException, InvalidDynamicClassException
	{
		// Passing a null plugin means the lookup attaches no unload callback, so this registration
		// is not dropped when a plugin unloads.
		fEventNoticerLoader.register (null, noticerName, noticerClass, noticerLocalizer);
	}

	public final void noticeEvent (
								   String 	className,
								   String 	methodName,
								   String 	methodSignature,
								   String 	noticerName,
								   String 	eventType,
								   Object 	eventContext,
								   String 	eventMetadata,
								   String 	eventText)
	{
		try
		{
			IEventNoticer 	eventNoticer = loadEventNoticer (noticerName);

			// When no noticer is obtained, the event is dropped without any message.
			if (eventNoticer != null)
			{
				eventNoticer.IEventNoticer_noticeEvent (className,
														methodName,
														methodSignature,
														eventType,
														eventContext,
														eventMetadata,
														eventText);
			}
		}
		catch (Exception exception)
		{
			getModuleFeedback ().error (
							getStringLocalizer ()
									.IStringLocalizer_getFormattedLocalizedString (
											"Agent_Event_Noticer_Running_Error_Message",
											noticerName));

			getModuleFeedback ().verbose (exception);
		}
	}

	private IEventNoticer loadEventNoticer (
											String 	noticerName)
		throws Exception
	{
		IEventNoticer eventNoticer =
				(IEventNoticer) fEventNoticers.get (noticerName);

		if (
				eventNoticer
						== null)
		{

			// The re-check under the map's monitor keeps two threads that both missed the cache
			// from each loading and storing a separate instance for the same name.
			synchronized (fEventNoticers)
			{

				eventNoticer =
						(IEventNoticer) fEventNoticers.get (
								noticerName);

				if (
						eventNoticer
								== null)
				{

					eventNoticer =
							fEventNoticerLoader.loadEventNoticer (
									noticerName);

					if (
							eventNoticer
									!= null)
					{
						fEventNoticers.put (
								noticerName,
								eventNoticer);
					}
				}
			}
		}

		return eventNoticer;
	}
}
