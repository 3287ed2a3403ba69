/*
 * Builds the default image filter factory and, once it exists, registers a fixed set of named
 * filters on it. There are six decorator filters, each built from an image fetched from the broker
 * by key with two numbers and a colour, plus one inactive filter.
 */
package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.image.filter.DefaultImageFilterFactory;
import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.ui.image.filter.DecoratorFilter;
import com.dorratra.ui.image.filter.InactiveFilter;

import java.awt.Color;

public class ThornhillImageFilterFactory extends DefaultImageFilterFactory {
	
	private final ImageBroker fImageBroker;
	
	public ThornhillImageFilterFactory(ImageBroker imageBroker) {
		fImageBroker = imageBroker;
		// Runs after fImageBroker is assigned, because every decorator needs an image fetched from
		// the broker.
		initialize();
	}

	private void initialize() {
		rememberImageFilter("ReadOnlyDecorator", new DecoratorFilter(fImageBroker.getImage("read_only_decorator_image"), 7,7, Color.red));
		rememberImageFilter("WarningDecorator", new DecoratorFilter(fImageBroker.getImage("warning_decorator_image"), 7, 7, Color.white));
		// These filters come in pairs that share the same numbers: connected and not-connected
		// both pass 17, 0, and recording and not-recording both pass 17, 7.
		rememberImageFilter("ConnectedDecorator", new DecoratorFilter(fImageBroker.getImage("connected_decorator_image"), 17, 0, Color.red));
		rememberImageFilter("NotConnectedDecorator", new DecoratorFilter(fImageBroker.getImage("not_connected_decorator_image"), 17, 0, Color.red));
		rememberImageFilter("RecordingDecorator", new DecoratorFilter(fImageBroker.getImage("recording_decorator_image"), 17, 7, Color.red));
		rememberImageFilter("NotRecordingDecorator", new DecoratorFilter(fImageBroker.getImage("not_recording_decorator_image"), 17, 7, Color.red));
		rememberImageFilter("InactiveFilter", new InactiveFilter());
	}

}
