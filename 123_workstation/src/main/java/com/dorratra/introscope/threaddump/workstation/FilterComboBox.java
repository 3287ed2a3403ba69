/*
 * Decides which threads stay visible based on the state picked in a drop-down list. The list shows
 * the localized titles in kItemTitles and starts on the first entry. shouldShowThread maps the
 * selected index through the kSelect constants to one test on the thread: either a raw state
 * string or a flag such as running, in sockets or deadlocked.
 */
package com.dorratra.introscope.threaddump.workstation;

import com.dorratra.introscope.threaddump.common.WilyThreadInfo;
import com.dorratra.introscope.threaddump.workstation.properties.Messages;

import javax.swing.JComboBox;

class FilterComboBox extends JComboBox
{
    /**
     * Order is the contract with the kSelect constants below: the title at position n must
     * describe the test under case n, so reordering either side changes what each choice filters.
     */
    private static final String[] kItemTitles =  {
                                    Messages.getString("FilterComboBox.All"), //$NON-NLS-1$
                                    Messages.getString("FilterComboBox.Running"), //$NON-NLS-1$
                                    Messages.getString("FilterComboBox.Socket"), //$NON-NLS-1$
									Messages.getString("FilterComboBox.notSocket"), //$NON-NLS-1$
                                    Messages.getString("FilterComboBox.Blocked"), //$NON-NLS-1$
                                    Messages.getString("FilterComboBox.Dead"), //$NON-NLS-1$
									Messages.getString("FilterComboBox.Waiting") //$NON-NLS-1$
								};
    private static final int kSelectAll = 0;
    private static final int kSelectRunning = 1;
    private static final int kSelectRunningInSockets= 2;
    private static final int kSelectRunningNotInSockets= 3;
    private static final int kSelectBlocked = 4;
    private static final int kSelectDeadlocked = 5;
    private static final int kSelectWaiting = 6;
    
    public FilterComboBox()
    {
        super( kItemTitles );
        // Starts on index 0, the show-everything entry, so a new box hides nothing.
        setSelectedIndex( 0 );
    }
    
    public boolean shouldShowThread( WilyThreadInfo threadInfo )
    {
        // Read on every call, so a new selection applies the next time rows are filtered.
        int selectedIndex = getSelectedIndex();       
        String threadState = threadInfo.getThreadState();
   
        switch( selectedIndex )
        {
        case kSelectAll:
            return true;
            case kSelectRunning:
                // Tests the literal state name rather than isRunning, unlike the two socket cases
                // below.
                return ( threadState.equals( "RUNNABLE")); //$NON-NLS-1$
            case kSelectRunningInSockets:
                if (threadInfo.isRunning() && threadInfo.isInSockets())
                    return (true);
                return(false);
            case kSelectRunningNotInSockets:
                if (threadInfo.isRunning() && !threadInfo.isInSockets())
                    return (true);
                return(false);
            case kSelectBlocked:
                return ( threadState.equals( "BLOCKED") ); //$NON-NLS-1$
            case kSelectDeadlocked:
                return ( threadInfo.isDeadlocked() );
            case kSelectWaiting:
                if (threadState.equals("WAITING") || threadState.equals("TIMED_WAITING")) //$NON-NLS-1$ //$NON-NLS-2$
                	return(true);
                return (false);
            default:
                // Reached when the index is outside 0 to 6, for example -1 when nothing is
                // selected.
                return false;
        }
        
    }

}
