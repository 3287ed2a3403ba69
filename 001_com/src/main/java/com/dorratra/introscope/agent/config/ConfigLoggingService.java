/*
 * Reports agent configuration changes on the feedback channel under the "Properties" module.
 * Starting the service registers it as a configuration listener. The first properties object it
 * sees is dumped in full with keys sorted, and each later object is reported as a diff against the
 * previous one. Keys and values are escaped in properties-file format, and values of password-like
 * keys are masked.
 */
package com.dorratra.introscope.agent.config;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigLoggingService extends ASimpleService implements IConfigurationListener {
	private static final Module kModule = new Module("Properties");
	
    private IModuleFeedbackChannel feedback;
	private IndexedProperties fPrevious;
	
	public ConfigLoggingService() {
		super("Config Logging");
		
	}
	
   @Override
protected void doStartService(IAgent agent, Map parameters) throws Exception {
        feedback = agent.IAgent_getModuleFeedback();
        feedback.info(kModule, "Starting config logger.");
        agent.addConfigurationListener(this);
    }

    public void onChange(IndexedProperties properties) {
    	// A single-element array so appendDiff can pass the warning flag back out.
    	boolean[] warn = { false };
    	StringBuilder b;
    	// The swap of fPrevious and the building of the message happen under the lock, so
    	// concurrent notifications each diff against a consistent predecessor; the feedback call
    	// itself happens outside the lock.
    	synchronized(this) {
    		// Identity check only: a repeated notification with the same object logs nothing.
    		if (fPrevious == properties)
    			return;
    		
    		IndexedProperties previous = fPrevious;
    		fPrevious = properties;
    		
    		if (previous == null) {
    			b = new StringBuilder(1 << 13); // 8192
    			appendDump(b, properties);
    		} else {
    			b = new StringBuilder(1 << 9); // 512
    			// appendDiff returns false when nothing differs, so no message is logged.
    			if (!appendDiff(b, previous, properties, warn))
    				return;
    		}
    	}
    	
    	if (warn[0]) {
    		feedback.warn(kModule, b.toString());
    	} else {
    		feedback.info(kModule, b.toString());
    	}
    }

	private void appendDump(StringBuilder b, IndexedProperties properties) {
		b.append("Current configuration:\n");
		
		Set<String> set = properties.getAllKeys();
		String[] keys = set.toArray(new String[0]);
		Arrays.sort(keys);

		int maxLength = 0;
		// The width covers every key, including keys whose value is null and which are skipped
		// below, so the padding can be wider than any printed source.
		for (String key : keys)
			maxLength = Math.max(maxLength, properties.getPropertySource(key).length());
		
		for (String key : keys) {
			if (properties.getProperty(key) == null)
				continue;
			
			String type = properties.getPropertySource(key);
			
			b.append("\t[");
			// Pads the source name so the keys line up; with sources "file" and "system", the
			// first prints as "[file  ]".
			padRight(b, type, maxLength);
			b.append("] ");
			appendTo(b, key, true);
			b.append('=');
			appendValueMaskingPassword(b, properties, key);
			b.append('\n');
		}
	}
		
	private void appendValueMaskingPassword(StringBuilder b, IndexedProperties properties, String key) {
		if(isPassword(key)){
			b.append("***");
		}
		else{
			appendTo(b, properties.getProperty(key), false);
		}

	}
	
	/**
	 * Substring match on the lowercased key, so a key such as "db.Password.hint" is masked too.
	 */
	private static boolean isPassword(String key) {
		String lowerCased = key.toLowerCase();
		return	lowerCased.contains("password") ||
				lowerCased.contains("pwd") ||
				lowerCased.contains("passcode") ||
				lowerCased.contains("passphrase") ||
				lowerCased.contains("secretkey") ||
				lowerCased.contains("clientsecret");
	}
	
	private boolean appendDiff(StringBuilder b, IndexedProperties oldProperties, IndexedProperties newProperties, boolean[] warn) {
		List<IndexedProperties.Difference> diff = IndexedProperties.diff(oldProperties, newProperties);
		
		if (diff.isEmpty())
			return false;
		
		for (IndexedProperties.Difference delta : diff)
			warn[0] |= delta.type.ignored;
		
		if (warn[0]) {
			b.append("Configuration had been updated, however some modification were ignored because they are overriden in System Properties and/or Environment Variables");
		} else {
			b.append("Configuration had been updated");
		}
		
		b.append('\n');
		
		int maxModificationType = 0;
		int maxLength = 0;
		
		for (IndexedProperties.Difference delta : diff) {
			maxModificationType = Math.max(maxModificationType, delta.type.text.length());
			
			switch (delta.type) {
			case Deleted:
				// A deleted key exists only in the old properties, so its source width is taken
				// from there.
				maxLength = Math.max(maxLength, oldProperties.getPropertySource(delta.property).length());
				break;
				
			default:
				maxLength = Math.max(maxLength, newProperties.getPropertySource(delta.property).length());
				break;
			}
		}
		
		for (IndexedProperties.Difference delta : diff) {
			String key = delta.property;
			
			IndexedProperties properties;
			
			switch (delta.type) {
			default:
				properties = newProperties;
				break;
				
			case Deleted:
			case DeletionIgnored:
				properties = oldProperties;
				break;
			}
			
			//skip properties that have no value in the given properties
			if(properties.getProperty(key) == null)
			{
				continue;
			}
			
			b.append("\t[");
			padRight(b, delta.type.toString(), maxModificationType);
			b.append("] [");
			String type = properties.getPropertySource(key);
			padRight(b, type, maxLength);
			b.append("] ");
			appendTo(b, key, true);

			switch (delta.type) {
			case Deleted:
				// Deleted entries print the key alone, with no "=value" part.
				break;
				
			default:
				b.append('=');
				appendValueMaskingPassword(b, properties, key);
				break;
			}
			
			b.append('\n');
		}
		
		return true;
	}
	
	private void padRight(StringBuilder b, String text, int length) {
		b.append(text);
		
		// If the text is already longer than the width, remaining is negative and nothing is
		// appended.
		int remaining = length - text.length();
		
		for (int i = 0; i < remaining; ++i)
			b.append(' ');
	}
		
	/*
	 * Appends text escaped in properties file format.
	 */
	
    private void appendTo(StringBuilder b, String text, boolean escapeSpaceAndEqual) {
    	int len = text.length();
    	for(int x=0; x<len; x++) {
    		char aChar = text.charAt(x);
    		// Handle common case first, selecting largest block that
    		// avoids the specials below
    		if ((aChar > 61) && (aChar < 127)) {
    			if (aChar == '\\') {
    				b.append('\\')
    				.append('\\');
    				continue;
    			}
    			
				b.append(aChar);
				continue;
    		}
    		
    		switch(aChar) {
    		case ' ':
    		case ':':
    		case '=':
    			// Keys always escape these characters; values escape only a leading one, so the
    			// value "a=b" prints unchanged while " x" prints as "\ x".
    			if (x == 0 || escapeSpaceAndEqual)
    				b.append('\\');
    			
    			b.append(aChar);
    			break;
    		case '!':
    		case '#':
    			b.append('\\')
    			.append(aChar);
    			break;
    		case '\t':
    			b.append('\\')
    			.append('t');
    			break;
    		case '\n':
    			b.append('\\')
    			.append('n');
    			break;
    		case '\r':
    			b.append('\\')
    			.append('r');
    			break;
    		case '\f':
    			b.append('\\')
    			.append('f');
    			break;
    		// Everything else, including digits and non-ASCII characters, is appended as is.
    		default:
    			b.append(aChar);
    		}
    	}
    }
}
