package com.dorratra.introscope.agent.extension;

import com.dorratra.introscope.agent.IAgent;

import java.lang.reflect.InvocationTargetException;

/**
 * A dynamic class lookup that also makes instances: {@link #load(String)} creates a new object of
 * the class registered under a name, through the constructor with the lookup's parameter types.
 */
public abstract class InstantiableDynamicClassLookup extends DynamicClassLookup
{
	public InstantiableDynamicClassLookup(IAgent agent, Class expectedType, Class[] constructorParameterTypes)
	{
		super(agent, expectedType, constructorParameterTypes);
	}

	/**
	 * @param dynamicAgent the agent the class was registered with
	 * @return the constructor arguments, matching the lookup's parameter types
	 */
	protected abstract Object[] getConstructorParameters(IAgent dynamicAgent);

	/**
	 * Creates an instance of the class registered under the name, or of the class of that name if
	 * none is registered.
	 * @param dynamicName the registered name
	 * @return the new instance, or null if it cannot be made (the failure is logged)
	 */
	protected Object load(String dynamicName)
	{
		String className = dynamicName;
		try
		{
			DynamicClassEntry entry = loadDynamicClassEntry(dynamicName);
			className = entry.getDynamicClass().getName();
			return entry.getDynamicClass().getConstructor(getConstructorParameterTypes())
					.newInstance(getConstructorParameters(entry.getDynamicAgent()));
		}
		catch (InvocationTargetException ite)
		{
			getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
					"Agent_Extension_Dynamic_Class_Instance_Creation_Error", className));
			getModuleFeedback().verbose(ite.getTargetException());
		}
		catch (ThreadDeath td)
		{
			throw td;
		}
		catch (Throwable t)
		{
			getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
					"Agent_Extension_Dynamic_Class_Instance_Creation_Error", className));
			getModuleFeedback().verbose(t);
		}
		return null;
	}
}
