/*
 * Registers the alert action module supplied by a subclass with the console's alert action manager
 * on start, and removes it by action key on stop. start stores a closeable holding the module and
 * UI; stop runs it once and clears it, so calling stop before start, or twice, does nothing.
 */
package com.dorratra.introscope.console.thornhill.manager.alertaction;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.extension.IConsoleServicePlugin;
import com.dorratra.util.ICloseable;

public abstract class AActionEditorConsolePlugin implements IConsoleServicePlugin{
    private ICloseable fCloseable;
    
    public void start(final ThornhillUserInterface thornhillUI){
        final AAlertActionModule module = getAlertActionModule();
        thornhillUI.getAlertActionUI().getAlertActionManager().addNewAlertActionModule(module);
        fCloseable = new ICloseable(){
            public void close(){
                thornhillUI.getAlertActionUI().getAlertActionManager().removeAlertActionModule(module.getActionKey());                
            }
        };
    }
    
    public void stop(){
        if(fCloseable != null){
            fCloseable.close();
            fCloseable = null;
        }
    }

    /**
     * The key of the returned module is read again when stop runs, so removal uses whatever key
     * the module holds at that moment.
     */
    protected abstract AAlertActionModule getAlertActionModule();
}
