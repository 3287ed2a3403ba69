/*
 * Keeps a single, lazily created registry that maps perspective names to builder instances. The
 * feedback channel and preferences passed on the first getInstance call are used to build every
 * builder. Arguments passed on later calls are ignored. The summary builder is registered under
 * both the default and summary names. Unknown names resolve to the default builder.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.builder.perspective;

import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a singleton responsible for the creation and maintenance of all  
 * the different perspective builders (instances of APerspectiveBuilder).
 */
public class PerspectiveBuilderManager {

	public static final String kDEFAULT_PERSPECTIVE = "kDefaultPerspective";
	/**
	 * These perspective names come from localized messages, so callers must pass exactly these
	 * strings for a lookup to match.
	 */
	public static final String kSUMMARY_PERSPECTIVE = Messages.getString("PerspectiveBuilderManager.SummaryPerspective");
	public static final String kVERBOSE_SUMMARY_PERSPECTIVE = Messages.getString("PerspectiveBuilderManager.VerbosePerspective");
	public static final String kDETAILED_PERSPECTIVE = Messages.getString("PerspectiveBuilderManager.DetailedPerspective");
	
	protected Map<String, APerspectiveBuilder> fBuilders = new HashMap<String, APerspectiveBuilder>();

	private IModuleFeedbackChannel fFeedback;
    private PreferencesManager fPreferencesManager;
	
	private static PerspectiveBuilderManager sInstance;
	private PerspectiveBuilderManager(IModuleFeedbackChannel feedback, PreferencesManager prefMgr){
		fFeedback = feedback;
        fPreferencesManager = prefMgr;
		initializeBuilders();
	}
	
	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized PerspectiveBuilderManager getInstance(IModuleFeedbackChannel feedback, PreferencesManager prefMgr) {
		if (sInstance == null){
			sInstance = new PerspectiveBuilderManager(feedback, prefMgr);
		}
		return sInstance;
	}
	
	/**
	 * Blocks cloning so the single instance cannot be copied.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	/**
	 * Any name without an entry, including the verbose summary name, which is never registered,
	 * gets the summary builder stored under the default key.
	 */
	public APerspectiveBuilder getBuilder(String perspectiveName) {
		APerspectiveBuilder builder = fBuilders.get(perspectiveName);
		if (builder == null){
			builder = fBuilders.get(kDEFAULT_PERSPECTIVE);
		}
		return builder;
	}
	
	private void initializeBuilders(){
		APerspectiveBuilder builder = new SummaryAppMapPerspectiveBuilder(fFeedback, fPreferencesManager);
		// The same summary builder object serves both keys, so its state is shared between them.
		fBuilders.put(kDEFAULT_PERSPECTIVE, builder);
		fBuilders.put(kSUMMARY_PERSPECTIVE, builder);
		
		builder = new DetailedAppMapPerspectiveBuilder(fFeedback, fPreferencesManager);
		fBuilders.put(kDETAILED_PERSPECTIVE, builder);
	}
}
