/*
 * Keeps the catalog as a directory tree keyed by bean instance name; each tree entry wraps a
 * descriptor plus a sequence number given when the bean was added. Adding, removing, updating and
 * passivating each find the bean's container through the post office, using the descriptor's
 * container name, and forward the call there. Adding puts the entry into the tree first and
 * deletes it again if the container cannot be reached or refuses the bean. Removal drops the tree
 * entry first and ignores an unreachable container. Nothing here is synchronized; CatalogBean
 * calls it only from synchronized methods.
 */
package com.dorratra.isengard.catalog.server;

import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.isengard.container.BeanContainerCore;
import com.dorratra.isengard.container.BeanUpdateException;
import com.dorratra.isengard.container.IContainerControlService;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.util.tree.DirectoryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.DirectoryPathAndEntry;
import com.dorratra.isengard.util.tree.DirectoryPathTokenizer;
import com.dorratra.isengard.util.tree.DirectoryTreeNode;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class CatalogCore {
	
	/**
	 * Sorts by descending fStartupOrder, so the most recently added bean comes first; orders 0, 1,
	 * 2 sort as 2, 1, 0.
	 */
	private static class CatalogEntryComparator implements Comparator<CatalogEntry> {

		public int compare(CatalogEntry catalogEntry1, CatalogEntry catalogEntry2) {
			return catalogEntry2.fStartupOrder - catalogEntry1.fStartupOrder; // reverse order.
		}
		
	}

	private static Module sModule = 
		new Module("CatalogCore");
    
    
    /**
     * Passed to toArray only to give the result its type; a zero-length array can be shared.
     */
    private static final IsengardBeanDescriptor[] kNoResults = new IsengardBeanDescriptor[0];


	/**
	 * Root of the catalog tree, with an empty name and null parent; every bean path is resolved
	 * from here.
	 */
	private final DirectoryTreeNode fRootNode;
	
	private final IModuleFeedbackChannel fFeedback;
    private final PostOffice fPostOffice;
    
    /**
     * Next sequence number to hand out. It rises on every add attempt, including failed ones, so
     * numbers can have gaps but grow with the order of adding. Nothing resets it, not even
     * passivateBeans.
     */
    private int fOrder = 0;
    
	/**
	 * Constructor for CatalogCore.
	 */
	CatalogCore(PostOffice po, IModuleFeedbackChannel feedback)
	{
		super();
		fFeedback = feedback;
        fPostOffice = po;
        // Every container lookup below needs the post office, so a null one is reported through
        // the assertion at construction.
        if (fPostOffice == null) {
            Assertion.wilyAssert(false);
        }
		fRootNode = 
			new DirectoryTreeNode(
				null,
				"",
				null);
	}

	/**
	 * @param bean
	 * @throws EntryAlreadyExistsException 
	 */
	private void addBeanToCatalogAndCore(IsengardBeanDescriptor bean)
		throws EntryAlreadyExistsException, InvalidPathException, BeanActivationException
	{
		// The trace message is built only when tracing is enabled for this module.
		if (fFeedback.isTraceEnabled(sModule)) {
			fFeedback.trace(
				sModule,
				"Catalog: Adding bean - " + 
						bean.getInstanceName());
		}
		
		//parse the name into to the components required for the Directory Tree
		DirectoryPath path = new DirectoryPath(bean.getInstanceName());
		
		//put it in the catalog
		CatalogEntry entry = new CatalogEntry(bean, fOrder++);
        // The tree entry exists before the container is asked, so both failure paths below must
        // delete it to keep catalog and containers in step.
        fRootNode.addIfNotExists(
			new DirectoryPathTokenizer(path), 
			entry);
		
		//add the bean to its container
		String containerPath = bean.getContainerName();

        try {
            IContainerControlService containerService = BeanContainerCore.getContainerControlService(fPostOffice, containerPath);
            containerService.addBean(bean);
		}
		catch (ConnectionException e) {
			//Catch and rewrap with a BeanActivationException...
            
            //remove the bean
			fRootNode.deleteEntry(new DirectoryPathTokenizer(path));

			// Only a message is passed on here; the original ConnectionException is not attached.
			throw new BeanActivationException("The connection to the remote node was lost and the bean was not activated");
		}
        catch (BeanActivationException e) {
            //remove the bean
			fRootNode.deleteEntry(new DirectoryPathTokenizer(path));

			// After the rollback, the container's own activation failure is rethrown unchanged.
			throw e;
		}
	}

	/**
	 * @param beanName
	 * @throws InvalidPathException
     * @throws EntryNotFoundException 
	 */
	CatalogEntry removeBeanFromCore(String beanName) throws InvalidPathException, EntryNotFoundException
	{

		//Remove it from the catalog first...
        CatalogEntry entry = 
			(CatalogEntry) fRootNode.deleteEntry(
				new DirectoryPathTokenizer(beanName));
        
        // A null result from deleteEntry is treated as no such bean, and no container is
        // contacted.
        if(entry == null) {
            throw new EntryNotFoundException("There was no entry found for: " + beanName);
        }
		            
		String containerPath = entry.getBean().getContainerName();

        // The entry is already gone from the tree, so an unreachable container still leaves the
        // bean out of the catalog, and ConnectionException is ignored.
        try {
            IContainerControlService containerService = BeanContainerCore.getContainerControlService(fPostOffice, containerPath);
            containerService.removeBean(entry.getBean());
		}
		catch (ConnectionException e) {
            //nothing to do... We removed it from the local list
            //The Container is dead...
		}
        return entry;
	}

	/**
	 * @param beans
     * @throws EntryNotFoundException 
	 * @throws CatalogException
	 */
	void removeBeans(String[] beans) throws EntryNotFoundException, CatalogException
	{
        // Stops at the first name that fails, without restoring earlier removals; only
        // InvalidPathException is wrapped.
        try {
            for (String bean : beans) {
                removeBeanFromCore(bean);
            }
		} catch (InvalidPathException e) {
			throw new CatalogException(e);
		}
	}
    
    void addBean(IsengardBeanDescriptor bean) throws EntryAlreadyExistsException, CatalogException, BeanActivationException
    {
        try {
            addBeanToCatalogAndCore(bean);
        }
        catch (InvalidPathException e) {
            //Rewrap as a CatalogException
            throw new CatalogException(e);
        }
    }

	/**
	 * @param query
	 */
	IsengardBeanDescriptor[] queryBeans(String query)
	{
		DirectoryPath queryPath = new DirectoryPath(query);
		
        List<IsengardBeanDescriptor> output = 
			new ArrayList<IsengardBeanDescriptor>();
		try {
			// The exact match is added first, so it always precedes sub-entries in the result. Any
			// failure in this lookup becomes an unchecked IllegalArgumentException that names the
			// query.
			if (fRootNode.hasEntry(
				new DirectoryPathTokenizer(queryPath))) {
	            CatalogEntry entry = 
						(CatalogEntry) fRootNode.getEntry(
							new DirectoryPathTokenizer(queryPath));
				output.add(entry.getBean());
			}
		} catch (Exception e) {
				throw new IllegalArgumentException("The query [" + query + "] caused an unexpected error: " + e);
		}
            
		try {
            // Appends every entry below the query path, casting each one to CatalogEntry.
            for (Iterator<DirectoryPathAndEntry> it = fRootNode.getSubDirectoryIterator(new DirectoryPathTokenizer(queryPath)); it.hasNext();) {
				DirectoryPathAndEntry path = it.next();
                IsengardBeanDescriptor bean = ((CatalogEntry)path.getEntry()).getBean();
				//This is a catalog entry...
				output.add(bean);
			}
		} catch (InvalidPathException e) {
			//No sub-entries below the query path
		}
			
		return output.toArray(kNoResults);
		
	}

	private static class CatalogEntry implements DirectoryEntry {
		
        private static final long serialVersionUID = 7689789411182596125L;
        private IsengardBeanDescriptor fBean;
        /**
         * Set once from fOrder and read directly by CatalogEntryComparator.
         */
        public int fStartupOrder;

		/**
		 * Constructor for CatalogEntry.
		 */
		public CatalogEntry(IsengardBeanDescriptor bean, int startupOrder)
		{
			super();
			fBean = bean;
            fStartupOrder = startupOrder;
		}

		/**
		 * @return the bean descriptor of this entry
		 */
		public IsengardBeanDescriptor getBean()
		{
			return fBean;
		}


		/* (non-Javadoc)
		 * @see com.dorratra.isengard.util.tree.DirectoryEntry#writeExternal(java.io.ObjectOutput)
		 */
		public void writeExternal(ObjectOutput out) throws IOException
		{
            
		}
		/* (non-Javadoc)
		 * @see com.dorratra.isengard.util.tree.DirectoryEntry#readExternal(java.io.ObjectInput)
		 */
		public void readExternal(ObjectInput in)
			throws IOException, ClassNotFoundException
		{
			
		}

	}
    
  /**
    * @param query
    * @param stateInformation
    * @return the matching bean descriptor, or null
    */
    public Object queryMatches(Object query, Object stateInformation) {
       // Returns the descriptor when the entry's instance name starts with the given prefix, and
       // null when the entry is null or does not match. Arguments of other types fail the casts
       // with ClassCastException.
       String prefix = (String)query;
       DirectoryPathAndEntry entry = (DirectoryPathAndEntry)stateInformation;
       CatalogEntry catalog = (CatalogEntry)entry.getEntry();
       if (catalog != null)
       {
           String beanName = catalog.getBean().getInstanceName();
           if (beanName.startsWith(prefix))
           {
               return catalog.getBean();
           }
       }
       return null;
    }

    /** 
     * Update a Bean's internal state
     * @param instanceName The name of the Bean
     * @param data The data to apply
     * @throws InvalidPathException 
     */
    public Object updateBean(String instanceName, Object data) throws InvalidPathException, EntryNotFoundException, BeanUpdateException
    {
        // Resolves the entry by instance name. The catalog entry itself is not changed; only the
        // container gets the data, and its return value is handed back.
        CatalogEntry entry = (CatalogEntry) fRootNode.getEntry(new DirectoryPathTokenizer(instanceName));

        //pass the update to the bean's container
        String containerPath = entry.getBean().getContainerName();

        try {
            IContainerControlService containerService = BeanContainerCore.getContainerControlService(fPostOffice, containerPath);
            return containerService.updateBean(entry.getBean(), data);
        } catch (ConnectionException e) {           
            // A lost connection is reported as a BeanUpdateException that wraps the cause.
            throw new BeanUpdateException(e);
        }
    }

    public void passivateBeans() {
        List<CatalogEntry> catalogEntries = new ArrayList<CatalogEntry>();
        // Walks the whole tree and keeps only CatalogEntry values, so other kinds of tree entry
        // are never passivated.
        for (Iterator<DirectoryPathAndEntry> iter = fRootNode.iterator(); iter.hasNext();) {
            DirectoryPathAndEntry pathAndEntry = iter.next();
            DirectoryEntry entry = pathAndEntry.getEntry();
            if (entry instanceof CatalogEntry) {
                catalogEntries.add((CatalogEntry)entry);
            }
            
        }
        
        // Newest first, so beans are removed from their containers in the reverse of the order
        // they were added.
        Collections.sort(catalogEntries, new CatalogEntryComparator());
        
        for (CatalogEntry catalogEntry : catalogEntries) {

            String containerPath = catalogEntry.getBean().getContainerName();
           
            try {

                IContainerControlService containerService = BeanContainerCore.getContainerControlService(fPostOffice, containerPath);

                // When a container cannot be reached, that bean is skipped and the loop goes on
                // with the rest.
                containerService.removeBean(catalogEntry.getBean());
            }
            catch (ConnectionException e) {
               // The container is unreachable; skip it.
            }
        }
        
        // Cleared after every removal has been tried, so unreachable beans also leave the catalog.
        fRootNode.clear();
    }
    
}
