/*
 * Shows the stack of one thread from a dump, and for a blocked thread shows it side by side with
 * the thread it depends on. Each side is a ThreadView panel. A header gives the thread's name and
 * ID, a smart collapse check box and a colored state line. Below it, a read-only text area lists
 * the frames. Toggling the box redraws the text and folds runs of frames from one class into a
 * count.
 */
package com.dorratra.introscope.threaddump.workstation;

import com.dorratra.introscope.threaddump.common.WilyThreadDump;
import com.dorratra.introscope.threaddump.common.WilyThreadInfo;
import com.dorratra.introscope.threaddump.workstation.properties.Messages;
import com.dorratra.ui.swing.ExtendedJSplitPane;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

class ThreadInspector extends JPanel
{
    private ThreadView fMainThreadView;
    private ThreadView fDependencyThreadView;
    
	public ThreadInspector( WilyThreadDump threadDump, WilyThreadInfo thread )
	{
        setLayout( new BorderLayout() );
        
        fMainThreadView = new ThreadView( thread );

        // Only a blocked thread gets a second pane; any other state shows one view filling the
        // panel.
        if (thread.isBlocked())
        {
            // The dump resolves which thread this one depends on, and the new ThreadView reads
            // that thread's name and stack right away.
            WilyThreadInfo dependencyThread = threadDump.getDependencyThread( thread );
            fDependencyThreadView = new ThreadView( dependencyThread );
            ExtendedJSplitPane split = new ExtendedJSplitPane( JSplitPane.HORIZONTAL_SPLIT,
                            fMainThreadView, fDependencyThreadView );
            // Puts the divider at half the width so both threads get equal room.
            split.setRelativeSize( 0.5 );
            add( split, BorderLayout.CENTER );
        }
        else
        {
            add( fMainThreadView, BorderLayout.CENTER );
        }
        
	} // ctor
    
    private class ThreadView extends JPanel
    {
        /**
         * Collapsing is on by default; the check box starts from this value and writes back to it.
         */
        private boolean fDoCollapse = true;
        private WilyThreadInfo fThreadInfo;
        private JTextArea fText;
        
        public ThreadView( WilyThreadInfo threadInfo )
        {
            super();
            fThreadInfo = threadInfo;
            fText = new JTextArea();
            setLayout( new BorderLayout() );
            
            buildHeader();
            buildStackTraceView();
            // buildStackTraceView must come before showStackTrace, because it sets up and adds the
            // text area that showStackTrace fills.
            showStackTrace();
        }
        
        private void buildHeader()
        {
            JPanel header = new JPanel( new BorderLayout() );
			header.setBorder( BorderFactory.createEtchedBorder() );
            
            String labeltext = Messages.getString("ThreadInspector.ThreadName", fThreadInfo.getThreadName(), Long.valueOf(fThreadInfo.getThreadID())); //$NON-NLS-1$
            JLabel label = new JLabel( labeltext );
            header.add( label, BorderLayout.CENTER );

            String collapselabel = Messages.getString("ThreadInspector.SmartCollapse"); //$NON-NLS-1$   
            final JCheckBox collapseCheckBox = new JCheckBox( collapselabel );
            collapseCheckBox.setSelected( fDoCollapse );
            header.add( collapseCheckBox, BorderLayout.EAST );
            collapseCheckBox.addActionListener( new ActionListener()
                        {
                            public void actionPerformed( ActionEvent e )
                            {
                                fDoCollapse = collapseCheckBox.isSelected();
                                showStackTrace();
                            }
                        } );

            // The first matching state wins: deadlocked, then blocked, then running, else an
            // uncolored label. A thread that is both deadlocked and blocked shows only the
            // deadlock line.
            if (fThreadInfo.isDeadlocked())
            {
                String deadlocklabel = Messages.getString("ThreadInspector.Deadlocked", fThreadInfo.getLockOwnerName()); //$NON-NLS-1$
                label = new JLabel( deadlocklabel );
                label.setForeground( ThreadStateColors.kDeadlocked );
            }
            else if (fThreadInfo.isBlocked())
            {
                String blockedlabel = Messages.getString("ThreadInspector.Blocked", fThreadInfo.getLockOwnerName()); //$NON-NLS-1$
                label = new JLabel( blockedlabel );
                label.setForeground( ThreadStateColors.kBlocked );
            }
            else if (fThreadInfo.isRunning())
            {
                String runninglabel = Messages.getString("ThreadInspector.Running"); //$NON-NLS-1$
                label = new JLabel( runninglabel );
                label.setForeground( ThreadStateColors.kRunning );
            }
            else
            {
                String notblockedlabel = Messages.getString("ThreadInspector.NotBlocked"); //$NON-NLS-1$
                label = new JLabel( notblockedlabel );
            }
            header.add( label, BorderLayout.SOUTH );
            
            add( header, BorderLayout.NORTH );
        }
        
        private void buildStackTraceView()
        {
            fText.setFont( new JLabel().getFont() );
			fText.setEditable( false );
            
            JScrollPane scroller = new JScrollPane( fText );
            add( scroller, BorderLayout.CENTER );
        }
        
        // consecutive frames of the same class are folded into a count when collapsing
        private void showStackTrace()
        {
            // Clears the old text so a toggle redraws from scratch instead of appending.
            fText.setText( "" ); //$NON-NLS-1$
            StackTraceElement[] stackTrace = fThreadInfo.getStackTrace();
            String lastClass = null;
            int collapseCount = 0;
            for (int i = 0; i < stackTrace.length; i++)
            {
                // Compares class names only, so different methods of one class fold together; with
                // collapsing off this is never true and each frame gets its own line.
                if (fDoCollapse && stackTrace[i].getClassName().equals( lastClass ))
                {
                    ++collapseCount;
                }
                else
                {
                    // Adds the folded count to the end of the first line of the run. Example:
                    // frames A.f, A.g, A.h, B.k give "A.f < 2 >", then "B.k" on the next line.
                    if (collapseCount > 0)
                    {
                        fText.append( new StringBuilder(" < ").append( collapseCount ).append(" >").toString() ); //$NON-NLS-1$ //$NON-NLS-2$
                        collapseCount = 0;
                    }
                    // The newline goes before every line except the first, so the text has no
                    // leading blank line.
                    if (i != 0)
                        fText.append( "\n" ); //$NON-NLS-1$
                    lastClass = stackTrace[i].getClassName();
                    fText.append( stackTrace[i].toString() ); 
                }
            }
        }
    }
    

} // class ThreadInspector
