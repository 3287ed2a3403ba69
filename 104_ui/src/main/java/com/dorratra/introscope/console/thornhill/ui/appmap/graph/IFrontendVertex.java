/*
 * Declares no members, so it serves only as a marker type.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.graph;

public interface IFrontendVertex {

}
