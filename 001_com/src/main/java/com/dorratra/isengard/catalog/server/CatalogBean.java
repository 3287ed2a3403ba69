/*
 * Exposes the catalog service by handing each registration, update, removal, query and passivation
 * call to a single CatalogCore that activate creates. activate must run before any other instance
 * method, because until then fCatalogCore is null. Every method that reaches the core is
 * synchronized on the bean, so only one core call runs at a time. Tree exceptions from the core
 * are rewrapped as CatalogException, while activation and update failures reach the caller
 * unchanged. The static getCatalogService looks the service up through a post office and needs no
 * bean instance.
 */
package com.dorratra.isengard.catalog.server;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.isengard.container.BeanUpdateException;
import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.util.LinkedList;
import java.util.List;

/**
 * Catalog service bean that keeps track of the beans known to the system
 * and hands them to their containers.
 */
public class CatalogBean 
extends AIsengardBean
implements ICatalogService, ICatalogServiceLocal
{
	
	
	public static final String kCatalogSeparator = "/";
	public static final String kDatabaseServiceAttributeName = "database-service";
	public static final String kUseDatabaseAttributeName = "use-database";
	public static final String kCatalogFilenameAttributeName = "catalog-file";
	
	
	/**
	 * Set only by createCatalogCore during activate and never replaced afterwards.
	 */
	private CatalogCore fCatalogCore;
	
	private void createCatalogCore()
	{
		// The core gets this bean's post office, which it uses to find containers, and its
		// feedback channel, which it uses for trace output.
		fCatalogCore = new CatalogCore(getPostOffice(), getFeedbackChannel());
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.isengard.container.beans.AIsengardBean#activate()
	 */
	public void activate()
	throws IsengardException
    {
		// The core is built before the message service for ICatalogService is created, so it
		// already exists when that service is set up.
		createCatalogCore();
		createMessageService2(ICatalogService.class, null);
    }
	

	/* (non-Javadoc)
     * @see com.dorratra.isengard.catalog.ICatalogService#addBean(com.dorratra.isengard.container.beans.IsengardBeanDescriptor)
     */
    public synchronized void addBean(IsengardBeanDescriptor bean)
    	throws BeanActivationException, CatalogException
    {
		try {
			// Only EntryAlreadyExistsException is wrapped here; BeanActivationException and
			// CatalogException from the core pass through as they are.
			fCatalogCore.addBean(bean);
		}
		catch (EntryAlreadyExistsException e) {
			throw new CatalogException(e);
		}
    }

	/* (non-Javadoc)
     * @see com.dorratra.isengard.catalog.ICatalogService#updateBean(java.lang.String, java.lang.Object)
     */
	public synchronized Object updateBean(String instanceName, Object data)throws CatalogException, BeanUpdateException
	{
		try {
			// Returns whatever the bean's container returned for the update; BeanUpdateException
			// passes through unwrapped.
			return fCatalogCore.updateBean(instanceName, data);
		} catch (EntryNotFoundException e) {
			throw new CatalogException(e);
		} catch (InvalidPathException e) {
			throw new CatalogException(e);
		}
	}

    /* (non-Javadoc)
     * @see com.dorratra.isengard.catalog.ICatalogService#addBeans(com.dorratra.isengard.container.beans.IsengardBeanDescriptor[])
     */
    public synchronized void addBeans(IsengardBeanDescriptor[] beans)
    	throws CatalogException
    {
		// Failures are collected so one bad descriptor does not stop the rest. For example, with 5
		// beans of which 2 fail, 3 stay added and the message is "2 of 5 beans failed to
		// activate." with the 2 failed descriptors attached.
		List<IsengardBeanDescriptor> failedDescriptors = new LinkedList<IsengardBeanDescriptor>();
		for (IsengardBeanDescriptor bean : beans) {
        
			try {
				fCatalogCore.addBean(bean);
			}
			catch (IsengardException e) {
				// Keep the bean that failed...
				failedDescriptors.add(bean);
				// Each failure is only logged at debug level when debug is enabled for this
				// module; the cause itself is not attached to the final exception.
				if (getFeedbackChannel().isDebugEnabled(getModule())) {
					getFeedbackChannel().debug(
						getModule(),
						"Exception while adding beans.",
						e);
				}
			}
		}
		
		// Thrown only after every bean has been tried, so beans that succeeded remain in the
		// catalog.
		if(!failedDescriptors.isEmpty()) {
			throw new CatalogException(
				failedDescriptors.size() + " of " + beans.length + " beans failed to activate.",
				failedDescriptors.toArray(new IsengardBeanDescriptor[0]));
		}
    }

    /* (non-Javadoc)
     * @see com.dorratra.isengard.catalog.ICatalogService#removeBean(java.lang.String)
     */
    public synchronized void removeBean(String bean)
        throws CatalogException
    {
        // Any exception from the core, including runtime ones, reaches the caller as a
        // CatalogException.
        try {
            fCatalogCore.removeBeanFromCore(bean);
        } catch (Exception e) {
            throw new CatalogException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.dorratra.isengard.catalog.ICatalogService#removeBeans(java.lang.String[])
     */
    public synchronized void removeBeans(String[] beans)
    	throws CatalogException
    {
        try {
			// The core removes the names in array order and stops at the first missing one; names
			// removed before it stay removed.
			fCatalogCore.removeBeans(beans);
		} catch (EntryNotFoundException e) {
			throw new CatalogException(e);
		}
    }

    
    /* (non-Javadoc)
     * @see com.dorratra.isengard.catalog.ICatalogService#query(java.lang.String)
     */
    public synchronized IsengardBeanDescriptor[] query(String query)
    {
    	// The result holds the exact match for the path, if there is one, followed by entries
    	// below it, and is empty rather than null when nothing matches.
    	return fCatalogCore.queryBeans(query);
    }
    
	/**
	 * @param po the post office to look the service up in
	 * @return the catalog service
	 */
	public static ICatalogService getCatalogService(PostOffice po)
		throws ConnectionException
	{
		// ConnectionException is passed to the caller, while ServiceException is turned into
		// UnexpectedExceptionError, which must be unchecked because it is not declared.
		try {
			return 
					MessageServiceFactory.getService(
						po,
						ICatalogService.class);
		} catch (ServiceException e) {
			throw new UnexpectedExceptionError(e);
		}
	}
	
	/**
	 * Adds a bean to the catalog from its class, using the "controller"
	 * container.
	 * @param beanClazz The bean class
	 * @throws CatalogException
	 * @throws BeanActivationException
	 */
    public void addClassBean(Class beanClazz) throws CatalogException, BeanActivationException
	{
		// Ask the bean to make its own descriptor...
        
		IsengardBeanDescriptor bean = 
            IsengardBeanDescriptor.getInitialBeanDescriptor("controller", beanClazz);
        
		// Add the bean to the catalog...
        
		addBean(bean);
	}


	public synchronized void passivateBeans()
	{
		// The core removes every bean from its container in reverse order of adding, then empties
		// the catalog.
		fCatalogCore.passivateBeans();
	}
}
