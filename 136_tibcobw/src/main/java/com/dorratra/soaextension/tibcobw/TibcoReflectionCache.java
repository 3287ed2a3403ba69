package com.dorratra.soaextension.tibcobw;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches the reflective handles on BusinessWorks engine classes that the tracers use, looked up
 * once per class: like the agent namer's C_/F_/M_ names, F_Job_M is the field "M" of a job, the
 * map of the job's variables.
 */
public final class TibcoReflectionCache {

	private static final String kJobVariablesField = "M";

	private static final Map<Class<?>, Field> sJobVariablesFields = new ConcurrentHashMap<Class<?>, Field>();

	private TibcoReflectionCache() {
	}

	/**
	 * The job's variables field (declared by the job's class or a superclass), made accessible.
	 * @throws NoSuchFieldException when the job's classes have no such field
	 */
	public static Field getF_Job_M(Object job) throws NoSuchFieldException {
		Class<?> jobClass = job.getClass();
		Field field = sJobVariablesFields.get(jobClass);
		if (field == null) {
			field = findField(jobClass, kJobVariablesField);
			field.setAccessible(true);
			sJobVariablesFields.put(jobClass, field);
		}
		return field;
	}

	private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(type.getName() + "." + name);
	}
}
