package com.dorratra.util.adt;

/**
 * Told about each entry that an aging map drops because it has grown too old.
 */
public interface IListenerOnAging
{
    /**
     * @param key the key of the dropped entry
     * @param value the value that was stored under it (not the dated wrapper)
     */
    void onAging(Object key, Object value);
}
