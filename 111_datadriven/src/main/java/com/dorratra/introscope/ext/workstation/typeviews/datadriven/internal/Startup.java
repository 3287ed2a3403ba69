/*
 * An empty IStartup implementation with no members of its own.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.internal;

import com.dorratra.introscope.osgi.IStartup;

public class Startup implements IStartup{

}
