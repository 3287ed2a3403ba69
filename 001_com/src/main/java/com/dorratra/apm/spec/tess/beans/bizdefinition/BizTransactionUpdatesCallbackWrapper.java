/*
 * Hands the Callback base a PostOffice, the IBizTransactionUpdatesCallback interface type and the
 * handler; the no-argument constructor leaves all setup to the base.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

public class BizTransactionUpdatesCallbackWrapper
        extends Callback {

    public BizTransactionUpdatesCallbackWrapper() {
        super();
    }

    public BizTransactionUpdatesCallbackWrapper(PostOffice po, IBizTransactionUpdatesCallback btCallback) {
	super(po, IBizTransactionUpdatesCallback.class, btCallback);
    }
}
