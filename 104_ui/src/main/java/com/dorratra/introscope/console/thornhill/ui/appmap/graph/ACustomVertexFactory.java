package com.dorratra.introscope.console.thornhill.ui.appmap.graph;

import com.dorratra.ui.IGenericServices;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;

import java.util.Map;

/**
 * Abstract class used by graphs to help create and manage visualization vertices.
 * 
 */
public abstract class ACustomVertexFactory {
	private IGenericServices fGenericServices;
	/**
	 * Null until initialize(IGenericServices) has run.
	 */
	private IModuleFeedbackChannel fFeedback;
	
	/**
	 * Initializes this vertex factory with the specified {@link IGenericServices}
	 * provided by the parent. The {@link IGenericServices} can be discovered
	 * with {@link #getGenericServices()}. After this internal initialization is completed
	 * the {@link #initialize()} method will be called so that implementing classes can
	 * finish any necessary initialization.
	 * 
	 * @param genericServices A {@link IGenericServices} instance used by this vertex
	 * factory.
	 */
	public final void initialize(IGenericServices genericServices) {
		// This must be stored first, because the feedback channel below reads it through
		// getGenericServices.
		fGenericServices = genericServices;
		
		// The module name comes from the concrete subclass. The subclass hook initialize() runs
		// only after this, so it can already use getModuleFeedback and getGenericServices.
		fFeedback = new SimpleModuleFeedbackChannel(getGenericServices().IGenericServices_getModuleFeedback(), getFeedbackModuleNameFromClassname(this.getClass().getName()));
		
		//do custom class initialization after this class is initialized
		initialize();
	}

	/**
	 * A method used by implementing classes. It is called after the vertex
	 * factory has had the {@link IGenericServices} initialized. 
	 */
	protected void initialize() {
		//do nothing
	}
	
	/**
	 * Gets the {@link IModuleFeedbackChannel} for this vertex factory.
	 * 
	 * @return The {@link IModuleFeedbackChannel}.
	 */
	protected IModuleFeedbackChannel getModuleFeedback() {
		// Null if called before initialize(IGenericServices).
		return fFeedback;
	}

	/**
	 * Gets the {@link IGenericServices} provided by the parent. The
	 * {@link IGenericServices} can be passed down to anything launched from
	 * this vertex factory.
	 * 
	 * @return The {@link IGenericServices} used by this vertex factory.
	 */
	protected IGenericServices getGenericServices() {
		// Null if called before initialize(IGenericServices).
		return fGenericServices;
	}
	
	/**
	 * Simple class name plus a fixed suffix: com.x.MyFactory gives MyFactory.CustomVertexFactory.
	 * A name with no dot is kept whole, since lastIndexOf returns -1.
	 */
	private static String getFeedbackModuleNameFromClassname(String name) {
		return name.substring(name.lastIndexOf('.') + 1) + ".CustomVertexFactory";
	}
	
	/**
	 * Gets all of the specific vertex types and their design-time specified categories.
	 * <p>Vertex types gotten from this method must be all in upper case.</p>
	 * 
	 * @return The vertex types gotten from this method must be all in upper case. 
	 * The Map's keys shall be all in upper case, and consist of the vertex types.
	 * The values shall consist of the categories for the vertex types.
	 */
	public abstract Map<String, VertexTypeCategory> getVertexTypes();
	
	/**
	 * Gets a frontend vertex specified from a vertex type.
	 * 
	 * @param vertexType The vertex type of the custom frontend vertex.
	 * @return The corresponding frontend vertex or null if it's not to be
	 * visualized.
	 */
	public abstract ACustomFrontendVertex getFrontendVertex(String vertexType);

	/**
	 * Gets a backend vertex specified from a vertex type.
	 * 
	 * @param vertexType The vertex type of the custom backend vertex.
	 * @return The corresponding backend vertex or null if it's not to be
	 * visualized.
	 */
	public abstract ACustomBackendVertex getBackendVertex(String vertexType);

	/**
	 * Gets a backend family vertex specified from a vertex type.
	 * 
	 * @param vertexType The vertex type of the custom backend family vertex.
	 * @return The corresponding backend family vertex or null if it's not to be
	 * visualized.
	 */
	public abstract ACustomBackendFamilyVertex getBackendFamilyVertex(String vertexType);

	/**
	 * Gets a backend client vertex specified from a vertex type.
	 * 
	 * @param vertexType The vertex type of the custom backend client vertex.
	 * @return The corresponding backend client vertex or null if it's not to be
	 * visualized.
	 */
	public abstract ACustomBackendClientVertex getBackendClientVertex(String vertexType);
}
