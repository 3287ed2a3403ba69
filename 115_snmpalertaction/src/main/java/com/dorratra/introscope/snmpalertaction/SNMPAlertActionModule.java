/*
 * Registers the SNMP alert action. It supplies its action key, which matches the one in
 * SNMPAlertActionEditor, a name localized through Messages, and a new editor instance on each
 * getEditor call.
 */
package com.dorratra.introscope.snmpalertaction;

import com.dorratra.introscope.console.thornhill.manager.alertaction.AAlertActionEditor;
import com.dorratra.introscope.console.thornhill.manager.alertaction.ASimpleAlertActionModule;
import com.dorratra.introscope.snmpalertaction.properties.Messages;

public class SNMPAlertActionModule extends ASimpleAlertActionModule {

    public String getActionKey() {
        return "SNMP Alert Action";
    }

    public String getLocalizedName() {
        return Messages.getString("SNMPAlertActionModule.Name");
    }

    public AAlertActionEditor getEditor() {
        return new SNMPAlertActionEditor();
    }

}
