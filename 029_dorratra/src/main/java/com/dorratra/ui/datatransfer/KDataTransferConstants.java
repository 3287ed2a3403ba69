package com.dorratra.ui.datatransfer;

/**
 * Data flavors of the user interface; the interfaces of the parts add theirs.
 */
public interface KDataTransferConstants
{
}
