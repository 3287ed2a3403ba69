/*
 * Adds entries to the static systemPackages and systemPaths arrays of org/jboss/modules/Module
 * when that class is redefined or retransformed, so that the com.dorratra and
 * com.sun.naming.internal prefixes are listed in both. It reads each array through reflection,
 * clears the final flag on the Field object, and stores an extended copy. Every path returns null,
 * so the class bytes are never changed; only static state of the loaded class is. After both
 * arrays are replaced it counts down JavaAgent.bootstrapRetransformLatch, and any failure is
 * printed and swallowed.
 */
package com.dorratra.introscope.api.instrument.attach.transformers;

import com.dorratra.introscope.api.instrument.JavaAgent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.Arrays;

public class JBossTransformer implements ClassFileTransformer {
	/**
	 * Clears FINAL in the modifiers of this Field object only, so later get and set calls must go
	 * through the same Field instance, as transform does.
	 */
	private void hackFinalStatic(Field unsetField) throws Exception {	    
	    unsetField.setAccessible(true); // Set the accessibility on the field.
	    Field modifiersField = Field.class.getDeclaredField("modifiers"); // Get the "modifiers" meta field.
	    modifiersField.setAccessible(true); // Set the accessibility on the "modifiers" field.
	    modifiersField.setInt(unsetField, unsetField.getModifiers() & ~Modifier.FINAL); // Finally, reset the Final flag.
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		
		String targetClassName = "org/jboss/modules/Module";
		// className arrives in slash form; classBeingRedefined is null on a first load, and the
		// reflection below needs that Class object.
		if (!className.equals(targetClassName)
				|| classBeingRedefined == null) {
			return null;
		}

		try {
			Field systemPkg = classBeingRedefined.getDeclaredField("systemPackages");
			hackFinalStatic(systemPkg);
			// The fields are static, so null is passed as the instance.
			String[] oldValue = (String[])systemPkg.get(null);
			// The "com.dorratra." check stops a repeated redefinition from appending the same entries
			// again.
			if (!Arrays.asList(oldValue).contains("com.dorratra.")) {
				System.out.println("CA APM: JBoss Modules Configuration - Appending Wily to System Packages");
				// For example, an array of 3 entries becomes 5: indexes 0 to 2 are copied, index 3
				// gets "com.sun.naming.internal." and index 4 gets "com.dorratra.".
				String[] newValue = new String[oldValue.length + 2];
				System.arraycopy(oldValue, 0, newValue, 0, oldValue.length);				
				newValue[newValue.length-1] = "com.dorratra.";
				newValue[newValue.length-2] = "com.sun.naming.internal.";
				systemPkg.set(null, newValue);

			    // The paths array takes the same two prefixes in slash form, so the two arrays
			    // stay in step.
			    Field systemPath = classBeingRedefined.getDeclaredField("systemPaths");
			    hackFinalStatic(systemPath);
			    oldValue = (String[])systemPath.get(null);
			    newValue = new String[oldValue.length + 2];
			    System.arraycopy(oldValue, 0, newValue, 0, oldValue.length);	
			    newValue[newValue.length-1] = "com/dorratra/";
				newValue[newValue.length-2] = "com/sun/naming/internal/";
			    systemPath.set(null, newValue);
			    // Release the bootstrap latch
			    JavaAgent.bootstrapRetransformLatch.countDown();
			}
		} catch (SecurityException e) {
			System.out.println("Failed to access JBoss Modules system Packages");
		}
		catch (NoSuchFieldException e) {
			System.out.println("Failed to find JBoss Modules system Packages");
		}
		catch (Exception e) {
			System.out.println("Failed to modify JBoss Modules system Packages");
		}		
		return null;
	}
}
