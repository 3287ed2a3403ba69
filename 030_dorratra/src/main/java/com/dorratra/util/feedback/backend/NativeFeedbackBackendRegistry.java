/*
 * Chooses a factory for the process-wide native logging backend and lets it be swapped later. The
 * single instance is built lazily by Holder on the first getInstance call, and its field
 * initializer runs findImpl. findImpl tries the first ServiceLoader provider, then the known
 * factory names in order, then a System.out backend unless a system property disables that.
 * getNativeFeedbackBackend asks whichever factory is currently registered, so registering a new
 * one changes what later callers receive.
 */
package com.dorratra.util.feedback.backend;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicReference;

public class NativeFeedbackBackendRegistry {
	private static class Holder {
		static final NativeFeedbackBackendRegistry INSTANCE;
		static {
			try {
				// Any failure while choosing a factory becomes ExceptionInInitializerError; Holder
				// then fails to initialize, and later getInstance calls fail with
				// NoClassDefFoundError under JVM rules.
				INSTANCE = new NativeFeedbackBackendRegistry();
			} catch (InvocationTargetException e) {
				throw new ExceptionInInitializerError(e);
			} catch (NoSuchMethodException e) {
				throw new ExceptionInInitializerError(e);
			} catch (InstantiationException e) {
				throw new ExceptionInInitializerError(e);
			} catch (IllegalAccessException e) {
				throw new ExceptionInInitializerError(e);
			} catch (RuntimeException e) {
				throw new ExceptionInInitializerError(e);
			}
		}
	}
	
	private static final List<String> KNOWN_BACKENDS = 
			Collections.unmodifiableList(Arrays.asList(
					"com.dorratra.util.feedback.backend.logback.LogbackBackendFactory",
					"com.dorratra.util.feedback.backend.log4j.Log4jBackendFactory"
					));
	
	/**
	 * Read once at class initialization; later changes to the system property have no effect.
	 */
	private static final boolean disableStdoutFallback =
			Boolean.getBoolean("com.dorratra.util.feedback.backend.disableStdoutFallback");
	
	/**
	 * Because this initializer can throw checked exceptions, every constructor must declare them.
	 */
	private final AtomicReference<NativeFeedbackBackendFactory> backend = new AtomicReference<>(findImpl());
	
	private static NativeFeedbackBackendFactory findImpl() throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
		try {
			ServiceLoader<NativeFeedbackBackendFactory> loader =
					ServiceLoader.load(NativeFeedbackBackendFactory.class);
			Iterator<NativeFeedbackBackendFactory> iterator = loader.iterator();
			// Only the first provider found is used.
			if (iterator.hasNext()) {
				return iterator.next();
			}
		} catch (Exception | ServiceConfigurationError | UnsupportedClassVersionError warn) {
			// ignored, the known backends are tried instead
		}
		return findImplFallback();
	}
	
	private static NativeFeedbackBackendFactory findImplFallback() throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
		for (String backendImplClassName : KNOWN_BACKENDS) {
			Class<? extends NativeFeedbackBackendFactory> implClass;
			try {
			   implClass = (Class<? extends NativeFeedbackBackendFactory>)Class.forName(backendImplClassName);
			} catch (ClassNotFoundException | UnsupportedClassVersionError warn) {
			   // An absent class moves on to the next name, while a present class that fails to
			   // construct ends the search with its exception.
			   continue;
			}
			return implClass.getConstructor().newInstance();
		}
		if (disableStdoutFallback) {
			throw new IllegalStateException(
					"Missing implementation of native backend for logging. Tried "+KNOWN_BACKENDS);
		}
		return SystemOutBackend.getInstance();
	}
	
	public NativeFeedbackBackendRegistry() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
	}
	
	public IFeedbackBackend getNativeFeedbackBackend() {
		return backend.get().getNativeFeedbackBackend();
	}
	
	public NativeFeedbackBackendFactory registerNativeFeedbackBackendFactory(NativeFeedbackBackendFactory factory) {
		return backend.getAndSet(factory);
	}
	
	public static NativeFeedbackBackendRegistry getInstance() {
		return Holder.INSTANCE;
	}
}
