/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.util;

/**
 * The clipboard of the drawing editors of this program.
 */
public class Clipboard
{
	private static final Clipboard kClipboard = new Clipboard();

	private Object fContents;

	private Clipboard()
	{
	}

	public static Clipboard getClipboard()
	{
		return kClipboard;
	}

	public synchronized void setContents(Object contents)
	{
		fContents = contents;
	}

	public synchronized Object getContents()
	{
		return fContents;
	}
}
