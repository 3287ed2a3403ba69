/*
 * Holds a previous and a current int status plus the time of the last change, as Serializable
 * state that the snapshot classes copy independently.
 */
package com.dorratra.introscope.spec.server.beans.alertext;

import java.io.Serializable;

/**
 * Provides opaque objects with their status
 */
public class StatusData implements Serializable
{
	private static final long serialVersionUID = 8297062568352464867L;
	private int prevStatus;
	private int currStatus = 0;
	private long timeOfStatusChange;
	
	public int getCurrStatus()
	{
		return currStatus;
	}

	public void setStatus(int prevStatus, int status)
	{
		// The timestamp moves only when either value differs, so calling setStatus(1, 2) twice
		// keeps the first call's time.
		if (status != this.currStatus || prevStatus != this.prevStatus)
		{
			timeOfStatusChange = System.currentTimeMillis();
		}
		this.prevStatus = prevStatus;
		this.currStatus = status;
	}
	
	public int getPrevStatus()
	{
		return prevStatus;
	}

	public long getTimeOfStatusChange()
	{
		return timeOfStatusChange;
	}
	
	public StatusData()
	{
		prevStatus = 0;
		timeOfStatusChange = System.currentTimeMillis();
	}
	
	public StatusData copy()
	{
		
		// The fresh constructor stamps the current time, so the timestamp is overwritten below to
		// keep the source's change time.
		StatusData copyObj = new StatusData();
		copyObj.currStatus = this.currStatus;
		copyObj.prevStatus = this.prevStatus;
		copyObj.timeOfStatusChange = this.timeOfStatusChange;
		
		return copyObj;
		
	}
	
}
