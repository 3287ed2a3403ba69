package com.dorratra.ui;

import com.dorratra.ui.swing.ExtendedJFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A window that shows HTML help pages: it opens at the given page and follows the links the user
 * clicks.
 */
public class HtmlHelpSystem extends ExtendedJFrame
{
	private static final long serialVersionUID = 1L;

	private final String fHelpDirectory;

	private final JEditorPane fPane = new JEditorPane();

	/**
	 * @param helpDirectory the folder the help files are installed in
	 * @param helpFileURL the page shown first
	 * @throws IOException when the page cannot be read
	 */
	public HtmlHelpSystem(IGenericServices genericServices, String title, String iconKey, String helpDirectory,
		URL helpFileURL) throws IOException
	{
		super(genericServices, title, iconKey);
		fHelpDirectory = helpDirectory;
		fPane.setEditable(false);
		fPane.setPage(helpFileURL);
		fPane.addHyperlinkListener(new HyperlinkListener()
		{
			public void hyperlinkUpdate(HyperlinkEvent event)
			{
				if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
				{
					try
					{
						fPane.setPage(event.getURL());
					}
					catch (IOException e)
					{
						getModuleFeedback().verbose(e);
					}
				}
			}
		});
		getContentPane().add(new JScrollPane(fPane), BorderLayout.CENTER);
		setSize(new Dimension(800, 600));
	}

	public String getHelpDirectory()
	{
		return fHelpDirectory;
	}
}
