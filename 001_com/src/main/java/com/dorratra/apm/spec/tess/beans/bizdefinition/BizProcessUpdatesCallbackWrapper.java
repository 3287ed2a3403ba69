/*
 * Hands the Callback base a PostOffice, the IBizProcessUpdatesCallback interface type and the
 * handler; the no-argument constructor leaves setup to the base.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

public class BizProcessUpdatesCallbackWrapper
        extends Callback {

    public BizProcessUpdatesCallbackWrapper() {
        super();
    }

    public BizProcessUpdatesCallbackWrapper(PostOffice po, IBizProcessUpdatesCallback bpHandler) {
	super(po, IBizProcessUpdatesCallback.class, bpHandler);
    }
}
