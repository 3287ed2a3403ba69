/*
 * Carries an AWT color across Externalizable streams as the single packed int from getRGB, written
 * and read as one int.
 */
package com.dorratra.introscope.spec.server;

import java.awt.Color;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ColorWrapper implements Externalizable
{
	private static final long serialVersionUID = -7358146098065369190L;
	int fRGB;
	
	public ColorWrapper()
	{
		
	}
	public ColorWrapper(Color color)
	{
		// getColor rebuilds through the one-int Color constructor, which forces alpha to opaque,
		// so transparency is lost.
		fRGB = color.getRGB();	
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeInt(fRGB);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		fRGB = in.readInt();
	}
	
	public Color getColor()
	{
		return new Color(fRGB);
	}
}
