package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.xml.binding.ObjectFactory;
import com.dorratra.introscope.xml.binding.WebURLType;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Utility bean for working with a collection of custom dashboard links.
 */
public final class CustomLinks implements Externalizable
{
	private static final long serialVersionUID = 8178612681474076779L;
	
	/**
	 * CustomLinks[] singleton for clients that manipulate arrays of CustomLinks.
	 */
	public static final CustomLinks[] kEmptyCustomLinks = 
			new CustomLinks[0];
	
	/** @serial */
	private DashboardLink[] fESEDashboardLinks;
	
	/** @serial */
	private ExternalizableWebURLTypeWrapper[] fWebURLLinks;
	
	/** @serial */
	private Object fDefaultLink;
	
	
	/**
	 * Create a CustomLinks instance.
	 */
	public CustomLinks()
	{
		
	}
	
	/**
	 * Create a CustomLinks instance.
	 * @param ESEDashboardLinks Array of ESEDashboardLink's.
	 * @param webURLLinksInput Array of WebURLLink's.
	 * @param defaultLinkInput Default link
	 */
	public CustomLinks(DashboardLink[] ESEDashboardLinks, 
						WebURLType[] webURLLinksInput,
						Object defaultLinkInput) 
	{
		// The default link must be null, a WebURLType or a DashboardLink.
		Assertion.wilyAssert((defaultLinkInput == null) || 
							 (defaultLinkInput instanceof WebURLType) || 
							 (defaultLinkInput instanceof DashboardLink));

		// The dashboard link array is kept as given, not copied.
		fESEDashboardLinks = ESEDashboardLinks;
		// webURLLinksInput must not be null. An empty array gives an empty wrapper array.
		fWebURLLinks = new ExternalizableWebURLTypeWrapper[webURLLinksInput.length];
		fDefaultLink = defaultLinkInput;

		for (int i = 0; i < webURLLinksInput.length; i++) 
		{
			fWebURLLinks[i] = new ExternalizableWebURLTypeWrapper(webURLLinksInput[i]);
			// If a wrapped link matches the default by name and URL, the default is replaced by
			// that wrapper, so getDefaultLink returns the same instance held in the array. With
			// duplicates, the last match wins. Each input link needs a non-null name and URL here,
			// because the wrapper's equals dereferences both.
			if (fWebURLLinks[i].equals(defaultLinkInput)) 
			{
				fDefaultLink = fWebURLLinks[i];
			}
		}
	}
	
	/**
	 * @see Externalizable#readExternal(ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
	{
		// Reads in the order writeExternal writes: dashboard links, web links, default.
		fESEDashboardLinks = (DashboardLink[])in.readObject();
		fWebURLLinks = (ExternalizableWebURLTypeWrapper[])in.readObject();
		fDefaultLink = in.readObject();
	}

	/**
	 * @see Externalizable#writeExternal(ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException 
	{
		// This order is the stream format. readExternal must read in the same order.
		out.writeObject(fESEDashboardLinks);
		out.writeObject(fWebURLLinks);
		out.writeObject(fDefaultLink);
	}

	/** @return The links into the ESE dashboards that this CustomerLinks holds. */
	public DashboardLink[] getDashboardLinks() 
	{
		return fESEDashboardLinks;
	}

	/** @return The WebURL links that this CustomLinks holds. */
	public WebURLType[] getWebURLLinks() 
	{
		// The wrappers are returned directly, typed as WebURLType through array covariance.
		return fWebURLLinks;
	}

	/** @return The default link. */
	public Object getDefaultLink() 
	{
		return fDefaultLink;
	}
	
	
	
	
	/**
	 * A class for makeshift externalizability of a WebURLType.
	 */
	private static class ExternalizableWebURLTypeWrapper extends WebURLType implements Externalizable
	{
		/**
		 * Every accessor delegates to the wrapped instance, so setters change the original
		 * WebURLType passed to the constructor.
		 */
		private static final long serialVersionUID = 6636533910345152778L;
		
		/** @serial */
		private WebURLType fWrappedWebURLType;
		
		/** 
		 * No-arg constructor. Required by Externalizable. DO NOT USE!
		 */
		public ExternalizableWebURLTypeWrapper()
		{
		}
		
		/**
		 * Constructor.
		 */
		public ExternalizableWebURLTypeWrapper(WebURLType wrappedWebURLType)
		{
			fWrappedWebURLType = wrappedWebURLType;
		}
		
		/**
		 * @see WebURLType#getURL()
		 */
		public String getURL() 
		{
			return fWrappedWebURLType.getURL();
		}

		/**
		 * @see WebURLType#setURL(String)
		 */
		public void setURL(String value) 
		{
			fWrappedWebURLType.setURL(value);
		}

		/**
		 * @see WebURLType#isSetURL()
		 */
		public boolean isSetURL() 
		{
			return fWrappedWebURLType.isSetURL();
		}

		/**
		 * Clears the URL of the wrapped link.
		 */
		public void unsetURL() 
		{
			fWrappedWebURLType.setURL(null);
		}

		/**
		 * @see WebURLType#getName()
		 */
		public String getName() 
		{
			return fWrappedWebURLType.getName();
		}

		/**
		 * @see WebURLType#setName(String)
		 */
		public void setName(String value) 
		{
			fWrappedWebURLType.setName(value);
		}

		/**
		 * @see WebURLType#isSetName()
		 */
		public boolean isSetName() 
		{
			return fWrappedWebURLType.isSetName();
		}

		/**
		 * Clears the name of the wrapped link.
		 */
		public void unsetName() 
		{
			fWrappedWebURLType.setName(null);
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj) 
		{
			if (!(obj instanceof WebURLType))
				return false;
			
			WebURLType otherLink = (WebURLType)obj;
			
			// Equal to any WebURLType, wrapped or not, with the same name and URL.
			if (getName().equals(otherLink.getName()) && getURL().equals(otherLink.getURL()))
				return true;
			
			return false;
		}

		public String toString() 
		{
			return getName();
		}

		/**
		 * @see Externalizable#readExternal(ObjectInput)
		 */
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
		{
			// Name first, then URL, matching writeExternal.
			String name = (String)in.readObject();
			String url = (String)in.readObject();
			
			// The no-arg constructor leaves the wrapped instance null, so a new one is built
			// before the fields are set.
			ObjectFactory objectFactory = new ObjectFactory();
			fWrappedWebURLType = objectFactory.createWebURLType();
			
			fWrappedWebURLType.setName(name);
			fWrappedWebURLType.setURL(url);
		}

		/**
		 * @see Externalizable#writeExternal(ObjectOutput)
		 */
		public void writeExternal(ObjectOutput out) throws IOException 
		{
			 // Only the name and URL are written. No other WebURLType state survives the stream.
			 out.writeObject(getName());	
			 out.writeObject(getURL());
		}
	}

	

	
}
