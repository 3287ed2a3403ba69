/*
 * Stand-in for Tom Sawyer Visualization's TSEGraphics (com.tomsawyer, not served by any registry): a Graphics2D that
 * paints through another one and knows the world-to-device transform of its view; it also fills and draws world
 * rectangles. Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.awt;

import java.awt.Graphics2D;

import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.graphicaldrawing.TSTransform;

/**
 * Forwards each Graphics2D call it overrides to the wrapped graphics, and holds a TSTransform only
 * for the two world-rectangle methods, which turn a world rectangle into device pixels through
 * boundsToDevice (world y upwards, device y downwards) and then fill or draw it with the wrapped
 * graphics. The constructor casts its argument to Graphics2D, so a plain Graphics that is not a
 * Graphics2D throws ClassCastException. create() wraps a child of the wrapped graphics with the
 * same transform object, so a later change to that transform shows in both. setColor(TSEColor)
 * passes null on when the colour is null rather than looking it up.
 */
public class TSEGraphics extends Graphics2D
{
	protected final Graphics2D graphics;
	protected final TSTransform transform;

	public TSEGraphics(java.awt.Graphics graphics, TSTransform transform)
	{
		this.graphics = (Graphics2D) graphics;
		this.transform = transform;
	}

	public void setColor(TSEColor color)
	{
		graphics.setColor(color != null ? color.getColor() : null);
	}

	public Graphics2D getGraphics()
	{
		return graphics;
	}

	public TSTransform getTSTransform()
	{
		return transform;
	}

	public void fillRect(TSConstRect r)
	{
		java.awt.Rectangle d = transform.boundsToDevice(r);
		graphics.fillRect(d.x, d.y, d.width, d.height);
	}

	public void drawRect(TSConstRect r)
	{
		java.awt.Rectangle d = transform.boundsToDevice(r);
		graphics.drawRect(d.x, d.y, d.width, d.height);
	}

	public java.awt.Graphics create()
	{
		return new TSEGraphics((Graphics2D) graphics.create(), transform);
	}

	public void scale(double sx, double sy)
	{
		graphics.scale(sx, sy);
	}

	public void fill(java.awt.Shape s)
	{
		graphics.fill(s);
	}

	public void transform(java.awt.geom.AffineTransform tx)
	{
		graphics.transform(tx);
	}

	public void rotate(double theta, double x, double y)
	{
		graphics.rotate(theta, x, y);
	}

	public void rotate(double theta)
	{
		graphics.rotate(theta);
	}

	public boolean hit(java.awt.Rectangle rect, java.awt.Shape s, boolean onStroke)
	{
		return graphics.hit(rect, s, onStroke);
	}

	public java.awt.Paint getPaint()
	{
		return graphics.getPaint();
	}

	public void setPaint(java.awt.Paint paint)
	{
		graphics.setPaint(paint);
	}

	public void draw(java.awt.Shape s)
	{
		graphics.draw(s);
	}

	public boolean drawImage(java.awt.Image img, java.awt.geom.AffineTransform xform, java.awt.image.ImageObserver obs)
	{
		return graphics.drawImage(img, xform, obs);
	}

	public void drawImage(java.awt.image.BufferedImage img, java.awt.image.BufferedImageOp op, int x, int y)
	{
		graphics.drawImage(img, op, x, y);
	}

	public void drawRenderedImage(java.awt.image.RenderedImage img, java.awt.geom.AffineTransform xform)
	{
		graphics.drawRenderedImage(img, xform);
	}

	public void drawRenderableImage(java.awt.image.renderable.RenderableImage img, java.awt.geom.AffineTransform xform)
	{
		graphics.drawRenderableImage(img, xform);
	}

	public void drawString(java.lang.String str, float x, float y)
	{
		graphics.drawString(str, x, y);
	}

	public void drawString(java.lang.String str, int x, int y)
	{
		graphics.drawString(str, x, y);
	}

	public void drawString(java.text.AttributedCharacterIterator iterator, float x, float y)
	{
		graphics.drawString(iterator, x, y);
	}

	public void drawString(java.text.AttributedCharacterIterator iterator, int x, int y)
	{
		graphics.drawString(iterator, x, y);
	}

	public void drawGlyphVector(java.awt.font.GlyphVector g, float x, float y)
	{
		graphics.drawGlyphVector(g, x, y);
	}

	public java.awt.GraphicsConfiguration getDeviceConfiguration()
	{
		return graphics.getDeviceConfiguration();
	}

	public void setComposite(java.awt.Composite comp)
	{
		graphics.setComposite(comp);
	}

	public void setStroke(java.awt.Stroke s)
	{
		graphics.setStroke(s);
	}

	public void setRenderingHint(java.awt.RenderingHints.Key hintKey, java.lang.Object hintValue)
	{
		graphics.setRenderingHint(hintKey, hintValue);
	}

	public java.lang.Object getRenderingHint(java.awt.RenderingHints.Key hintKey)
	{
		return graphics.getRenderingHint(hintKey);
	}

	public void setRenderingHints(java.util.Map<?, ?> hints)
	{
		graphics.setRenderingHints(hints);
	}

	public void addRenderingHints(java.util.Map<?, ?> hints)
	{
		graphics.addRenderingHints(hints);
	}

	public java.awt.RenderingHints getRenderingHints()
	{
		return graphics.getRenderingHints();
	}

	public void translate(double tx, double ty)
	{
		graphics.translate(tx, ty);
	}

	public void translate(int x, int y)
	{
		graphics.translate(x, y);
	}

	public void shear(double shx, double shy)
	{
		graphics.shear(shx, shy);
	}

	public void setTransform(java.awt.geom.AffineTransform tx)
	{
		graphics.setTransform(tx);
	}

	public java.awt.geom.AffineTransform getTransform()
	{
		return graphics.getTransform();
	}

	public java.awt.Composite getComposite()
	{
		return graphics.getComposite();
	}

	public void setBackground(java.awt.Color color)
	{
		graphics.setBackground(color);
	}

	public java.awt.Color getBackground()
	{
		return graphics.getBackground();
	}

	public java.awt.Stroke getStroke()
	{
		return graphics.getStroke();
	}

	public void clip(java.awt.Shape s)
	{
		graphics.clip(s);
	}

	public java.awt.font.FontRenderContext getFontRenderContext()
	{
		return graphics.getFontRenderContext();
	}

	public void setColor(java.awt.Color c)
	{
		graphics.setColor(c);
	}

	public void dispose()
	{
		graphics.dispose();
	}

	public java.awt.Color getColor()
	{
		return graphics.getColor();
	}

	public void fillRect(int x, int y, int width, int height)
	{
		graphics.fillRect(x, y, width, height);
	}

	public boolean drawImage(java.awt.Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, java.awt.image.ImageObserver observer)
	{
		return graphics.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
	}

	public boolean drawImage(java.awt.Image img, int x, int y, java.awt.image.ImageObserver observer)
	{
		return graphics.drawImage(img, x, y, observer);
	}

	public boolean drawImage(java.awt.Image img, int x, int y, java.awt.Color bgcolor, java.awt.image.ImageObserver observer)
	{
		return graphics.drawImage(img, x, y, bgcolor, observer);
	}

	public boolean drawImage(java.awt.Image img, int x, int y, int width, int height, java.awt.image.ImageObserver observer)
	{
		return graphics.drawImage(img, x, y, width, height, observer);
	}

	public boolean drawImage(java.awt.Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, java.awt.Color bgcolor, java.awt.image.ImageObserver observer)
	{
		return graphics.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
	}

	public boolean drawImage(java.awt.Image img, int x, int y, int width, int height, java.awt.Color bgcolor, java.awt.image.ImageObserver observer)
	{
		return graphics.drawImage(img, x, y, width, height, bgcolor, observer);
	}

	public void clipRect(int x, int y, int width, int height)
	{
		graphics.clipRect(x, y, width, height);
	}

	public java.awt.Font getFont()
	{
		return graphics.getFont();
	}

	public java.awt.FontMetrics getFontMetrics(java.awt.Font f)
	{
		return graphics.getFontMetrics(f);
	}

	public void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints)
	{
		graphics.drawPolygon(xPoints, yPoints, nPoints);
	}

	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints)
	{
		graphics.fillPolygon(xPoints, yPoints, nPoints);
	}

	public java.awt.Rectangle getClipBounds()
	{
		return graphics.getClipBounds();
	}

	public void setPaintMode()
	{
		graphics.setPaintMode();
	}

	public void setXORMode(java.awt.Color c1)
	{
		graphics.setXORMode(c1);
	}

	public void setFont(java.awt.Font font)
	{
		graphics.setFont(font);
	}

	public void setClip(int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
	}

	public void setClip(java.awt.Shape clip)
	{
		graphics.setClip(clip);
	}

	public java.awt.Shape getClip()
	{
		return graphics.getClip();
	}

	public void copyArea(int x, int y, int width, int height, int dx, int dy)
	{
		graphics.copyArea(x, y, width, height, dx, dy);
	}

	public void clearRect(int x, int y, int width, int height)
	{
		graphics.clearRect(x, y, width, height);
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public void drawOval(int x, int y, int width, int height)
	{
		graphics.drawOval(x, y, width, height);
	}

	public void fillOval(int x, int y, int width, int height)
	{
		graphics.fillOval(x, y, width, height);
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
	{
		graphics.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
	{
		graphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints)
	{
		graphics.drawPolyline(xPoints, yPoints, nPoints);
	}
}
