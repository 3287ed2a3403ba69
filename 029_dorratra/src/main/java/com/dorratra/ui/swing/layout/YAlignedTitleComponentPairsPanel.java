package com.dorratra.ui.swing.layout;

import com.dorratra.util.text.IStringLocalizer;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Title-field pairs in rows: the titles in the first column, right under one another, the fields
 * in the second. A field is named after its title for assistive technology.
 */
public class YAlignedTitleComponentPairsPanel
	extends JPanel
{
	private static final long serialVersionUID = -1407787776707719587L;

	private static final int kDefaultVerticalGap = 5;

	private static final int kTitleGap = 5;

	public YAlignedTitleComponentPairsPanel(TitleComponentPair[] pairs, IStringLocalizer localizer)
	{
		this(pairs, GridBagConstraints.HORIZONTAL, localizer);
	}

	/**
	 * @param defaultFill how fields fill their cells when their pair does not say
	 */
	YAlignedTitleComponentPairsPanel(TitleComponentPair[] pairs, int defaultFill, IStringLocalizer localizer)
	{
		super(new GridBagLayout());
		int row = 0;
		for (TitleComponentPair pair : pairs)
		{
			if (pair == null)
			{
				continue;
			}
			int top = row == 0 ? 0 : getVerticalGap();
			Component component = pair.getComponent();
			if (pair.getTitle() != null)
			{
				JLabel title = new JLabel(pair.getTitle());
				if (getTitleFont() != null)
				{
					title.setFont(getTitleFont());
				}
				title.setLabelFor(component);
				add(title, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, pair.getTitleAnchor(), GridBagConstraints.NONE,
					new Insets(top, 0, 0, kTitleGap), 0, 0));
				if (component instanceof JComponent && ((JComponent) component).getAccessibleContext() != null
					&& ((JComponent) component).getAccessibleContext().getAccessibleName() == null)
				{
					((JComponent) component).getAccessibleContext().setAccessibleName(pair.getTitle());
				}
			}
			if (getComponentFont() != null)
			{
				component.setFont(getComponentFont());
			}
			int fill = pair.getComponentFill() != TitleComponentPair.kDefaultFill ? pair.getComponentFill() : defaultFill;
			double weightX = pair.getComponentWeightX() != 0 ? pair.getComponentWeightX()
				: (fill == GridBagConstraints.HORIZONTAL || fill == GridBagConstraints.BOTH) ? 1.0 : 0.0;
			add(component, new GridBagConstraints(1, row, 1, 1, weightX, 0.0, GridBagConstraints.WEST, fill, new Insets(top, 0,
				0, 0), 0, 0));
			row++;
		}
	}

	/**
	 * @return the font of the titles, null for the look and feel's
	 */
	protected Font getTitleFont()
	{
		return null;
	}

	/**
	 * @return the font given to the fields, null to leave theirs
	 */
	protected Font getComponentFont()
	{
		return null;
	}

	/**
	 * @return the space between rows
	 */
	protected int getVerticalGap()
	{
		return kDefaultVerticalGap;
	}
}
