/*
 * Supplies the services a console screen needs when run alone: feedback goes to standard out,
 * strings come from three resource bundles, and images come from the common image broker. The
 * fields form a chain, with the feedback channel used by the localizer and heartbeat, and the
 * localizer used by the version, heartbeat and action monitor. Most getters return the same
 * instance on every call, but the image and text-edit brokers are fetched or built on each
 * request.
 */
package com.dorratra.util.unittests;

import com.dorratra.imagebroker.CommonImageBroker;
import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.TextEditActionBroker;
import com.dorratra.ui.selection.SelectionBroker;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;
import com.dorratra.util.version.IVersion;

/**
 * Generic services for a console screen run on its own, without the console (a harness main,
 * such as the report template editor's): feedback to standard out, the console's and the common
 * strings, the common images.
 */
public class TestGenericServices implements IGenericServices
{
	/**
	 * Declared first because the initializers below use it, and Java runs field initializers in
	 * textual order; using it before this line would be an illegal forward reference.
	 */
	private final IModuleFeedbackChannel fFeedback = new SystemOutFeedbackChannel("Test");

	/**
	 * The bundles are loaded through this class's class loader, so they must be on the harness's
	 * classpath.
	 */
	private final IStringLocalizer fLocalizer = new MultipleResourceBundleStringLocalizer(fFeedback, TestGenericServices.class.getClassLoader(),
			new String[] { "com.dorratra.introscope.console.thornhill.properties.ThornhillConsoleStrings",
					"com.dorratra.introscope.console.thornhill.properties.ThornhillConsoleReleaseStrings",
					"com.dorratra.properties.CoreCommonStrings" });

	private final IVersion fVersion = new IntroscopeVersion(fLocalizer);

	private final IntervalHeartbeat fHeartbeat = new IntervalHeartbeat("test heartbeat", fFeedback, fLocalizer);

	private final ExtendedActionMonitor fExtendedActionMonitor = new ExtendedActionMonitor(fLocalizer);

	private final SelectionBroker fSelectionBroker = new SelectionBroker();

	public IModuleFeedbackChannel IGenericServices_getModuleFeedback()
	{
		return fFeedback;
	}

	public IVersion IGenericServices_getVersion()
	{
		return fVersion;
	}

	public IntervalHeartbeat IGenericServices_getHeartbeat()
	{
		return fHeartbeat;
	}

	public IStringLocalizer IGenericServices_getStringLocalizer()
	{
		return fLocalizer;
	}

	public ImageBroker IGenericServices_getImageBroker()
	{
		// Asks CommonImageBroker on each call instead of holding a field, passing this instance's
		// feedback channel.
		return CommonImageBroker.getImageBroker(fFeedback);
	}

	public ExtendedActionMonitor IGenericServices_getExtendedActionMonitor()
	{
		return fExtendedActionMonitor;
	}

	public SelectionBroker IGenericServices_getSelectionBroker()
	{
		return fSelectionBroker;
	}

	public TextEditActionBroker IGenericServices_getTextEditActionBroker()
	{
		// Builds a new broker on every call, given these services, unlike the other getters that
		// share one instance.
		return new TextEditActionBroker(this);
	}
}
