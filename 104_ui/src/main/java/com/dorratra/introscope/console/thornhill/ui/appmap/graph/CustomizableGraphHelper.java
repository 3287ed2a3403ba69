package com.dorratra.introscope.console.thornhill.ui.appmap.graph;

import com.dorratra.apm.model.data.IApmOwner;
import com.dorratra.apm.model.data.IApmVertex;
import com.dorratra.apm.model.data.types.OwnerType;
import com.dorratra.introscope.appmap.common.graph.ApplicationVertex;
import com.dorratra.introscope.appmap.common.graph.LogicalVertex;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Turns APM vertices into logical vertices for one graph. It caches each vertex type's category
 * and color, each backend vertex by vertex name and each family vertex by owner name.
 */
class CustomizableGraphHelper {
	private ICustomizableGraph fGraph;
	private GraphUserInterface fUserInterface;
	/**
	 * Upper-cased types for which the user interface gave no custom vertex; they are not asked for
	 * again until teardown.
	 */
	private Set<String> fBlacklistedVertexTypeSet;
	private Map<String, CategoryHelper> fVertexTypeToCategoryMap;
	/**
	 * Keys are the exact, case-sensitive vertex names and owner names.
	 */
	private Map<String, ACustomBackendVertex> fLabelToBackendVertexMap;
	private Map<String, ACustomBackendFamilyVertex> fOwnerToBackendFamilyVertexMap;

	public CustomizableGraphHelper(ICustomizableGraph graph, GraphUserInterface userInterface) {
		fGraph = graph;
		fUserInterface = userInterface;
		fBlacklistedVertexTypeSet = new HashSet<String>();
		fVertexTypeToCategoryMap = new HashMap<String, CategoryHelper>();
		fLabelToBackendVertexMap = new HashMap<String, ACustomBackendVertex>();
		fOwnerToBackendFamilyVertexMap = new HashMap<String, ACustomBackendFamilyVertex>();
	}
	
	/**
	 * Gets the logical vertex color registered for a vertex type.
	 * 
	 * @param vertexType The vertex type.
	 * @return The color or null if none is known for the type.
	 */
	public Color getLogicalVertexColor(String vertexType) {
		Color color = null;
		
		//ensure the word is always the same in uppercase
		String type = null;
		// A null type yields null instead of failing.
		if (vertexType != null) {
			type = vertexType.toUpperCase();
			
			CategoryHelper helper = fVertexTypeToCategoryMap.get(type);
			if (helper != null) {
				color = helper.getLogicalVertexColor();
			}
		}
		
		return color;
	}
	
	/**
	 * Clears all cached vertex types and vertices.
	 */
	public void teardown() {
		// Emptying the blacklist lets those types be asked for again after teardown.
		fBlacklistedVertexTypeSet.clear();
		fVertexTypeToCategoryMap.clear();
		fLabelToBackendVertexMap.clear();
		fOwnerToBackendFamilyVertexMap.clear();
	}


	/**
	 * Gets a logical vertex from custom vertex information 
	 * 
	 * @param edgeOwnerType The type of the corresponding owner.
	 * @param edgeOwner The owner of an edge which contains a custom vertex that this
	 * graph is built on.
	 * @param nodeOwner The custom vertex owner of this node that this
	 * graph is built on.
	 * @param vertex The custom vertex that is a basis for this graph.
	 * @param head Whether the corresponding vertex is the head or tail of the
	 * edge.
	 * @param tailVertex The tail vertex that contains the corresponding vertex
	 * if the other vertex is the head. If the corresponding vertex is the tail,
	 * this is null.
	 * @return The corresponding logical vertex or null if there is no logical
	 * vertex associated to the data.
	 */
	public LogicalVertex getCustomVertex(OwnerType edgeOwnerType, IApmOwner edgeOwner, IApmOwner nodeOwner, IApmVertex vertex, boolean head, LogicalVertex tailVertex) {
		LogicalVertex logicalVertex = null;
		VertexTypeCategory category = null;
		ACustomVertex customVertex = null;
		
		//check to see if the type not already in the map, and if so, add in the type while checking if it's blacklisted, too 
		
		String type = vertex.getVertexType().getName().toUpperCase();
		// On a type's first sighting the user interface is asked once; later sightings reuse the
		// cached category.
		CategoryHelper helper = fVertexTypeToCategoryMap.get(type);

		if (helper == null) {
			if (!fBlacklistedVertexTypeSet.contains(type)) {
				// On first sighting, this instance becomes the backend or family vertex for that
				// call. Later calls pass null down, and a fresh instance is fetched.
				customVertex = fUserInterface.getCustomVertex(type);

				if (customVertex != null) {
					// A vertex matching none of these kinds gets no category and is neither cached
					// nor blacklisted, so the user interface is asked again next time.
					if (customVertex instanceof IFrontendVertex) {
						category = VertexTypeCategory.FRONTEND;
						fVertexTypeToCategoryMap.put(type, new CategoryHelper(category, customVertex.getLogicalVertexColor()));
					} else if (customVertex instanceof ACustomBackendVertex) {
						category = VertexTypeCategory.BACKEND;
						fVertexTypeToCategoryMap.put(type, new CategoryHelper(category, customVertex.getLogicalVertexColor()));
					} else if (customVertex instanceof ACustomBackendFamilyVertex) {
						category = VertexTypeCategory.BACKEND_FAMILY;
						fVertexTypeToCategoryMap.put(type, new CategoryHelper(category, customVertex.getLogicalVertexColor()));
					} else if (customVertex instanceof ACustomBackendClientVertex) {
						category = VertexTypeCategory.BACKEND_CLIENT;
						fVertexTypeToCategoryMap.put(type, new CategoryHelper(category, customVertex.getLogicalVertexColor()));
					}
				} else {
					//blacklist the type so it won't be checked again
					fBlacklistedVertexTypeSet.add(type);
				}
			}
		} else {
			category = helper.getCategory();
		}

		if (category != null) {
			//we've got a valid vertex type
			if (category == VertexTypeCategory.FRONTEND) {
				// Frontend and client vertices come from the graph; backend and family vertices
				// are pooled by this helper.
				logicalVertex = getFrontendVertex(nodeOwner, vertex);
			} else if (category == VertexTypeCategory.BACKEND) {
				logicalVertex = getBackendVertex(vertex, (ACustomBackendVertex) customVertex);
			} else if (category == VertexTypeCategory.BACKEND_FAMILY) {
				logicalVertex = getBackendFamilyVertex(nodeOwner, vertex, head, tailVertex, (ACustomBackendFamilyVertex) customVertex);
			} else if (category == VertexTypeCategory.BACKEND_CLIENT) {
				logicalVertex = getBackendClientVertex(nodeOwner, vertex);
			}
		}
		
		return logicalVertex;
	}
	
	private LogicalVertex getFrontendVertex(IApmOwner nodeOwner, IApmVertex vertex) {
		LogicalVertex logicalVertex = fGraph.getFrontendVertex(nodeOwner, vertex);
		
		return logicalVertex;
	}
	
	private LogicalVertex getBackendVertex(IApmVertex vertex, ACustomBackendVertex customVertex) {
		LogicalVertex logicalVertex = null;
		// All vertices with the same name share one backend vertex and join it through add.
		String label = vertex.getName();
		ACustomBackendVertex blameStackVertex = fLabelToBackendVertexMap.get(label);

		if (blameStackVertex == null) {
			if (customVertex == null) {
				// The raw type name is passed here, not the upper-cased cache key.
				customVertex = (ACustomBackendVertex) fUserInterface.getCustomVertex((vertex.getVertexType().getName()));
			}
			
			if (customVertex != null) {
				blameStackVertex = customVertex;
				blameStackVertex.setLabel(label);
				// Cached before being added to the graph, so later vertices with this name reuse
				// it.
				fLabelToBackendVertexMap.put(label, blameStackVertex);
				
				fGraph.addCustomVertex(blameStackVertex);
			}
		}
		
		if (blameStackVertex != null) {
			logicalVertex = blameStackVertex.add(vertex);
		}
		
		return logicalVertex;
	}
	
	private LogicalVertex getBackendFamilyVertex(IApmOwner nodeOwner, IApmVertex vertex, boolean head, LogicalVertex tailVertex, ACustomBackendFamilyVertex customVertex) {
		LogicalVertex logicalVertex = null;
		IApmOwner owner = nodeOwner;
		
		// A head reached from a tail owned by an ApplicationVertex with an owner takes that
		// application's owner, so families are grouped by calling application.
		if (head && (tailVertex != null)) {
			if (tailVertex.getOwningBlamePointVertex() instanceof ApplicationVertex) {
				ApplicationVertex owningVertex = (ApplicationVertex) tailVertex.getOwningBlamePointVertex();
				
				if (owningVertex.getOwner() != null) {
					owner = owningVertex.getOwner();
				}
			}
		}
		
		if (owner != null) {
			ACustomBackendFamilyVertex blameStackVertex = fOwnerToBackendFamilyVertexMap.get(owner.getName());
		
			if (blameStackVertex == null) {
				if (customVertex == null) {
					customVertex = (ACustomBackendFamilyVertex) fUserInterface.getCustomVertex((vertex.getVertexType().getName()));
				}

				// Owners named Null, in any case, get no family vertex and are not cached, so this
				// lookup repeats on every call.
				if (!owner.getName().equalsIgnoreCase("Null") && (customVertex != null)) {
					blameStackVertex = customVertex;
					blameStackVertex.setOwner(owner);
					fOwnerToBackendFamilyVertexMap.put(owner.getName(), blameStackVertex);

					fGraph.addCustomVertex(blameStackVertex);
				}
			}
			
			if (blameStackVertex != null) {
				logicalVertex = blameStackVertex.add(vertex);
			}
		}
		
		return logicalVertex;
	}

	private LogicalVertex getBackendClientVertex(IApmOwner nodeOwner, IApmVertex vertex) {
		LogicalVertex logicalVertex = fGraph.getCustomBackendClientVertex(nodeOwner, vertex);
		
		return logicalVertex;
	}

	/**
	 * Category and color are captured when a type is first seen and do not change until teardown.
	 */
	private class CategoryHelper {
		private VertexTypeCategory fCategory;
		private Color fLogicalVertexColor;
		
		public CategoryHelper(VertexTypeCategory category, Color logicalVertexColor) {
			fCategory = category;
			fLogicalVertexColor = logicalVertexColor;
		}
		
		/**
		 * Gets the category for a CategoryHelper.
		 * 
		 * @return The category.
		 */
		public VertexTypeCategory getCategory() {
			return fCategory;
		}
		
		/**
		 * Gets the {@link LogicalVertex} color.
		 * 
		 * @return The color.
		 */
		public Color getLogicalVertexColor() {
			return fLogicalVertexColor;
		}
	}
}
