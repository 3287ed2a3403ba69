package com.dorratra.introscope.ui.jcchart;

import com.dorratra.ui.ColorSeriesFactory;
import com.dorratra.util.ArrayUtilities;
import com.dorratra.wilyassert.Assertion;

import java.awt.Color;

/**
 * This class is similar to the StaticGloballyUniqueJCChartStyleFactory,
 * except that it builds its colors from a generated color series
 * when it is constructed.
 *
 */
public class DynamicGloballyUniqueJCChartStyleFactory extends AColorDrivenJCChartStyleFactory
{
    private final int fNumHues;
    private final float[] fAllowedBrightnesses;
    private final float[] fAllowedSaturations;

    private static final int kDefaultNumHues = 15;
    private static final float[] kDefaultAllowedBrightnesses = new float[] {.55F, .80F};
    private static final float[] kDefaultAllowedSaturations = new float[] {.65F, 1.0F};

    public DynamicGloballyUniqueJCChartStyleFactory()
    {
        this(kDefaultNumHues, kDefaultAllowedBrightnesses, kDefaultAllowedSaturations);
    }

    public DynamicGloballyUniqueJCChartStyleFactory(final int numHues,
        final float[] allowedBrightnesses,
        final float[] allowedSaturations)
    {
        super();
        fNumHues = numHues;
        fAllowedBrightnesses = allowedBrightnesses;
        fAllowedSaturations = allowedSaturations;
        // Must run after the fields are assigned, because getAllowedColors reads them.
        setAllowedColors(getAllowedColors());
    }

    private Color[] getAllowedColors()
    {
        Color[] allowedColors = ColorSeriesFactory
            .createColorSeries(fNumHues, fAllowedBrightnesses, fAllowedSaturations, kObjectionableColors);

        // An empty series would make the first color pick throw.
        Assertion.wilyAssert(allowedColors.length > 0);

        // Drop the last color when the color count is a multiple of the
        // symbol count, so colors and symbols don't cycle in lockstep.
        if ((allowedColors.length % kAcceptableSymbols.length) == 0)
        {
            // With 7 symbols, 14 colors become 13. The color/symbol pairing then repeats every 91
            // styles instead of every 14.
            allowedColors = (Color[]) ArrayUtilities.removeIndexedElementFromObjectArray(
                allowedColors,
                allowedColors.length - 1,
                Color.class);
        }

        return allowedColors;
    }
}
