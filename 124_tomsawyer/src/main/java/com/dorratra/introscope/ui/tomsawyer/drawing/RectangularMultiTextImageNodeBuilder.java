/*
 * Builds a rectangular node drawing that combines an image with primary and secondary text.
 * assingGraphicalAttributes clones one of two template UIs, bitmap or SVG as chosen by
 * UseSVGImage, and passes the clone through the inherited assignNodeUIAttributes step. It then
 * copies image, scaling, font, color and margin options into the clone before installing it on the
 * node. The templates are only ever cloned, so each node receives its own UI, and geometry is left
 * untouched.
 */
package com.dorratra.introscope.ui.tomsawyer.drawing;

import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.awt.TSEFont;
import com.tomsawyer.graphicaldrawing.awt.TSEImage;
import com.tomsawyer.graphicaldrawing.awt.TSESVGImage;
import com.tomsawyer.graphicaldrawing.ui.simple.TSENodeUI;
import com.dorratra.introscope.ui.tomsawyer.TSUtils;

import java.util.Map;

public class RectangularMultiTextImageNodeBuilder extends ANodeBuilder {

    /**
     * Bitmap template, also the fallback that is cloned when no configured UI is available.
     */
    MultiTextImageNodeUI fImageNodeUI = new MultiTextImageNodeUI();
    /**
     * SVG template, cloned only when UseSVGImage is true.
     */
    MultiTextSVGImageNodeUI fSVGImageNodeUI = new MultiTextSVGImageNodeUI();

    public RectangularMultiTextImageNodeBuilder() {
        super("RectangularMultiTextImageNode");
    }

    /**
     * Returns the node unchanged; this builder sets no size or position.
     */
    @Override
	public TSNode assignGeometricAttributes(TSNode node, Map<String, Object> options) {
        return node;
    }

    /**
     * Any TSENode always ends up with a UI, even with null options or after an exception; other
     * TSNode types come back untouched.
     */
    @Override
	public TSNode assingGraphicalAttributes(TSNode node, Map<String, Object> options) {

        super.assingGraphicalAttributes(node, options);

        if (node instanceof TSENode) {
            TSENodeUI contextUI = null;

            try {
                if (options != null) {
                    boolean useSVGImage = false;
                    Boolean useSVGImageValue = TSUtils
                            .getBoolean(options.get("UseSVGImage"));
                    if (useSVGImageValue != null) {
                        useSVGImage = useSVGImageValue.booleanValue();
                    }

                    if (useSVGImage) {
                        contextUI = (TSENodeUI) fSVGImageNodeUI.clone();
                    }
                    else {
                        contextUI = (TSENodeUI) fImageNodeUI.clone();
                    }

                    // Its result replaces the clone. The cast below needs that UI to implement
                    // IMultiTextNodeUI; a ClassCastException jumps to the outer catch with
                    // contextUI already set, so the node keeps that UI without the remaining
                    // options.
                    contextUI = assignNodeUIAttributes(contextUI, options);

                    IMultiTextNodeUI contextNodeUI = (IMultiTextNodeUI) contextUI;

                    Boolean useRelativePaths = TSUtils.getBoolean(options
                            .get("UseRelativePaths"));
                    if (useRelativePaths != null) {
                        // The relative-path flag is set on the TSEImage class rather than on this
                        // node, and is reset to false when the option is absent, so each build
                        // overwrites the value left by the previous one.
                        TSEImage.setUseRelativePaths(useRelativePaths.booleanValue());
                    }
                    else {
                        TSEImage.setUseRelativePaths(false);
                    }

                    if (useSVGImage) {
                        // A supplied image object wins, and ImageUrl is read only when SVGImage
                        // yields null; a load failure is printed and leaves the clone's image
                        // unchanged.
                        TSESVGImage image = TSUtils.getSVGImage(options.get("SVGImage"));
                        if (image == null) {
                            String imageURL = TSUtils.getString(options.get("ImageUrl"));
                            if (imageURL != null) {
                                try {
                                    image = TSESVGImage.loadImage(this.getClass(), imageURL);
                                }
                                catch (Exception ex) {
                                    System.out.println("Unable to load the SVG image from the URL: " + imageURL);
                                }
                            }
                        }
                        if (image != null) {
                            ((MultiTextSVGImageNodeUI) contextUI).setImage(image);
                        }
                    }
                    else {
                        TSEImage image = TSUtils.getImage(options.get("Image"));
                        if (image == null) {
                            String imageURL = TSUtils.getString(options.get("ImageUrl"));
                            if (imageURL != null) {
                                try {
                                    // Class.getResource resolves ImageUrl against this class's
                                    // package unless it starts with a slash.
                                    image = new TSEImage(this.getClass().getResource(imageURL));
                                }
                                catch (Exception ex) {
                                    System.out.println("Unable to load the image from the URL: " + imageURL);
                                }
                            }
                        }
                        if (image != null) {
                            ((MultiTextImageNodeUI) contextUI).setImage(image);
                        }
                    }

                    // Scaling defaults to true in both branches; only an explicit false turns it
                    // off.
                    Boolean imageScaled = TSUtils.getBoolean(options.get("ImageScaled"));

                    if (useSVGImage) {
                        if (imageScaled != null) {
                            ((MultiTextSVGImageNodeUI) contextUI)
                                    .setImageScaled(imageScaled.booleanValue());
                        }
                        else {
                            ((MultiTextSVGImageNodeUI) contextUI)
                                    .setImageScaled(true);
                        }

                    }
                    else {
                        if (imageScaled != null) {
                            ((MultiTextImageNodeUI) contextUI)
                                    .setImageScaled(imageScaled.booleanValue());
                        }
                        else {
                            ((MultiTextImageNodeUI) contextUI).setImageScaled(true);
                        }
                    }

                    {// Primary Text
                        // Primary styling uses the TSENodeUI setters and secondary styling the
                        // IMultiTextNodeUI ones; each font or color is applied only when present.
                        TSEFont font = TSUtils.getTSEFont(options
                                .get("PrimaryTextFont"));
                        if (font != null) {
                            contextUI.setFont(font);
                        }
                        TSEColor color = TSUtils.getTSEColor(options
                                .get("PrimaryTextColor"));
                        if (color != null) {
                            contextUI.setTextColor(color);
                        }

                    }

                    {// Secondary Text
                        TSEFont font = TSUtils.getTSEFont(options
                                .get("SecondaryTextFont"));
                        if (font != null) {
                            contextNodeUI.setSecondaryTextFont(font);
                        }
                        TSEColor color = TSUtils.getTSEColor(options
                                .get("SecondaryTextColor"));
                        if (color != null) {
                            contextNodeUI.setSecondaryTextColor(color);
                        }
                    }

                    {// Margins
                        // Margin takes precedence: with Margin=4 and MarginWidth=10 only
                        // setMargin(4) runs. MarginWidth and MarginHeight are each applied on
                        // their own, and only when Margin is absent.
                        Double margin = TSUtils.getDouble(options
                                .get("Margin"));
                        if (margin != null) {
                            contextNodeUI.setMargin(margin.doubleValue());
                        }
                        else {
                            Double width = TSUtils.getDouble(options
                                    .get("MarginWidth"));
                            if (width != null) {
                                contextNodeUI.setMarginWidth(width.doubleValue());
                            }
                            Double height = TSUtils.getDouble(options
                                    .get("MarginHeight"));
                            if (height != null) {
                                contextNodeUI.setMarginHeight(height.doubleValue());
                            }
                        }

                    }
                }
            }
            catch (Exception e) {
                // Failures are only printed; the step below still installs a UI.
                System.out.println(e);
            }
            // contextUI is null when options were null, when the failure came before a clone was
            // made, or when assignNodeUIAttributes returned null; in those cases the node gets a
            // bare bitmap clone.
            if (contextUI != null) {
                ((TSENode) node).setUI(contextUI);
            }
            else {
                ((TSENode) node).setUI((MultiTextImageNodeUI) fImageNodeUI.clone());
            }
        }

        return node;
    }

}
