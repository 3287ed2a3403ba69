/*
 * Two-call contract: the owning application calls setUp while it starts and tearDown while it
 * tears down.
 */
package com.dorratra.introscope.ui.tomsawyer;

public interface ITSUIStrategy
{
	public void setUp();
	public void tearDown();
}
