package com.dorratra.ui.vpat;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * The keys that stand in for the mouse, so that every screen can be used from the keyboard:
 * Space clicks, Enter double-clicks, Shift-F10 or the context menu key right-clicks, Ctrl-F1 shows
 * the details of the focused item, the arrows (Ctrl-Tab with Shift) move between items, Escape
 * dismisses.
 */
public final class KeyboardAccessDefinitions
{
	public static final KeyStroke kSingleClickKey = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0);

	public static final KeyStroke kDoubleClickKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

	public static final KeyStroke kExpandKey = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0);

	public static final KeyStroke kExpandKeyCtrl = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK);

	public static final KeyStroke kCollapseKey = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0);

	public static final KeyStroke kCollapseKeyCtrl = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_DOWN_MASK);

	private KeyboardAccessDefinitions()
	{
	}

	private static boolean isPlain(KeyEvent e, int keyCode)
	{
		return e.getKeyCode() == keyCode && (e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK)) == 0;
	}

	private static boolean isDown(KeyEvent e, int mask)
	{
		return (e.getModifiersEx() & mask) != 0;
	}

	public static boolean isSingleClickKey(KeyEvent e)
	{
		return isPlain(e, KeyEvent.VK_SPACE);
	}

	public static boolean isDoubleClickKey(KeyEvent e)
	{
		return isPlain(e, KeyEvent.VK_ENTER);
	}

	public static boolean isClickKey(KeyEvent e)
	{
		return isSingleClickKey(e) || isDoubleClickKey(e);
	}

	/**
	 * Ctrl-Space: a click with the control key, e.g. to add to a selection.
	 */
	public static boolean isSpecialClickKey(KeyEvent e)
	{
		return e.getKeyCode() == KeyEvent.VK_SPACE && isDown(e, InputEvent.CTRL_DOWN_MASK);
	}

	public static boolean isRightClickKey(KeyEvent e)
	{
		return e.getKeyCode() == KeyEvent.VK_CONTEXT_MENU
			|| (e.getKeyCode() == KeyEvent.VK_F10 && isDown(e, InputEvent.SHIFT_DOWN_MASK));
	}

	public static boolean isVpatInfoKey(KeyEvent e)
	{
		return e.getKeyCode() == KeyEvent.VK_F1 && isDown(e, InputEvent.CTRL_DOWN_MASK);
	}

	public static boolean isDismissKey(KeyEvent e)
	{
		return isPlain(e, KeyEvent.VK_ESCAPE);
	}

	public static boolean isControlKey(KeyEvent e)
	{
		return e.getKeyCode() == KeyEvent.VK_CONTROL;
	}

	public static boolean isNextKey(KeyEvent e)
	{
		return isPlain(e, KeyEvent.VK_DOWN) || isPlain(e, KeyEvent.VK_RIGHT);
	}

	public static boolean isPrevKey(KeyEvent e)
	{
		return isPlain(e, KeyEvent.VK_UP) || isPlain(e, KeyEvent.VK_LEFT);
	}

	public static boolean isPrevOrNextKey(KeyEvent e)
	{
		return isNextKey(e) || isPrevKey(e);
	}

	/**
	 * Ctrl-Tab: the next item where Tab moves the focus out.
	 */
	public static boolean isNextAltKey(KeyEvent e)
	{
		return e.getKeyCode() == KeyEvent.VK_TAB && isDown(e, InputEvent.CTRL_DOWN_MASK) && !isDown(e, InputEvent.SHIFT_DOWN_MASK);
	}

	/**
	 * Ctrl-Tab or Ctrl-Shift-Tab.
	 */
	public static boolean isPrevOrNextAltKey(KeyEvent e)
	{
		return e.getKeyCode() == KeyEvent.VK_TAB && isDown(e, InputEvent.CTRL_DOWN_MASK);
	}
}
