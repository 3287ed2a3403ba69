/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureEnumeration;

import java.awt.Rectangle;

/**
 * Aligns the selected figures to the first one selected.
 */
public class AlignCommand extends AbstractCommand
{
	/**
	 * The edge or centre line the figures are aligned on.
	 */
	public static abstract class Alignment
	{
		private final String fDescription;

		private Alignment(String description)
		{
			fDescription = description;
		}

		public String getDescription()
		{
			return fDescription;
		}

		public String toString()
		{
			return fDescription;
		}

		/**
		 * Moves the figure so that it lines up with the anchor box.
		 */
		public abstract void moveBy(Figure f, Rectangle anchor);

		public static final Alignment LEFTS = new Alignment("Lefts")
		{
			public void moveBy(Figure f, Rectangle anchor)
			{
				f.moveBy(anchor.x - f.displayBox().x, 0);
			}
		};

		public static final Alignment CENTERS = new Alignment("Centers")
		{
			public void moveBy(Figure f, Rectangle anchor)
			{
				Rectangle r = f.displayBox();
				f.moveBy((anchor.x + anchor.width / 2) - (r.x + r.width / 2), 0);
			}
		};

		public static final Alignment RIGHTS = new Alignment("Rights")
		{
			public void moveBy(Figure f, Rectangle anchor)
			{
				Rectangle r = f.displayBox();
				f.moveBy((anchor.x + anchor.width) - (r.x + r.width), 0);
			}
		};

		public static final Alignment TOPS = new Alignment("Tops")
		{
			public void moveBy(Figure f, Rectangle anchor)
			{
				f.moveBy(0, anchor.y - f.displayBox().y);
			}
		};

		public static final Alignment MIDDLES = new Alignment("Middles")
		{
			public void moveBy(Figure f, Rectangle anchor)
			{
				Rectangle r = f.displayBox();
				f.moveBy(0, (anchor.y + anchor.height / 2) - (r.y + r.height / 2));
			}
		};

		public static final Alignment BOTTOMS = new Alignment("Bottoms")
		{
			public void moveBy(Figure f, Rectangle anchor)
			{
				Rectangle r = f.displayBox();
				f.moveBy(0, (anchor.y + anchor.height) - (r.y + r.height));
			}
		};
	}

	private final Alignment fOp;

	public AlignCommand(Alignment newAlignment, DrawingEditor newDrawingEditor)
	{
		super(newAlignment.getDescription(), newDrawingEditor);
		fOp = newAlignment;
	}

	protected boolean isExecutableWithView()
	{
		return view().selectionCount() > 1;
	}

	/**
	 * Unlike JHotDraw's AlignCommand, this stub records no undo activity, so an alignment cannot
	 * be undone through getUndoActivity.
	 */
	public void execute()
	{
		super.execute();
		FigureEnumeration fe = view().selectionElements();
		Rectangle anchor = null;
		while (fe.hasMoreElements())
		{
			Figure f = fe.nextFigure();
			if (anchor == null)
			{
				anchor = f.displayBox();
			}
			else
			{
				fOp.moveBy(f, anchor);
			}
		}
		view().checkDamage();
	}
}
