/*
 * Pairs a concurrent map of string parameters with a concurrent queue of
 * IComponentParameterCallback objects, so several threads can add to either without locking; the
 * map rejects null keys and values.
 */
package com.dorratra.introscope.agent.blame;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

final class StackDecoration
{
	final ConcurrentHashMap<String, String> parameters = new ConcurrentHashMap<String, String>();
	final ConcurrentLinkedQueue<IComponentParameterCallback> callbacks
		= new ConcurrentLinkedQueue<IComponentParameterCallback>();
}
