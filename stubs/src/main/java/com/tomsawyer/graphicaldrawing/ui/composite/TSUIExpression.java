/*
 * Stand-in for Tom Sawyer Visualization's expression language of composite UI styles (com.tomsawyer, not served by any
 * registry): "<Attribute>" reads an attribute of the owner, "$function(args)" calls one of the functions the map views
 * use ($if, $and, $not, $add, $numberEquals, $numberLessThan, $numberNotEquals, $stringEquals, $tag, $drawSelected,
 * $drawSingleSelected, $isHighlighted, $isExpanded, $isCollapsed, $isDragged, $isResized, $resizability, $shapeName,
 * $zoomLevelGreaterThan); other text stays as it is and is joined with the values around it.
 */
package com.tomsawyer.graphicaldrawing.ui.composite;

import java.util.ArrayList;
import java.util.List;

import com.tomsawyer.drawing.TSDNode;
import com.tomsawyer.drawing.TSOvalShape;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.TSTransform;

public final class TSUIExpression
{
	private final String text;
	private final TSEObject owner;
	private final TSTransform transform;
	private int pos;

	private TSUIExpression(String text, TSEObject owner, TSTransform transform)
	{
		this.text = text;
		this.owner = owner;
		this.transform = transform;
	}

	/** The value of the expression for the owner: a single term keeps its type, several terms join as text. */
	public static Object evaluate(String expression, TSEObject owner, TSTransform transform)
	{
		if (expression.indexOf('<') < 0 && expression.indexOf('$') < 0)
		{
			return expression;
		}
		return new TSUIExpression(expression, owner, transform).sequence(false);
	}

	private Object sequence(boolean inArguments)
	{
		List<Object> parts = new ArrayList<Object>();
		while (pos < text.length())
		{
			char c = text.charAt(pos);
			if (inArguments && (c == ',' || c == ')'))
			{
				break;
			}
			if (c == '<')
			{
				int end = text.indexOf('>', pos);
				if (end < 0)
				{
					end = text.length() - 1;
				}
				String name = text.substring(pos + 1, end);
				pos = end + 1;
				parts.add(owner != null ? owner.getAttributeValue(name) : null);
			}
			else if (c == '$')
			{
				parts.add(function());
			}
			else
			{
				int start = pos;
				while (pos < text.length() && text.charAt(pos) != '<' && text.charAt(pos) != '$'
					&& !(inArguments && (text.charAt(pos) == ',' || text.charAt(pos) == ')')))
				{
					pos++;
				}
				String literal = text.substring(start, pos);
				// an argument's text is trimmed at its ends only: "<Background_Color> 255" keeps the space between its terms
				if (inArguments && parts.isEmpty())
				{
					literal = literal.stripLeading();
				}
				if (inArguments && (pos == text.length() || text.charAt(pos) == ',' || text.charAt(pos) == ')'))
				{
					literal = literal.stripTrailing();
				}
				if (!literal.isEmpty())
				{
					parts.add(literal);
				}
			}
		}
		if (parts.isEmpty())
		{
			return inArguments ? "" : null;
		}
		if (parts.size() == 1)
		{
			return parts.get(0);
		}
		StringBuilder sb = new StringBuilder();
		for (Object p : parts)
		{
			sb.append(p == null ? "" : p);
		}
		return sb.toString();
	}

	private Object function()
	{
		int open = text.indexOf('(', pos);
		String name = text.substring(pos + 1, open).trim();
		pos = open + 1;
		List<Object> args = new ArrayList<Object>();
		while (pos < text.length() && text.charAt(pos) != ')')
		{
			args.add(sequence(true));
			if (pos < text.length() && text.charAt(pos) == ',')
			{
				pos++;
			}
		}
		pos++;
		return call(name, args);
	}

	private Object arg(List<Object> args, int i)
	{
		return i < args.size() ? args.get(i) : null;
	}

	private Object call(String name, List<Object> args)
	{
		if ("if".equals(name))
		{
			return toBoolean(arg(args, 0)) ? arg(args, 1) : arg(args, 2);
		}
		if ("and".equals(name))
		{
			return toBoolean(arg(args, 0)) && toBoolean(arg(args, 1));
		}
		if ("or".equals(name))
		{
			return toBoolean(arg(args, 0)) || toBoolean(arg(args, 1));
		}
		if ("not".equals(name))
		{
			return !toBoolean(arg(args, 0));
		}
		if ("add".equals(name))
		{
			return toNumber(arg(args, 0), 0) + toNumber(arg(args, 1), 0);
		}
		if ("numberEquals".equals(name))
		{
			return toNumber(arg(args, 0), Double.NaN) == toNumber(arg(args, 1), Double.NaN);
		}
		if ("numberNotEquals".equals(name))
		{
			return toNumber(arg(args, 0), Double.NaN) != toNumber(arg(args, 1), Double.NaN);
		}
		if ("numberLessThan".equals(name))
		{
			return toNumber(arg(args, 0), Double.NaN) < toNumber(arg(args, 1), Double.NaN);
		}
		if ("stringEquals".equals(name))
		{
			return String.valueOf(arg(args, 0)).equals(String.valueOf(arg(args, 1)));
		}
		if ("tag".equals(name))
		{
			return owner != null && owner.getTag() != null ? owner.getTag().toString() : "";
		}
		if ("drawSelected".equals(name) || "drawSingleSelected".equals(name))
		{
			return owner != null && owner.isSelected();
		}
		if ("isHighlighted".equals(name))
		{
			return owner != null && owner.isHighlighted();
		}
		if ("isExpanded".equals(name))
		{
			return owner instanceof TSENode && ((TSENode) owner).isExpanded();
		}
		if ("isCollapsed".equals(name))
		{
			return owner instanceof TSENode && ((TSENode) owner).getChildGraph() != null && !((TSENode) owner).isExpanded();
		}
		if ("isDragged".equals(name) || "isResized".equals(name))
		{
			return false;
		}
		if ("resizability".equals(name))
		{
			return owner instanceof TSDNode ? ((TSDNode) owner).getResizability() : 0;
		}
		if ("shapeName".equals(name))
		{
			return owner instanceof TSDNode && ((TSDNode) owner).getShape() instanceof TSOvalShape ? "ellipse" : "rectangle";
		}
		if ("zoomLevelGreaterThan".equals(name))
		{
			return transform != null && transform.getZoomLevel() > toNumber(arg(args, 0), 0);
		}
		return null;
	}

	public static boolean toBoolean(Object v)
	{
		if (v instanceof Boolean)
		{
			return (Boolean) v;
		}
		if (v instanceof Number)
		{
			return ((Number) v).doubleValue() != 0;
		}
		return v != null && "true".equalsIgnoreCase(v.toString().trim());
	}

	public static double toNumber(Object v, double fallback)
	{
		if (v instanceof Number)
		{
			return ((Number) v).doubleValue();
		}
		if (v instanceof Boolean)
		{
			return (Boolean) v ? 1 : 0;
		}
		if (v != null)
		{
			try
			{
				return Double.parseDouble(v.toString().trim());
			}
			catch (NumberFormatException e)
			{
				return fallback;
			}
		}
		return fallback;
	}
}
