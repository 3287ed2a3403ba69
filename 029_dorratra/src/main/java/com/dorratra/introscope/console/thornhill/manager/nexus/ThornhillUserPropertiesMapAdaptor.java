package com.dorratra.introscope.console.thornhill.manager.nexus;

import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/**
 * The user's preference properties on the server seen as a map of texts, so that state savers can
 * keep their state there: get reads a property, put writes one. The keys cannot be listed. A failed
 * call to the server is logged; get then answers null and put leaves the property as it was.
 */
public class ThornhillUserPropertiesMapAdaptor extends AbstractMap<Object, Object>
{
	private final IModuleFeedbackChannel fFeedback;

	private final ThornhillUserProperties fUserProperties;

	public ThornhillUserPropertiesMapAdaptor(IModuleFeedbackChannel feedback, ThornhillUserProperties userProperties)
	{
		fFeedback = feedback;
		fUserProperties = userProperties;
	}

	public Object get(Object key)
	{
		try
		{
			return fUserProperties.getTrimmedProperty(String.valueOf(key));
		}
		catch (ServerNotAvailableException e)
		{
			fFeedback.debug(e);
			return null;
		}
	}

	public boolean containsKey(Object key)
	{
		return get(key) != null;
	}

	public Object put(Object key, Object value)
	{
		Object previous = get(key);
		try
		{
			fUserProperties.setProperty(String.valueOf(key), value == null ? null : String.valueOf(value));
		}
		catch (ServerNotAvailableException e)
		{
			fFeedback.debug(e);
		}
		catch (IOException e)
		{
			fFeedback.debug(e);
		}
		return previous;
	}

	/**
	 * @return an empty set: the server's properties cannot be listed
	 */
	public Set<Entry<Object, Object>> entrySet()
	{
		return Collections.emptySet();
	}
}
