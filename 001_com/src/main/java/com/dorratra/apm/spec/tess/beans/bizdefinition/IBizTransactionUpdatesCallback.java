package com.dorratra.apm.spec.tess.beans.bizdefinition;

import com.dorratra.isengard.messageprimitives.callback.ICallback;

/**
 * Told when business transactions change.
 */
public interface IBizTransactionUpdatesCallback extends ICallback {
}
