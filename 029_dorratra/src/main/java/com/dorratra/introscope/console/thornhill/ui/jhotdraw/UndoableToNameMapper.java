package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import CH.ifa.draw.figures.TextTool;
import CH.ifa.draw.framework.FigureEnumeration;
import CH.ifa.draw.standard.ConnectionTool;
import CH.ifa.draw.standard.PasteCommand;
import CH.ifa.draw.util.Undoable;
import CH.ifa.draw.util.UndoableAdapter;

import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.jhotdraw.MultilineTextTool;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that maps the name of a JHotDraw Undoable (which is typically the name the auther used
 * to create the instance, with very limited context about what that name is used for).
 * All moving operations are shown as a generic "Move", for example, without indicating what
 * moved (Point indication, Edge endpoint, body, etc.).
 * This class localized and refines the names.
 */
public final class UndoableToNameMapper {
	// Keys are fully qualified JHotDraw class names.
	// Values are keys into the Localized strings properties file.
	private static final Map sClassNameToLocalizationKeyMap;

	/**
	 * Keys must equal Class.getName() exactly, including the "$" before a nested class name. A
	 * subclass of a listed class does not match. It falls through to the instanceof checks below,
	 * or to the failure branch.
	 */
	private static final String[][] sClassNameToLocalizationKeyTable = new String[][] {
			// Resize
			{"CH.ifa.draw.standard.ResizeHandle$UndoActivity",					"Resize"},
			{"CH.ifa.draw.figures.FontSizeHandle$UndoActivity",					"Resize"},

			// Move operations (including node moves.)
			{"CH.ifa.draw.standard.DragTracker$UndoActivity",					"Move"},
			{"com.dorratra.ui.jhotdraw.MoveCommand$UndoActivity",					"Move"},

			// Delete
			{"CH.ifa.draw.standard.DeleteCommand$UndoActivity",					"Delete"},

			// Point moves
			{"CH.ifa.draw.figures.PolyLineHandle$UndoActivity",					"Move_Point"},
			{"CH.ifa.draw.contrib.PolygonHandle$UndoActivity",					"Move_Point"},
			{"com.dorratra.ui.jhotdraw.ExtendedElbowHandle$UndoActivity",			"Move_Point"},
			
			// EDGE endpoint moves
			{"CH.ifa.draw.standard.ChangeConnectionStartHandle$UndoActivity",	"Move_Endpoint"},
			{"CH.ifa.draw.standard.ChangeConnectionEndHandle$UndoActivity",		"Move_Endpoint"},

			// Geometry modifications
			{"CH.ifa.draw.figures.RadiusHandle$UndoActivity",					"Curve_Edges"},
			{"CH.ifa.draw.contrib.PolygonScaleHandle$UndoActivity",				"Modify_Polygon"},

			// EM graph legend.
			{"com.dorratra.introscope.ui.dataviewer.LegendGraphRatioHandle$UndoActivity",	"Resize_Graph_Legend"}
		};

	static{
		sClassNameToLocalizationKeyMap = new HashMap(); 
		// Every row must hold exactly a class name and a key. If a class name appears twice, the
		// later row overwrites the earlier one.
		for(int i = 0; i < sClassNameToLocalizationKeyTable.length; i++){
			Assertion.wilyAssert(sClassNameToLocalizationKeyTable[i].length == 2);
			sClassNameToLocalizationKeyMap.put(sClassNameToLocalizationKeyTable[i][0], sClassNameToLocalizationKeyTable[i][1]);
		}
	}
	
	/**
	 * Private so the class is never instantiated; all access is static.
	 */
	private UndoableToNameMapper(){
	}

	/**
	 * Produce a localized string describing the given UndoableAdapter.
	 */
	public static String mapUndoableToLocalizedName(Undoable undoable, IStringLocalizer localizer){
		String className = undoable.getClass().getName();
		
		// Exact class-name lookup runs before the instanceof checks, so a class listed in the
		// table never reaches the text or create branches.
		if(sClassNameToLocalizationKeyMap.containsKey(className)){
			return localizer.IStringLocalizer_getLocalizedString((String) (sClassNameToLocalizationKeyMap.get(className)));
		}else if((undoable instanceof ConnectionTool.UndoActivity) || (undoable instanceof PasteCommand.UndoActivity)){
			// Creates just create one item in the figure collection.  They require custom code.
			UndoableAdapter ua = (UndoableAdapter) undoable;
			// These undo activities are expected to hold exactly one affected figure; the two
			// assertions check that.
			FigureEnumeration figures = ua.getAffectedFigures();
			Assertion.wilyAssert(figures.hasMoreElements());
			figures.nextFigure();
			Assertion.wilyAssert(! figures.hasMoreElements());

			// Return the appropriately localized create string.
			return localizer.IStringLocalizer_getFormattedLocalizedString("Create_Figure", "");
		}else if(undoable instanceof MultilineTextTool.UndoActivity){
			/*
			 * If the incoming undoable is of type "CREATE", for which the
			 * "originalText" field is empty, return "Create" instead of "Change
			 * Text".
			 */
			MultilineTextTool.UndoActivity textUndo = (MultilineTextTool.UndoActivity) undoable;
			// A null or empty original text means the figure was just created, so it is labelled
			// as a creation rather than a text change.
			if( (textUndo.getOriginalText() == null) || (textUndo.getOriginalText().length() == 0) ){
				return localizer.IStringLocalizer_getFormattedLocalizedString("Create_Figure", "");
			}else{
				return localizer.IStringLocalizer_getLocalizedString("Change_Text");
			}
		}
		else if(undoable instanceof TextTool.UndoActivity){
			/*
			 * If the incoming undoable is of type "CREATE", for which the
			 * "originalText" field is empty, return "Create" instead of "Change
			 * Text".
			 */
			TextTool.UndoActivity textUndo = (TextTool.UndoActivity) undoable;
			// Same rule as the multiline case: no original text means a creation.
			if( (textUndo.getOriginalText() == null) || (textUndo.getOriginalText().length() == 0) ){
				return localizer.IStringLocalizer_getFormattedLocalizedString("Create_Figure", "");
			}else{
				return localizer.IStringLocalizer_getLocalizedString("Change_Text");
			}
		}else{
			// Unrecognised undoable types trip an assertion naming the class. Callers then get an
			// empty name rather than an exception.
			Assertion.wilyAssert(false, Messages.getString("UndoableToNameMapper.UndoableTypeError_Log", 	//$NON-NLS-1$
																undoable.getClass().getName()));
			return "";	//$NON-NLS-1$
		}
	}
}
