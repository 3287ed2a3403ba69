package com.dorratra.powerpack.sysview.ctgtracer.eci;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Names the metrics of a gateway flow after the request that is flowed (parameter 0 of the
 * traced method), and collects that request's attributes for {@link JavaGatewayFlowPerThreadTracer}.
 * The gateway classes are read by reflection only, since they come with the application.
 * 
 * <p>The attributes are read once per invocation and kept in the invocation data:
 * "CTG Code Type" (Integer, {@link #RequestCode_ECI} for ECI requests), "CTG Request Class",
 * "CTG Request Type", "CTG Server Name", "Program Name", "Transaction Name", "CTG Extend Mode",
 * "User ID", "Commarea" (the request's byte array) and, when the gateway's requests know channels,
 * "channel" (which may be null). The tracer adds "Communication Method".
 */
public class JavaGatewayNameFormatter implements INameFormatter
{
	public static final int RequestCode_Unknown = 0;
	public static final int RequestCode_ECI = 1;

	public static final String kServerPlaceHolder = "{server}";
	public static final String kProgramPlaceHolder = "{program}";
	public static final String kTransactionPlaceHolder = "{transaction}";
	public static final String kRequestTypePlaceHolder = "{requesttype}";

	private static final String kUnknownValue = "Unknown";

	private static final String kPropertiesKey = "JavaGatewayNameFormatter.properties";
	private static final String kECIRequestClassName = "com.ibm.ctg.client.ECIRequest";
	private static final String kChannelClassName = "com.ibm.ctg.client.Channel";

	private static final Module sModule = new Module("JavaGatewayNameFormatter");

	private final IModuleFeedbackChannel fFeedback;

	public JavaGatewayNameFormatter(IAgent agent)
	{
		fFeedback = agent.IAgent_getModuleFeedback();
	}

	/**
	 * Replaces the placeholders of the metric name with the request's server, program, transaction
	 * and request type; a value the request lacks becomes "Unknown".
	 */
	public String INameFormatter_format(String name, InvocationData data)
	{
		HashMap<String, Object> properties = getPropertiesHashMap(data);
		if (name == null || properties == null)
		{
			return name;
		}
		String formattedName = name;
		formattedName = replace(formattedName, kServerPlaceHolder, properties.get("CTG Server Name"));
		formattedName = replace(formattedName, kProgramPlaceHolder, properties.get("Program Name"));
		formattedName = replace(formattedName, kTransactionPlaceHolder, properties.get("Transaction Name"));
		formattedName = replace(formattedName, kRequestTypePlaceHolder, properties.get("CTG Request Type"));
		if (fFeedback.isDebugEnabled())
		{
			fFeedback.debug(sModule, "formatted \"" + name + "\" as \"" + formattedName + "\"");
		}
		return formattedName;
	}

	private static String replace(String name, String placeHolder, Object value)
	{
		if (name.indexOf(placeHolder) < 0)
		{
			return name;
		}
		String text = value == null ? "" : value.toString().trim();
		return StringUtils.replace(name, placeHolder, text.length() == 0 ? kUnknownValue : text);
	}

	/**
	 * Returns the attributes of the request flowed by this invocation, reading them on the first
	 * call and keeping them in the invocation data for the later ones.
	 * 
	 * @return the attributes, or null when parameter 0 is no gateway request
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> getPropertiesHashMap(InvocationData data)
	{
		HashMap<String, Object> properties = (HashMap<String, Object>) data.get(kPropertiesKey);
		if (properties == null && data.hasInvocationParametersAvailable() && data.getInvocationParameterCount() > 0)
		{
			properties = readProperties(data.getInvocationParameterAsObject(0));
			if (properties != null)
			{
				data.put(kPropertiesKey, properties);
			}
		}
		return properties;
	}

	private static HashMap<String, Object> readProperties(Object request)
	{
		if (request == null)
		{
			return null;
		}
		Class<?> requestClass = request.getClass();
		HashMap<String, Object> properties = new HashMap<String, Object>();
		boolean isECI = kECIRequestClassName.equals(requestClass.getName());
		properties.put("CTG Code Type", Integer.valueOf(isECI ? RequestCode_ECI : RequestCode_Unknown));
		properties.put("CTG Request Class", requestClass.getName());
		String simpleName = requestClass.getSimpleName();
		properties.put("CTG Request Type", simpleName.endsWith("Request") ? simpleName.substring(0, simpleName.length() - "Request".length()) : simpleName);
		putField(properties, "CTG Server Name", request, "Server");
		putField(properties, "Program Name", request, "Program");
		putField(properties, "Transaction Name", request, "Transid");
		putField(properties, "User ID", request, "Userid");
		putField(properties, "Commarea", request, "Commarea");
		// a gateway level without channels has no channel field, and then no "channel" key
		putField(properties, "channel", request, "channel");
		Object extendMode = readField(request, "Extend_Mode");
		if (extendMode instanceof Integer)
		{
			properties.put("CTG Extend Mode", extendModeName(((Integer) extendMode).intValue()));
		}
		return properties;
	}

	private static String extendModeName(int extendMode)
	{
		switch (extendMode)
		{
			case JavaGatewayFlowPerThreadTracer.ECI_NO_EXTEND:
				return "ECI_NO_EXTEND";
			case JavaGatewayFlowPerThreadTracer.ECI_EXTENDED:
				return "ECI_EXTENDED";
			case JavaGatewayFlowPerThreadTracer.ECI_COMMIT:
				return "ECI_COMMIT";
			case JavaGatewayFlowPerThreadTracer.ECI_BACKOUT:
				return "ECI_BACKOUT";
			default:
				return String.valueOf(extendMode);
		}
	}

	/**
	 * Puts the value of the request's public field under the key; a field the request lacks puts
	 * nothing.
	 */
	private static void putField(HashMap<String, Object> properties, String key, Object request, String fieldName)
	{
		try
		{
			Field field = request.getClass().getField(fieldName);
			Object value = field.get(request);
			properties.put(key, value instanceof String ? ((String) value).trim() : value);
		}
		catch (Exception e)
		{
			// the request has no such field
		}
	}

	private static Object readField(Object request, String fieldName)
	{
		try
		{
			return request.getClass().getField(fieldName).get(request);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Returns the constructor <code>Channel(String name)</code> of the gateway the request comes
	 * from, loaded through the request's class loader.
	 * 
	 * @throws Exception when that gateway has no channels
	 */
	public static Constructor<?> loadChannelConstructor(Object request) throws Exception
	{
		Class<?> channelClass = Class.forName(kChannelClassName, true, request.getClass().getClassLoader());
		return channelClass.getConstructor(new Class[] { String.class });
	}
}
