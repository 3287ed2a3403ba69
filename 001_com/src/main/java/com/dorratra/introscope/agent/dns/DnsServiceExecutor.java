package com.dorratra.introscope.agent.dns;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.ConcurrentMapFactory;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.thread.IThreadFactory;

import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * This class represents an implementation of IDnsService interface that implements a thread
 * executor to resolve DNS names. If a timeout happens the DNS name will show in form of IP address
 */
public class DnsServiceExecutor implements IDnsService {

  public static final Module kDnaServiceExecutor_LogName              = new Module("DnsServiceExecutor");
  public static final int    kDnsServiceExecutor_WaitInMs_Default     = 200;

  private final IAgent                        fAgent;
  private final IModuleFeedbackChannel        fFeedback;
  private final ExecutorService               fExecutor;
  private final int                           fThreadPoolSize;
  private final IDnsRawService                fDnsQueryProvider;
  private volatile int                        fWaitInMillisecondsMax;
  private volatile boolean                    fActive;
  private volatile boolean                    fTimeoutLogged;
  
  private final IWeakIdentityMap     fResolutionCache;
  private final String               kResolutionCachePolicy  = "DNS Resolution Cache";

  /**
   * Threads come from the agent's factory and are named "Agent DNS Service 1", "Agent DNS Service
   * 2" and so on.
   */
  static class DnsServiceThreadFactory implements ThreadFactory {
      final IThreadFactory agentFactory;
      final AtomicInteger  threadNumber = new AtomicInteger(1); 
      DnsServiceThreadFactory(IAgent agent) { agentFactory = agent.IAgent_getAgentThreadFactory(); }
      public Thread newThread(Runnable r) {
          Thread t = agentFactory.IThreadFactory_createNewThread
              ("Agent DNS Service "+threadNumber.getAndIncrement(), r);
          return t;
      }
  }
  
  public DnsServiceExecutor(IAgent agent, Integer threadPoolSize) {
    fAgent = agent;
    fFeedback = fAgent.IAgent_getModuleFeedback();
    fThreadPoolSize = threadPoolSize.intValue();
    ThreadFactory tf = new DnsServiceThreadFactory(agent);
    // Because the queue is unbounded, the pool never grows past its core size, so the core size
    // is the configured pool size.
    fExecutor = new ThreadPoolExecutor( fThreadPoolSize, fThreadPoolSize,
                                        1L, TimeUnit.SECONDS,
                                        new LinkedBlockingQueue(),
                                        tf );
    
    // Threads are started lazily on submit, so a null feedback throws here before any worker
    // thread exists.
    if (fFeedback == null) {   
      throw new NullPointerException("fFeedback is null");
    }
    fDnsQueryProvider = new DnsQueryProviderDefault();
    // This default can be replaced by the property callback installed in configureParameters().
    fWaitInMillisecondsMax = kDnsServiceExecutor_WaitInMs_Default;
    fActive = false;

    configureParameters();
    ConcurrentMapFactory factory = (ConcurrentMapFactory)agent.IAgent_getConcurrentMapFactory();
    // This is a capped, weak, identity-keyed cache. It only stores Boolean.TRUE markers for
    // addresses already known to carry a host name.
    ConcurrentMapFactory.ConcurrentMapPolicy p = new ConcurrentMapFactory.ConcurrentMapPolicy(
        /*name    */ kResolutionCachePolicy, //part of the policy
        /*type    */ ConcurrentMapFactory.ConcurrentMapType.CappedWeakIdentity, //part of the policy
        /*heart   */ true, //part of the policy
        /*local   */ ConcurrentMapFactory.ThreadLocalOption.NoThreadLocal, //part of the policy
        /*levels  */ 16, //part of the policy
        /*queuemax*/ 100, //part of the policy
        /*maxage  */ 0, //part of the policy
        /*load    */ 0.75f, //part of the policy
        /*initsize*/ 100, //part of the MapParams
        /*conclev */ 0 //part of the MapParams
    );
    IntervalHeartbeat beat = agent.IAgent_getCommonHeartbeat();
    factory.addMapPolicy(kResolutionCachePolicy, p, fFeedback, beat);
    fResolutionCache = factory.getConcurrentCappedWeakIdentityMap(kResolutionCachePolicy);
  }

  /**
   * configureParameters configure/connect the property object with the agent
   * 
   */

  private void configureParameters() {

    if (fAgent != null)  {
    
      ConfigurationManager configurationManager = fAgent.IAgent_getConfigurationManager();
     
      PositiveIntegerConfigurationProperty waitTimeProperty =
          new PositiveIntegerConfigurationProperty(
              "introscope.agent.dns.lookup.max.wait.in.milliseconds",
              Integer.valueOf(kDnsServiceExecutor_WaitInMs_Default), "Agent_DNS_WaitTime", fFeedback, kDnaServiceExecutor_LogName, fAgent.IAgent_getStringLocalizer()) {

            // The property callback writes the volatile field, so later lookups and stop() use the
            // new wait without a restart.
            public void set(Object value) {
              setWaitInMillisecondsMax(((Integer) value).intValue());
            }
          };
          configurationManager.add(waitTimeProperty, true);
    }

  }
  // check if the DNS service is active or not
  public boolean isActive() {
    return fActive;
  }

  /**
   * Start the activity of the thread executor
   * 
   * @see com.dorratra.introscope.agent.dns.IDnsService#start()
   */
  public void start() {

     fActive = true;

  }

  /**
   * Stop the DNS thread executable
   * 
   * @see com.dorratra.introscope.agent.dns.IDnsService#stop()
   */
  public void stop() {

    // A repeated stop() only clears fActive.
    if (fExecutor.isShutdown()) {
      fActive = false;
      return;
    }
    boolean timeOutHappened = false;
    try {
      // fActive is cleared before shutdown. New calls then return early instead of submitting to
      // an executor that would reject them.
      fActive = false;
      fExecutor.shutdown();

      // The per-lookup wait also bounds the shutdown wait. With the default, that is 200 ms before
      // shutdownNow() interrupts the workers.
      timeOutHappened = !fExecutor.awaitTermination(fWaitInMillisecondsMax, TimeUnit.MILLISECONDS);
      if (timeOutHappened) {
        fExecutor.shutdownNow();
        fFeedback
            .warn(
                kDnaServiceExecutor_LogName,
                "timeout during normal DNS thread shut down. The DNS threads are forced to shut down");
      }

    } catch (InterruptedException ex) {
      fFeedback.error(kDnaServiceExecutor_LogName, ex.getMessage());
    } catch (Exception ex) {
      fFeedback.error(kDnaServiceExecutor_LogName, ex.getMessage());
    }

  }

  /**
   * getWaitInMillisecondsMax - returns the maximum time that the DNS service should wait (ms) to get
   * the DNS name
   * 
   * @return int to represent the maximum wait time
   */
  public int getWaitInMillisecondsMax() {
    return fWaitInMillisecondsMax;
  }

  /**
   * setWaitInMillisecondsMax is to set the maximum time that the DNS service should wait (ms) to get
   * the DNS name
   * 
   * @param inValue maximum wait time
   */
  public void setWaitInMillisecondsMax(int inValue) {
    fWaitInMillisecondsMax = inValue;
  }

  /**
   * getDnsHostNameByIPAddr checks if the thread executor fActive to query the DNS name form
   * fDnsQueryProvider
   * 
   * @param ipAddress
   * @return String DNS host name or IP address in string format
   * @throws TimeoutException
   * @see com.dorratra.introscope.agent.dns.IDnsService#getDnsHostNameByIPAddr(java.lang.String)
   */
  public String getDnsHostNameByIPAddr(String ipAddress) throws TimeoutException {
    // When inactive, the input is returned unchanged and no lookup is made.
    if (!fActive) {
      return ipAddress;
    }
    final String inIpAddress = ipAddress;
    Callable<String> dnsQuery = new Callable<String>() {
      public String call() {
        return fDnsQueryProvider.getDnsHostNameByIPAddr(inIpAddress);
      }
    };

    Future<String> future = fExecutor.submit(dnsQuery);
    try {

      // On timeout, interrupt or lookup failure, control falls through to cancel the task and
      // return the input string.
      return future.get(fWaitInMillisecondsMax, TimeUnit.MILLISECONDS);

    } catch (TimeoutException ex) {
      // Only the first timeout of this instance is logged, because the flag is never reset here.
      if (!fTimeoutLogged) {
        fFeedback.warn(kDnaServiceExecutor_LogName, "Failed to obtain host name in "
                                                    + fWaitInMillisecondsMax + " ms. "
                                                    + "Consider changing property "
                                                    + DnsServiceLoader.kDnsServiceWaitInMillisecondsConfigName);
        fTimeoutLogged = true;
      }

    } catch (InterruptedException ex) {
      fFeedback.error(kDnaServiceExecutor_LogName, "get DNS name by IP address string " + ex.getMessage());
    } catch (ExecutionException ex) {
      fFeedback.error(kDnaServiceExecutor_LogName, "get DNS name by IP address string " + ex.getMessage());
    }
    // cancel(true) interrupts the worker if the lookup is still running.
    future.cancel(true);
    return ipAddress;

  }
  
  public String getDnsHostNameByIPAddr(InetAddress ipAddress) throws TimeoutException {

    // When inactive, this returns the textual address. On failure it returns the
    // introscope.agent.defaultIP property, which may be null.
    if (!fActive) {
		try {
			return ipAddress.getHostAddress();
		} catch (Exception e) {
			fFeedback.info("Exception occured in DnsServiceExecutor.getDnsHostNameByIPAddr() ");
			fFeedback.debug(e);
			String defaultIP = fAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.defaultIP", null);
			fFeedback.info("DnsServiceExecutor.getDnsHostNameByIPAddr() returning defaultIP = " + defaultIP);
			return defaultIP;
		}
	}
	
	// A cache hit returns getHostName() straight from the address. Entries are only added for
	// addresses whose toString() already has a host part. Addresses resolved through the executor
	// are never cached, so each call for them submits a new lookup.
	Boolean resolved = (Boolean)fResolutionCache.getWeak(ipAddress);
	if (null == resolved) {
	  
	  /*
	   * If the toString() does not start with "/" then it is safe to assume that it is already 
	   * a hostname and we do not need to go to the resolver. Hence, simply return the hostname
	   * on the InetAddress and save the time from going potentially over the network.
	   */
	  if (!ipAddress.toString().startsWith("/")) {
	    fResolutionCache.putWeak(ipAddress, Boolean.TRUE);
	    return ipAddress.getHostName();
	  }
	  
		final InetAddress inIpAddress = ipAddress;
		Callable<String> dnsQuery = new Callable<String>() {
			public String call() {
				return fDnsQueryProvider.getDnsHostNameByIPAddr(inIpAddress);
			}
		};

		Future<String> future = fExecutor.submit(dnsQuery);
		try {
			// Unlike the String overload, a timeout here is logged and rethrown. The task is
			// cancelled, but there is no address fallback.
			return future.get(fWaitInMillisecondsMax, TimeUnit.MILLISECONDS);

		} catch (TimeoutException ex) {
			if (!fTimeoutLogged) {
				fFeedback.warn(kDnaServiceExecutor_LogName, "Failed to obtain host name in "
						+ fWaitInMillisecondsMax + " ms. " + "Consider changing property "
						+ DnsServiceLoader.kDnsServiceWaitInMillisecondsConfigName);
				fTimeoutLogged = true;
			}
			future.cancel(true);
			throw ex;
		} catch (InterruptedException ex) {
			fFeedback.warn(kDnaServiceExecutor_LogName, "get DNS name by IP address  " + ex.getMessage());
		} catch (ExecutionException ex) {
			fFeedback.warn(kDnaServiceExecutor_LogName, "get DNS name by IP address " + ex.getMessage());
		}
		// Interrupt or execution failure ends here: the task is cancelled and the textual address
		// is returned, or defaultIP if that fails.
		future.cancel(true);
		try {
			return ipAddress.getHostAddress();
		} catch (Exception e) {
			fFeedback.info("Exception occured in DnsServiceExecutor.getDnsHostNameByIPAddr() ");
			fFeedback.debug(e);
			String defaultIP = fAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.defaultIP", null);
			fFeedback.info("DnsServiceExecutor.getDnsHostNameByIPAddr() returning defaultIP = " + defaultIP);
			return defaultIP;
		}
	}
	else return ipAddress.getHostName();
  }

  /**
   * getIPAddressByDnsHostName to get the IP address from host name fDnsQueryProvider
   * 
   * @param dnsHostName
   * @return InetAddress Ip address if successful or null otherwise
   * @see com.dorratra.introscope.agent.dns.IDnsService#getIPAddressByDnsHostName(java.lang.String)
   */
  public InetAddress getIPAddressByDnsHostName(String dnsHostName) {

    // When inactive, this returns null without a lookup.
    if (!fActive) {
      return null;
    }

    final String inDnsName = dnsHostName;
    Callable<InetAddress> ipQuery = new Callable<InetAddress>() {
      public InetAddress call() {
        return fDnsQueryProvider.getIPAddressByDnsHostName(inDnsName);
      }
    };
    Future<InetAddress> future = fExecutor.submit(ipQuery);
    try {
      return future.get(fWaitInMillisecondsMax, TimeUnit.MILLISECONDS);
    } catch (TimeoutException ex) {
      // A timeout cancels the task and returns null without logging.
      future.cancel(true);
      return null;
    } catch (InterruptedException ex) {
      fFeedback.error(kDnaServiceExecutor_LogName, "get IP address by DNS name " + ex.getMessage());
    } catch (ExecutionException ex) {
      fFeedback.error(kDnaServiceExecutor_LogName, "get IP address by DNS name" + ex.getMessage());
    }
    future.cancel(true);
    return null;

  }

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.dns.IDnsService#trimDomain(java.lang.String)
	 */
	public String trimDomain(String fqdn) {
		return fDnsQueryProvider.trimDomain(fqdn);
	}

}
