package com.dorratra.ui.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.List;

/**
 * Helpers for data flavors and transferables.
 */
public final class DataTransferUtils
{
	private DataTransferUtils()
	{
	}

	/**
	 * @return whether the flavors have the same MIME type, parameters included, and representation
	 *         class
	 */
	public static boolean dataFlavorsEqual(DataFlavor flavor1, DataFlavor flavor2)
	{
		if (flavor1 == null || flavor2 == null)
		{
			return flavor1 == flavor2;
		}
		return flavor1.getMimeType().equals(flavor2.getMimeType())
			&& flavor1.getRepresentationClass() == flavor2.getRepresentationClass();
	}

	/**
	 * @return the transferable's data in the flavor
	 * @throws IllegalArgumentException when the transferable does not offer it
	 */
	public static Object getTransferData(Transferable transferable, DataFlavor flavor)
	{
		for (DataFlavor offered : transferable.getTransferDataFlavors())
		{
			if (dataFlavorsEqual(offered, flavor))
			{
				try
				{
					return transferable.getTransferData(offered);
				}
				catch (Exception e)
				{
					throw new IllegalArgumentException("the data in " + flavor + " cannot be read", e);
				}
			}
		}
		throw new IllegalArgumentException(flavor + " is not offered");
	}

	/**
	 * @param containedDataFlavors the flavors of each of some transferables
	 * @return whether there are transferables and each offers one of the interesting flavors
	 */
	public static boolean interestedInAllDataFlavors(List<DataFlavor[]> containedDataFlavors, DataFlavor[] interestingFlavors)
	{
		if (containedDataFlavors == null || containedDataFlavors.isEmpty())
		{
			return false;
		}
		for (DataFlavor[] flavors : containedDataFlavors)
		{
			if (!containsAny(flavors, interestingFlavors))
			{
				return false;
			}
		}
		return true;
	}

	private static boolean containsAny(DataFlavor[] flavors, DataFlavor[] wanted)
	{
		for (DataFlavor flavor : flavors)
		{
			for (DataFlavor w : wanted)
			{
				if (dataFlavorsEqual(flavor, w))
				{
					return true;
				}
			}
		}
		return false;
	}
}
