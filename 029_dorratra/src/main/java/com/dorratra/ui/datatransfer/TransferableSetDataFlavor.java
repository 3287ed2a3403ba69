package com.dorratra.ui.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The flavor of a {@link TransferableSet}: its data is the list of the transferables, and it tells
 * the flavors each of them offers, so that a drop target can decide before the drop.
 */
public class TransferableSetDataFlavor
	extends DataFlavor
{
	private static final long serialVersionUID = 4813436547201811096L;

	public static final String kMimeType = DataFlavor.javaJVMLocalObjectMimeType + ";class=java.util.List; x-wily-realtype=TransferableSet";

	private static final TransferableSetDataFlavor kInstance = new TransferableSetDataFlavor(new ArrayList<DataFlavor[]>());

	private final transient List<DataFlavor[]> fContainedDataFlavors;

	public TransferableSetDataFlavor(List<DataFlavor[]> containedDataFlavors)
	{
		super(kMimeType, "Transferable set");
		fContainedDataFlavors = Collections.unmodifiableList(new ArrayList<DataFlavor[]>(containedDataFlavors));
	}

	/**
	 * @return a flavor to ask a transferable set for its list with
	 */
	public static TransferableSetDataFlavor getInstance()
	{
		return kInstance;
	}

	/**
	 * @return the flavors of each transferable of the set
	 */
	public List<DataFlavor[]> getContainedDataFlavors()
	{
		return fContainedDataFlavors;
	}
}
