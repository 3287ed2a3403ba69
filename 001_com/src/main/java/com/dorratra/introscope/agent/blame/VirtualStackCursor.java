/*
 * Holds the per-stack state (top element, per-element decorations, clamp flag and a
 * TransactionCache bound to one Runnable), and clear() resets all of it so one instance can be
 * reused. The decoration limit is a class-wide value read once at class load.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider;
import com.dorratra.util.properties.hot.ConfigurationManager;

import java.util.concurrent.ConcurrentHashMap;

public class VirtualStackCursor implements ITransactionCacheProvider {
  public volatile boolean isCurrent;
  public volatile boolean decorationClampHit;
  public volatile IStackElement data;
  public final ConcurrentHashMap<IStackElement,StackDecoration> decoration;
  public final TransactionCache transactionCache;
  
  public VirtualStackCursor( Runnable t ) {
    super();
    
    this.decoration = new ConcurrentHashMap<IStackElement, StackDecoration>();
    this.transactionCache = new TransactionCache( t );
  }
  
  public TransactionCache getCurrentCache() {
    return transactionCache;
  }
  
  public IStackElement getTopOfStack() {
    return this.data;
  }
  
  public void clear() {
    this.isCurrent = false;
    this.decorationClampHit = false;
    this.data = null;
    this.decoration.clear();
    this.transactionCache.clear();
  }
  
  static int sMaxDecorations;
  static {
    sMaxDecorations = initializeMaxDecorations();
  }
  
  /**
   * Registers a MaxDecorationsProperty with the agent's configuration manager and returns the
   * value it holds right after registration.
   */
  static int initializeMaxDecorations() {
    ConfigurationManager cm = VirtualStack.fAgent.IAgent_getConfigurationManager();
    MaxDecorationsProperty maxDecorations = new MaxDecorationsProperty(VirtualStack.fAgent);
    cm.add(maxDecorations, true);
    return maxDecorations.value;
  }
}
