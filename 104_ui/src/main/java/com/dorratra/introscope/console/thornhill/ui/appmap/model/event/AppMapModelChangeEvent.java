/*
 * Defines a model change event type carrying AppMapModelChangeEventData, with one bit per change
 * kind so that kinds can be combined into masks.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.model.event;

import com.tomsawyer.util.event.TSEvent;

public class AppMapModelChangeEvent extends TSEvent
{
	private static final long serialVersionUID = -4043959051755902634L;

	/**
	 * Single-bit flags, each a distinct power of two from 0x0001 to 0x0080.
	 */
	public static final long MODEL_MEMBER_INSERTED = 0x0001;

    public static final long MODEL_MEMBER_REMOVED = 0x0002;

    public static final long MODEL_MEMBER_CHANGED = 0x0004;

    public static final long MODEL_MEMBER_PROPERTY_CHANGED = 0x0008;

    public static final long MODEL_ATTRIBUTE_CHANGED = 0x0010;

    public static final long MODEL_PROPERTY_ADDED = 0x0020;

    public static final long MODEL_ATTRIBUTE_REMOVED = 0x0040;

    public static final long GLOBAL_CHANGE = 0x0080;

    /**
     * Mask of the four member bits: 0x0001 | 0x0002 | 0x0004 | 0x0008 = 0x000F.
     */
    public static final long ANY_MEMBER_CHANGED = MODEL_MEMBER_INSERTED | MODEL_MEMBER_REMOVED | MODEL_MEMBER_CHANGED
                                                                  | MODEL_MEMBER_PROPERTY_CHANGED;

    /**
     * Mask 0x0070: attribute changed, property added and attribute removed.
     */
    public static final long ANY_MODEL_CHANGED = MODEL_ATTRIBUTE_CHANGED | MODEL_PROPERTY_ADDED
                                                               | MODEL_ATTRIBUTE_REMOVED;

    /**
     * All eight bits: 0x000F | 0x0070 | 0x0080 = 0x00FF.
     */
    public static final long ANY_CHANGED = ANY_MEMBER_CHANGED | ANY_MODEL_CHANGED | GLOBAL_CHANGE;
    
	/**
	 * Constructor
	 * @param type
	 * @param data
	 */
	public AppMapModelChangeEvent(long type, AppMapModelChangeEventData data)
	{
		super(type, data);
	}

}
