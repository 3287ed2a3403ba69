/*
 * Contract for converting one ImageBytes value into another ImageBytes value.
 */
package com.dorratra.introscope.ui.util;

public interface IImageTransformer
{
    ImageBytes transformImage(ImageBytes image);
}
