package com.dorratra.apm.spec.tess.beans.bizdefinition;

import com.dorratra.isengard.messageprimitives.callback.ICallback;

/**
 * Told when business processes change.
 */
public interface IBizProcessUpdatesCallback extends ICallback {
}
