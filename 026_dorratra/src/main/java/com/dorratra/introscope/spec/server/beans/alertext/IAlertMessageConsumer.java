/*
 * Callback type that receives each triggered alertext AlertMessage.
 */
package com.dorratra.introscope.spec.server.beans.alertext;

public interface IAlertMessageConsumer {

    void alertMessageTriggered(AlertMessage alertMessage);

}
