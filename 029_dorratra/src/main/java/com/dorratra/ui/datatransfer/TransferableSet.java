/*
 * Bundles several transferables, and optionally the component they came from, into one
 * Transferable with a single flavor. All constructors lead to the last one, which copies the list
 * and records each member's flavors in a TransferableSetDataFlavor, so a drop target can judge the
 * contents before asking for the data. Asking with any flavor equal by MIME type and class returns
 * the unmodifiable list of the members.
 */
package com.dorratra.ui.datatransfer;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Several transferables dragged or copied together, with the component they come from.
 */
public class TransferableSet
	implements Transferable
{
	private final Component fSourceComponent;

	private final List<Transferable> fTransferables;

	private final TransferableSetDataFlavor fFlavor;

	public TransferableSet(Transferable[] transferables)
	{
		this(null, Arrays.asList(transferables));
	}

	public TransferableSet(List<Transferable> transferables)
	{
		this(null, transferables);
	}

	public TransferableSet(Component sourceComponent, Transferable transferable)
	{
		this(sourceComponent, Collections.singletonList(transferable));
	}

	public TransferableSet(Component sourceComponent, Transferable[] transferables)
	{
		this(sourceComponent, Arrays.asList(transferables));
	}

	public TransferableSet(Component sourceComponent, List<Transferable> transferables)
	{
		fSourceComponent = sourceComponent;
		// Copying first means later changes to the caller's list, or to an array behind
		// Arrays.asList, cannot alter the members or make them disagree with the flavors recorded
		// below.
		fTransferables = Collections.unmodifiableList(new ArrayList<Transferable>(transferables));
		List<DataFlavor[]> flavors = new ArrayList<DataFlavor[]>();
		for (Transferable transferable : fTransferables)
		{
			flavors.add(transferable.getTransferDataFlavors());
		}
		// The flavors are read once here, so each member's getTransferDataFlavors is called only
		// at construction.
		fFlavor = new TransferableSetDataFlavor(flavors);
	}

	/**
	 * @return the component the transferables come from, null when not known
	 */
	public Component getSourceComponent()
	{
		return fSourceComponent;
	}

	public boolean isEmpty()
	{
		return fTransferables.isEmpty();
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[] { fFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		// Equality by MIME type and representation class, not identity, lets
		// TransferableSetDataFlavor.getInstance(), whose contained list is empty, fetch the data
		// too.
		return DataTransferUtils.dataFlavorsEqual(flavor, fFlavor);
	}

	/**
	 * @return the list of the transferables
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
	{
		if (!isDataFlavorSupported(flavor))
		{
			throw new UnsupportedFlavorException(flavor);
		}
		return fTransferables;
	}
}
