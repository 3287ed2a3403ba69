package com.dorratra.ui.datatransfer;

/**
 * Told when the contents of the application's clipboard change.
 */
public interface IClipboardListener
{
	public void IClipboardListener_clipboardChanged(Object contents);
}
