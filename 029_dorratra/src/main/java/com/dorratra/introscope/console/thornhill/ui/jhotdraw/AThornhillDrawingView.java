/*
 * Keeps a shared selection broker in step with the figures selected in this drawing view, and
 * offers context actions on those figures. Each selection change in the view runs
 * fireSelectionChanged, then forwardFigureSelectionChange, then getSelectionForFigures. That
 * builds a Selection of top-level TrueViewSelectable parents, each with one FigureSelectable child
 * per figure, and merges it into the broker. A TrueViewSelectable answers hasAction and getAction
 * by building actions that edit a figure's historical query range, swap figures for another type,
 * copy a figure's image to the clipboard, or export viewer data to CSV. teardown clears the broker
 * entry and sets a flag that makes existing selectables invalid and stops them offering actions.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import CH.ifa.draw.figures.TextFigure;
import CH.ifa.draw.framework.Drawing;
import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureEnumeration;
import CH.ifa.draw.standard.FigureEnumerator;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dashboard.editor.HistoricalQueryRangeDialog;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptorException;
import com.dorratra.introscope.flatfile.FlatFileEntry;
import com.dorratra.introscope.flatfile.FlatFileWriter;
import com.dorratra.introscope.spec.server.KPersistenceConstants;
import com.dorratra.introscope.spec.server.RecordTypeMapper;
import com.dorratra.introscope.ui.dataviewer.AMetricViewerFigure;
import com.dorratra.introscope.ui.dataviewer.historical.AHistoricalMetricViewer;
import com.dorratra.introscope.ui.dataviewer.historical.AHistoricalMetricViewerFigure;
import com.dorratra.introscope.ui.dataviewer.historical.IHistoricalRefreshListener;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.SimpleFileFilter;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ATwoWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.MultiplexedExtendedAction;
import com.dorratra.ui.jhotdraw.ComponentDrawingView;
import com.dorratra.ui.jhotdraw.ComponentFigure;
import com.dorratra.ui.jhotdraw.ExtendedTextFigure;
import com.dorratra.ui.jhotdraw.FigureAlreadyReleasedException;
import com.dorratra.ui.jhotdraw.FigureInteractionTool;
import com.dorratra.ui.jhotdraw.FigureSelectable;
import com.dorratra.ui.jhotdraw.KFigureAttributeConstants;
import com.dorratra.ui.selection.ASelectable;
import com.dorratra.ui.selection.Selection;
import com.dorratra.ui.selection.SelectionBroker;
import com.dorratra.ui.selection.SelectionFactory;
import com.dorratra.ui.selection.StubSelectionChangeInitiator;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.ui.swing.filechooser.WilyFileChooser;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.KeyValuePair;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;
import com.dorratra.wilyassert.Assertion;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.eclipse.core.runtime.Platform;

/** The view onto the drawing surface. */
public abstract class AThornhillDrawingView extends ComponentDrawingView
  implements KFigureAttributeConstants, KCoreCommonStringsKeys, KThornhillConsoleStringsKeys {
	
	private static final long serialVersionUID = -6159636134592569019L;
private IGenericServices fGenericServices;
  private ThornhillUserInterface fThornhillUI;
  /**
   * Written by teardown and read by the inner TrueViewSelectable; volatile ensures a write on one
   * thread is seen by reads on any other thread.
   */
  private volatile boolean fTorndown = false;

  public AThornhillDrawingView(ThornhillUserInterface thornhillUI,
                              IGenericServices genericServices,
                              DrawingEditor editor) {
    super(editor);
    // Both constructors call super first and then initialize, so the services are stored before
    // anything asks for the selection broker.
    initialize(thornhillUI, genericServices);
  }

  public AThornhillDrawingView(ThornhillUserInterface thornhillUI,
                               IGenericServices genericServices, 
                               DrawingEditor editor, int width, int height) {
    super(editor, width, height);
    initialize(thornhillUI, genericServices);
  }

  /**
   * The fields must be assigned before initializeSelection, because getSelectionBroker reads
   * fGenericServices. The component listener republishes the selection on hide and show, because
   * forwardFigureSelectionChange sends an empty figure set while the view is not visible.
   */
  private void initialize(ThornhillUserInterface thornhillUI,
                          IGenericServices genericServices) {
    fThornhillUI = thornhillUI;
    fGenericServices = genericServices;
    initializeSelection();
    addComponentListener(new ComponentAdapter() {
      public void componentHidden(ComponentEvent e) {
        fireSelectionChanged();
      }

      public void componentShown(ComponentEvent e) {
        fireSelectionChanged();
      }
    });
  }

  protected ThornhillUserInterface getThornhillUI() {
    return fThornhillUI;
  }

  /**
   * Replaces oldFigure with newFigure at the same z-order layer. The layer is read before the
   * removal, while oldFigure is still in the drawing. The old figure leaves the selection before
   * it leaves the drawing, and the new one is selected after it is placed, so the broker ends up
   * holding the new figure. TransmuteFigureAction calls this to trigger, to undo with the
   * arguments swapped, and to redo.
   */
  protected void transmuteFigure(Figure oldFigure, Figure newFigure) {
    Drawing drawing = drawing();
    int zOrder = drawing.getLayer(oldFigure);
    removeFromSelection(oldFigure);
    drawing.remove(oldFigure);
    drawing.add(newFigure);
    drawing.sendToLayer(newFigure, zOrder);
    addToSelection(newFigure);
  }

  /**
   * Runs the base notification first, then pushes the same change into the shared selection
   * broker.
   */
  protected void fireSelectionChanged() {
    super.fireSelectionChanged();
    forwardFigureSelectionChange();
  }

  /**
   * Clears the broker entry before setting the flag. Once set, every TrueViewSelectable of this
   * view reports itself invalid and offers no action.
   */
  public void teardown() {
    clearSelectables();
    fTorndown = true;
  }

  protected boolean isTorndown() {
    return fTorndown;
  }

  /**
   * An empty enumeration still produces the top-level TrueViewSelectable, so the broker keeps an
   * entry for this view that holds no figures.
   */
  protected void clearSelectables() {
    FigureEnumeration figureEnumeration = FigureEnumerator.getEmptyEnumeration();
    getSelectionBroker().mergeWithCurrentSelection(this,
                                                   getSelectionForFigures(figureEnumeration),
                                                   true,
                                                   StubSelectionChangeInitiator.getStubSelectionChangeInitiator());
  }

  protected void forwardFigureSelectionChange() {
    // A hidden view publishes no figures, even if its drawing still has a selection.
    FigureEnumeration figureEnumeration = isVisible() ? selectionElements() : FigureEnumerator.getEmptyEnumeration();
    getSelectionBroker().mergeWithCurrentSelection(this,
                                                   getSelectionForFigures(figureEnumeration),
                                                   true,
                                                   StubSelectionChangeInitiator.getStubSelectionChangeInitiator());
  }

  private SelectionBroker getSelectionBroker() {
    return getGenericServices().IGenericServices_getSelectionBroker();
  }
   
  protected IGenericServices getGenericServices() {
    return fGenericServices;
  }
  
  public ImageBroker getImageBroker() {
    return getGenericServices().IGenericServices_getImageBroker();
  }
   
  /**
   * The enumeration is copied into a Vector because an enumeration can be walked only once, and
   * the figures are needed both to build the top-level selectables and again for each of them.
   * Each figure is adapted to a FigureSelectable through the Eclipse adapter manager, tied to this
   * view, and added as a child of every top-level selectable. For example, two figures and the
   * default single TrueViewSelectable give one parent with two children. The code takes for
   * granted that every figure has a FigureSelectable adapter.
   */
  public Selection getSelectionForFigures(FigureEnumeration selectedFiguresEnumeration) {
    Vector selectedFiguresVector = new Vector(Collections.list(selectedFiguresEnumeration)); 
    SelectionFactory selectionFactory = new SelectionFactory();
    ASelectable[] selectables = createTopLevelSelectables(selectedFiguresVector);
    addTopLevelSelectables(selectionFactory, selectables);
    for (int i = 0;i < selectables.length;i++) {
      // A fresh enumerator is made for each parent, because the previous pass used up the last
      // one.
      selectedFiguresEnumeration = new FigureEnumerator(selectedFiguresVector);
      while(selectedFiguresEnumeration.hasMoreElements()) {
        Figure figure = selectedFiguresEnumeration.nextFigure(); 
        FigureSelectable figureSelectable = Platform.getAdapterManager().getAdapter(figure, FigureSelectable.class);
        figureSelectable.setOwningDrawingView(this);
        selectionFactory.addChildSelectable(figureSelectable, selectables[i]);
      }
    }
    return selectionFactory.createSelection();
  }
  
  /**
   * Hit-tests the point. A selectable figure that is not yet selected replaces the whole
   * selection. A click on a figure that is already selected leaves a multiple selection as it is,
   * so clicking one of three selected figures keeps all three. A miss, or a figure that cannot be
   * selected, clears the selection.
   */
  protected void updateSelectionWithGraph(Point p) {
    Figure figure = drawing().findFigure(p.x, p.y);
    if (isFigureSelectable(figure)) {
      if (!selection().contains(figure)) {
        clearSelection();
        addToSelection(figure);
      } 
    } else {
      clearSelection();
    }

  }
  
  /**
   * Null is never selectable. Component, text and image figures are selectable, and so is any
   * figure that carries a "LinkList" attribute.
   */
  protected boolean isFigureSelectable(Figure theFigure) {
    if ((theFigure != null) && ((theFigure instanceof ComponentFigure) || (theFigure instanceof TextFigure) ||
        (theFigure instanceof IntroscopeImageFigure) || (theFigure.getAttribute("LinkList") != null))) {
      return true;
    } 
    return false;
  }
  
  /**
   * Widens the selectable test to include ExtendedTextFigure.
   */
  protected boolean isFigureFocusable(Figure theFigure) {
	//TextFigure is already selectable
    if (isFigureSelectable(theFigure) || (theFigure instanceof ExtendedTextFigure)) { 
      return true;
    } 
    return false;
  }
  private IStringLocalizer getStringLocalizer() {
    return getGenericServices().IGenericServices_getStringLocalizer();
  }
  /**
   * Registers an empty selection for this view at construction, so the broker has an entry before
   * any figure is picked.
   */
  private void initializeSelection() {
    SelectionFactory selectionFactory = new SelectionFactory();
    addTopLevelSelectables(selectionFactory, createTopLevelSelectables(Collections.EMPTY_LIST));
    Selection currentSelection = selectionFactory.createSelection();
    getSelectionBroker().mergeWithCurrentSelection(this,
                                                   currentSelection,
                                                   true,
                                                   StubSelectionChangeInitiator.getStubSelectionChangeInitiator());
  }
  /**
   * True only when every given figure is selected. An empty array gives true, so a
   * TrueViewSelectable holding no figures stays valid until teardown.
   */
  protected boolean areFiguresSelected(Figure ... figures) {
    for (Figure f :figures) {
      if (!isFigureSelected(f)) {
        return false;
      }
    }
    return true;
  }


  private void addTopLevelSelectables(SelectionFactory factory, ASelectable [] selectables) {
    for (int i = 0; i < selectables.length; i++) {
      factory.addTopLevelSelectable(selectables[i]);
    }
  }
  
  /**
   * Subclasses may override this to return other top-level selectables. Every figure is added as a
   * child under each one that is returned.
   */
  protected ASelectable[] createTopLevelSelectables(Collection<Figure> selectedFigures) {
    return new ASelectable[]{ new TrueViewSelectable(selectedFigures)};
  }

  
  /**
   * Holds its own copy of the figures that were selected when it was created. It stays valid only
   * while all of them remain selected and the view has not been torn down.
   */
  protected class TrueViewSelectable extends ASelectable {
    
    public static final String kTrueViewSelectableType = "TrueViewSelectable";
 
    private final Vector<Figure> fSelectedFiguresVector;
    
    public TrueViewSelectable(Collection<Figure> selectedFigures) {
      super(kTrueViewSelectableType, AThornhillDrawingView.this);
      fSelectedFiguresVector = new Vector<Figure>(selectedFigures);
    }

    /**
     * No properties are exposed; every key yields null.
     */
    public Object getProperty(String propertyKey) {
      return null;
    }

    public boolean isValid() {
      if (!isTorndown() && areFiguresSelected(fSelectedFiguresVector.toArray(new Figure[0]))) {
        return true;
      }
      return false;
    }

    /**
     * The historical range and time series filter keys are offered even with no figures selected.
     * The transmute key needs at least one figure, and the copy and export keys depend on the
     * first figure's type. After teardown, no key is offered.
     */
    public boolean hasAction(String actionKey) {
      if (fTorndown) {
        return false;
      }
      if (actionKey.equals("ChangeHistoricalQueryRangeFromDialogActionKey") 
          || actionKey.equals("ChangeTimeSeriesFilterOptionsActionKey")
          || (actionKey.equals("TransmuteSelectedFiguresActionKey") && !fSelectedFiguresVector.isEmpty())
          || hasCopyToClipboardAsImageAction(actionKey)
          || hasExportDataAction(actionKey)) {
        return true;
      }
      return false;
    }

    /**
     * Only the first figure's type is checked. With a ComponentFigure followed by a TextFigure
     * this returns true, and the copy uses only that first figure.
     */
    private boolean hasCopyToClipboardAsImageAction(String actionKey) {
      if ( (actionKey.equals("CopyToClipboardAsImageActionKey")) 
            && !fSelectedFiguresVector.isEmpty() 
            && (fSelectedFiguresVector.get(0) instanceof ComponentFigure)) {
        return true;
      }
      return false;
    }

    private boolean hasExportDataAction(String actionKey) {
      if ( (actionKey.equals("ExportDataActionKey")) 
            && !fSelectedFiguresVector.isEmpty() 
            && (fSelectedFiguresVector.get(0) instanceof AMetricViewerFigure)) {
        return true;
      }
      return false;
    }

    
    /**
     * Builds a new action on each call. Any key that no branch matches returns null.
     */
    public IExtendedAction getAction(String actionKey) {
      if (actionKey.equals("ChangeHistoricalQueryRangeFromDialogActionKey")) {
        return new ChangeHistoricalQueryRangeFromDialogAction("ChangeHistoricalQueryRangeFromDialogActionKey");
      } else if (actionKey.equals("TransmuteSelectedFiguresActionKey") && !fSelectedFiguresVector.isEmpty()) {
          return new TransmuteFiguresAction(new FigureEnumerator(fSelectedFiguresVector));
      } else if (hasCopyToClipboardAsImageAction(actionKey)) {
          return new CopyToClipboardAsImageAction((ComponentFigure)fSelectedFiguresVector.get(0));
      } else if (hasExportDataAction(actionKey)) {
    	  // After teardown, or for a viewer that is not historical, the plain export is used. The
    	  // historical variant subscribes to viewer refreshes. If its figure has already been
    	  // released, no action is returned.
    	  if (fTorndown || !(fSelectedFiguresVector.get(0) instanceof AHistoricalMetricViewerFigure)) {
    		  return new ExportDataAction((AMetricViewerFigure)fSelectedFiguresVector.get(0), getGenericServices(), getThornhillUI().getAllManagersHandle().getAgentManager().getRecordTypeMapper());
    	  } else {
    		  try {
    			  return new ExportHistoricalDataAction((AHistoricalMetricViewerFigure)fSelectedFiguresVector.get(0), getGenericServices(), getThornhillUI().getAllManagersHandle().getAgentManager().getRecordTypeMapper());
    		  } catch(FigureAlreadyReleasedException fare) {
    			  return null;    			  
    		  }
    	  }
      }
      return null;
    }
    
    /**
     * 
     * unique selectable per figure per view
     */
	public boolean equals(Object obj)
	{
		// Two selectables are equal when their figure lists have the same size and this list
		// contains all of the other's figures, so [a, b] equals [b, a]. Any other object falls
		// back to the inherited comparison.
		if(obj instanceof TrueViewSelectable)
		{
			TrueViewSelectable lSelectable = (TrueViewSelectable) obj;
			if(fSelectedFiguresVector.size() == lSelectable.fSelectedFiguresVector.size()
					&& fSelectedFiguresVector.containsAll(lSelectable.fSelectedFiguresVector))
			{
				return true;
			}
		}
		return super.equals(obj);
	}
	
	/**
	 * Starts from 17 and folds in the list size, then each figure's hash in vector order, through
	 * HashCodeUtils.
	 */
	public int hashCode()
	{
		int lHashCode = 17;
		
		int lListSize = fSelectedFiguresVector.size();
		lHashCode = HashCodeUtils.accumulateHashCode(lHashCode, lListSize);
		
		for(Figure lFigure: fSelectedFiguresVector)
		{
			lHashCode = HashCodeUtils.accumulateHashCode(lHashCode, lFigure.hashCode());
		}
		
		return lHashCode;
	}
  }
      
  /**
   * Triggering starts a thread whose only task is to queue the copy on the Swing event thread, so
   * the image capture and clipboard write run later on that thread, not inside the current action
   * call.
   */
  protected final class CopyToClipboardAsImageAction  extends AOneWayExtendedAction {
      
	    private static final long serialVersionUID = 6569520676632017942L;
	    
	    ComponentFigure fFigure;
	    
	    public CopyToClipboardAsImageAction(ComponentFigure figure) {
	      fFigure = figure;
	    }
	    public void doTriggerAction(ActionEvent actionEvent) throws
	                                                                                                                            ExtendedActionException {
	      final CopyToClipboardAsImage copyToClipboardAsImage = new CopyToClipboardAsImage(fFigure);
	      new Thread() {
	    	  public void run() {
	    		  	javax.swing.SwingUtilities.invokeLater(copyToClipboardAsImage);
	    	  }
	      }.start();
	    }
	  }
  
  /**
   * Although it extends Thread, it is only ever handed to invokeLater as a Runnable. The object is
   * both the clipboard contents and the clipboard owner. Its one flavor is the standard Java image
   * MIME type with class java.awt.Image, and getTransferData returns the captured image for that
   * flavor and null for any other.
   */
  private class CopyToClipboardAsImage extends Thread implements ClipboardOwner, Transferable {
      ComponentFigure fFigure;
      Image fData;
      DataFlavor imageFlavor = new DataFlavor("image/x-java-image; class=java.awt.Image", "Image"); 
      public CopyToClipboardAsImage(ComponentFigure figure) {
        fFigure = figure;
      }
      /**
       * Losing the clipboard needs no cleanup; the image simply stays in fData.
       */
      public void lostOwnership(Clipboard clipboard, Transferable aContents) {}
      /**
       * Field initializers run in textual order, so imageFlavor is already set when this array is
       * built. Moved above imageFlavor, the array would hold null.
       */
      private final DataFlavor[] flavors = {imageFlavor};
      public DataFlavor[] getTransferDataFlavors() {return flavors;}
      public boolean isDataFlavorSupported(DataFlavor flavor) {return flavor.equals(imageFlavor);}
      public Object getTransferData(DataFlavor flavor) {	if (isDataFlavorSupported(flavor)) {return fData;}	return null;}
      public void run() {
      	// The rectangle sits at the origin and takes the component's full current width and
      	// height, so the whole component is captured.
      	Rectangle rect = new Rectangle(fFigure.getComponent().getWidth(), fFigure.getComponent().getHeight());
    	fData = FigureUtils.getImage(fFigure,rect);
        Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        systemClipboard.setContents(this, this);
      }
  }

  /**
   * A static class, so it carries its own services and record type mapper instead of reaching the
   * enclosing view. Triggering snapshots the values, asks for a file and writes the CSV. It stops
   * quietly when there is no data or the user cancels.
   */
  private static class ExportDataAction extends AOneWayExtendedAction {
	  private static final long serialVersionUID = 4448267498574539973L;
	  private final AMetricViewerFigure fFigure;
	  private final IGenericServices fGenericServices;
	  private final RecordTypeMapper fRecordTypeMapper;
	  
	  public ExportDataAction(final AMetricViewerFigure figure, final IGenericServices genericServices,
		  final RecordTypeMapper recordTypeMapper) {
		fFigure = figure;
		fGenericServices = genericServices;
		fRecordTypeMapper = recordTypeMapper;
      }

      protected final AMetricViewerFigure getFigure() {
    	  return fFigure;
      }

      private RecordTypeMapper getRecordTypeMapper() {
    	  return fRecordTypeMapper;
      }
      
      private IGenericServices getGenericServices() {
    	  return fGenericServices;
      }
      
      private IModuleFeedbackChannel getModuleFeedback() {
    	  return getGenericServices().IGenericServices_getModuleFeedback();
      }

      private IStringLocalizer getStringLocalizer() {
    	  return getGenericServices().IGenericServices_getStringLocalizer();
      }

      private IVersion getVersion() {
    	  return getGenericServices().IGenericServices_getVersion();
      }
	  
	  public final void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
		FlatFileEntry[] entries = snapshotValues();
		//if we have data, then save it
		if(entries.length > 0){
	        //pop up dialog to select file
			File file = getExportFile();
			//if the file is not null, then save the snapshot
			if (file != null) {
				saveSnapshot(entries, file);
			}
		}
	}
    
    /**
     * Takes a snapshot of the current viewer values
     */
    private FlatFileEntry[] snapshotValues() {
    	// Starts as the empty array, so the error path returns zero entries and doTriggerAction
    	// writes nothing.
    	FlatFileEntry[] result = FlatFileEntry.kZeroLengthArray;
    	try {
    		//snapshot values and sort them by time
    		result = sortByTime(getFigure().snapshotValues());
    		assert result != null;
    		//warn if no data
    		if (result.length == 0){
    			String message = getStringLocalizer().
    				IStringLocalizer_getLocalizedString("ExportDataViewerHasNoDataMessage");
    			String title = getStringLocalizer().
    				IStringLocalizer_getLocalizedString("ExportDataErrorDialogTitle");

    			WilyJDialog.showMessageDialog(getGenericServices(), getFigure().getComponent(), message, title, JOptionPane.WARNING_MESSAGE);
    		}
    	} catch(InvalidEventMarkerException ieme) {
            getModuleFeedback().verbose(ieme);
            // Reported as an error dialog built from a localized message key that states the data
            // is no longer available.
            reportError(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("ExportDataErrorDialogMessageSpecifiedCause", "ExportDataErrorDataNoLongerAvailable", true));	
    	}
    	return result;
    }
    
    /**
     * Sorts the data by end time
     */
    private FlatFileEntry[] sortByTime(FlatFileEntry[] entries) {
        // The long difference is reduced to its sign instead of being cast to int. A difference of
        // 4294967296 ms cast to int would become 0 and wrongly call the two entries equal.
        Comparator flatfileComparator = new Comparator() {
    	    public int compare(Object o1, Object o2) {
                long result = ((FlatFileEntry)o1).getExpectedEndTimestampInMillis() - ((FlatFileEntry)o2).getExpectedEndTimestampInMillis();
        	    return result < 0 ? -1 : (result > 0 ? 1 : 0);
            }
    	};
    	// Sorts the given array in place and returns it. Object array sorting is stable, so
    	// entries with equal end times keep their snapshot order.
    	Arrays.sort(entries, flatfileComparator);
    	return entries;
    }
    
    /**
     * Gets the file handle from the user to export the file to, or return null if none is selected
     */
    private File getExportFile() {
    	
    	// The same localized extension both labels the file filter and is appended when missing.
    	// For example, with an extension of ".csv", a chosen name "data" becomes "data.csv", while
    	// "Data.CSV" is kept as it is, because only the file name is lowercased for the check.
    	String fileExtension = getStringLocalizer().IStringLocalizer_getLocalizedString("CSVFileFilterExtension");

    	JFileChooser chooser = new WilyFileChooser();
		chooser.setFileFilter(new SimpleFileFilter(fileExtension, getStringLocalizer().IStringLocalizer_getLocalizedString("CSVFileFilterDescription")));
        
		// The dialog is parented on the figure's component. Any result other than approval, such
		// as cancel or error, yields null.
		int result = chooser.showSaveDialog(getFigure().getComponent());
        
		//getting approval: writing snapshot to filesystem
		if (result == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			if (!file.getName().toLowerCase().endsWith(fileExtension)){
				file = new File(file.getAbsolutePath() + fileExtension);
			}
			return file;
		}
		
		return null;
    }
    
    /**
     * Saves the snapshot data in CSV format to the file
     */
    private void saveSnapshot(FlatFileEntry[] entries, File outputFile) {
    	// The header is the localized export text with the release and build string, plus the
    	// figure's own export header on a new line when that is non-empty. The entries follow,
    	// written by a FlatFileWriter using the record type mapper.
    	try {
			FlatFileWriter flatfileWriter = new FlatFileWriter(getRecordTypeMapper());
	        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile)));
	        
	        //headers
	        String header = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("ExportDataHeaderText", getVersion().IVersion_getReleaseAndBuildString(getStringLocalizer()));
	        String subHeader = getFigure().getExportHeader();
	        if (!subHeader.isEmpty()){
	        	header += KPersistenceConstants.kLineSeparator + subHeader;
	        }
	        flatfileWriter.writeHeader(writer, header);

	        //write data
	        flatfileWriter.writeEntries(writer, entries);
	        writer.close();
    	} catch (FileNotFoundException fnfe) {
	        getModuleFeedback().verbose(fnfe);
	        reportError(fnfe);
    	} catch (IOException ioe) {
	        getModuleFeedback().verbose(ioe);
	        reportError(ioe);
    	}    	
    }
    
    /**
     * An exception with no message gets the generic unknown-cause text. Otherwise its message is
     * formatted into the specified-cause text.
     */
    private void reportError(Exception exception) {
    	String message;
    	if (exception.getMessage() == null){
    		message = getStringLocalizer().IStringLocalizer_getLocalizedString("ExportDataErrorDialogMessageUnknownCause");
    	}
    	else {
            message = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("ExportDataErrorDialogMessageSpecifiedCause", exception.getMessage());			
    	}
    	reportError(message); 
    }
    
    /**
     * Every export failure is shown as a modal error dialog over the figure's component, under the
     * export error title.
     */
    private void reportError(String message) {
		String title = getStringLocalizer().IStringLocalizer_getLocalizedString("ExportDataErrorDialogTitle");			
		WilyJDialog.showMessageDialog(getGenericServices(), getFigure().getComponent(), message, title, JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Stays enabled only while the viewer's last refresh succeeded, and updates that on each
   * refresh. The viewer is fetched before the listener is added, so a released figure throws
   * before any registration happens. doTearDown removes the listener that the constructor added.
   */
  private final static class ExportHistoricalDataAction extends ExportDataAction  implements IHistoricalRefreshListener {
	  private static final long serialVersionUID = 5974650556085232464L;
	  
	  private final AHistoricalMetricViewer fViewer;
	  
	  public ExportHistoricalDataAction( AHistoricalMetricViewerFigure figure, final IGenericServices genericServices,
		final RecordTypeMapper recordTypeMapper) throws FigureAlreadyReleasedException {
		  super(figure, genericServices, recordTypeMapper);  
		  fViewer = figure.getHistoricalMetricViewer();
	      // Matches the current refresh state at creation, because the listener only fires on
	      // later refreshes.
	      setEnabled(figure.hasRefreshedSuccessfully());
		  fViewer.addRefreshListener(this);
      }

	  private AHistoricalMetricViewerFigure getHistoricalViewerFigure() {
		  return (AHistoricalMetricViewerFigure)getFigure();
	  }
	  
	  public void IHistoricalRefreshListener_refreshOccurred() {
		  setEnabled(getHistoricalViewerFigure().hasRefreshedSuccessfully());
	  }
	  protected void doTearDown() {
	      fViewer.removeRefreshListener(this);
	  }
  }
  
  /**
   * A two-way action that edits the attributes of the single selected figure through a dialog.
   * Triggering records the old value of each edited key before applying the new ones, so undo
   * restores exactly those keys and redo applies them again.
   */
  public class ChangeHistoricalQueryRangeFromDialogAction extends ATwoWayExtendedAction {

    private static final long serialVersionUID = -8096786806286917336L;
    
    private Figure fFigure;
    private KeyValuePair [] fOldPairs;
    private KeyValuePair [] fNewPairs;
 
    public ChangeHistoricalQueryRangeFromDialogAction(String key) {
      super(key);
      // Created disabled; enabling is left to whatever holds the action.
      setEnabled(false);
    }
    /**
     * Returns null unless exactly one figure is selected; otherwise it takes the first and only
     * figure in the enumeration.
     */
    protected Figure getSingleSelectedFigure() {
      int numSelected = selectionCount();
      if (numSelected!=1) return null;
      Figure targetFig = null;
      FigureEnumeration figures = AThornhillDrawingView.this.selectionElements();
      targetFig = figures.nextFigure();
      return targetFig;
    }
    
    public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
      try {
        fFigure = getSingleSelectedFigure();
        HistoricalQueryRangeDialog dialog = makeDialog();
        dialog.display();
        if (dialog.accepted()) {
          fNewPairs = (KeyValuePair [])dialog.getProduction();
          // Old values are read per key from the dialog's result before setValues overwrites them.
          // A key the figure never had is recorded as null, and undo sets it back to null.
          fOldPairs = new KeyValuePair[fNewPairs.length];
          for (int i =0;i < fNewPairs.length;i++) {
            String key = fNewPairs[i].getKey();
            fOldPairs[i] = new KeyValuePair(key, fFigure.getAttribute(key));
          }
          
          setValues(fNewPairs);
       } else {
          // A rejected dialog marks the action cancelled, so nothing is recorded for undo.
          setCancelled(true);
        }
      } catch (Exception e) {
        getGenericServices().IGenericServices_getModuleFeedback().debug(e);
      }
    }

    protected HistoricalQueryRangeDialog makeDialog() {
      return new HistoricalQueryRangeDialog(getGenericServices(),
                                            AThornhillDrawingView.this,
                                            getStringLocalizer().IStringLocalizer_getLocalizedString("DataOptionsDialogHistoricalRangeTabName"),
                                            fFigure);
    }
    
    protected Figure getFigure() {
      return fFigure;
    }
    
    protected void doUndoAction() throws ExtendedActionException {
      setValues(fOldPairs);
    }

    public void doRedoAction() throws ExtendedActionException {
      setValues(fNewPairs);
    }
    
    /**
     * Requires that trigger has run, so that the figure and both pair arrays exist with equal
     * lengths. Removing the figure from the selection and adding it back passes it through the
     * selection again after its attributes change.
     */
    private void setValues(KeyValuePair [] pairs) {
      Assertion.wilyAssert(fFigure != null);
      Assertion.wilyAssert(fOldPairs != null);
      Assertion.wilyAssert(fNewPairs != null);
      Assertion.wilyAssert(fOldPairs.length == fNewPairs.length);
      for (int i =0;i < pairs.length;i++) {
        fFigure.setAttribute(pairs[i].getKey(), pairs[i].getValue());
      }
      removeFromSelection(fFigure);
      addToSelection(fFigure);
    }

  }

  /**
   * Consumes a figure type string through IExtendedAction_setConsumable, which has to be called
   * before triggering. Triggering builds a figure of that type, copies the old figure's display
   * box and its known attributes onto it, and swaps it into the drawing. Undo and redo swap the
   * same two figure objects back and forth.
   */
  protected final class TransmuteFigureAction extends ATwoWayExtendedAction {
    
    private static final long serialVersionUID = -2890477473806676485L;

    private String fNewFigureType;

    private Figure fOldFigure;
    private Figure fNewFigure;
    
    public TransmuteFigureAction(Figure figure) {
      Assertion.wilyAssert(figure != null);
      // Marked as a consumer, so it takes its input (the type) from outside; as a non-producer it
      // has no output.
      setIsConsumer(true);
      setIsProducer(false);
      fOldFigure = figure;
    }

    protected void doTriggerAction(ActionEvent actionEvent) {
      fNewFigure = createFigureOfType(fNewFigureType);
      Assertion.wilyAssert(fNewFigure != null);
      fNewFigure.displayBox(fOldFigure.displayBox());
      for (int i = 0;i < kAllAttributeConstants.length;i++) {
        String prop = kAllAttributeConstants[i];
        Object propValue = fOldFigure.getAttribute(prop);
        // Attributes that are unset on the old figure are skipped, so the new figure keeps its own
        // defaults for them.
        if (propValue != null) {
          fNewFigure.setAttribute(prop, propValue);
        }
      }
      transmuteFigure(fOldFigure, fNewFigure);
      if (tool() instanceof FigureInteractionTool) {
        ((FigureInteractionTool)tool()).reset();
      }
    }

    protected void doUndoAction() {
      transmuteFigure(fNewFigure, fOldFigure);
    }
    
    protected void doRedoAction() {
      transmuteFigure(fOldFigure, fNewFigure);
    }

    /**
     * Creates the figure through the UI's figure adaptor factory for the given type. On an adaptor
     * failure the trace is printed and null is returned, which the assertion in doTriggerAction
     * then catches.
     */
    private Figure createFigureOfType(String type) {
      Figure figure = null;
      try {
        FigureAdaptor theFigureAdaptor = fThornhillUI.getFigureAdaptorFactory().createFigureAdaptor(type);
        figure = theFigureAdaptor.createFigure(AThornhillDrawingView.this);
      } catch (FigureAdaptorException e) {
        e.printStackTrace();
      }
      return figure;
    }

    /**
     * @see com.dorratra.ui.action.IExtendedAction#IExtendedAction_setConsumable(Object)
     */
    public void IExtendedAction_setConsumable(Object consumable) {
      // The consumable must be a String naming the target figure type.
      Assertion.wilyAssert(consumable instanceof String);
      fNewFigureType = (String)consumable;
    }
    
    /**
     * The clone shares the same old and new figure objects as the original.
     */
    public Object clone() throws CloneNotSupportedException {
      TransmuteFigureAction action = (TransmuteFigureAction)super.clone();
      action.fOldFigure = this.fOldFigure; 
      action.fNewFigure = this.fNewFigure;
      return action;
    }
  }

  /**
   * Wraps one TransmuteFigureAction per figure, in enumeration order, so the group triggers,
   * undoes and redoes as one action. The constructor uses up the given enumeration.
   */
  private final class TransmuteFiguresAction extends MultiplexedExtendedAction {
      
    private static final long serialVersionUID = -840745844285449741L;

    public TransmuteFiguresAction(FigureEnumeration figuresEnumeration) {
      while (figuresEnumeration.hasMoreElements()) {
        addExtendedAction(new TransmuteFigureAction(figuresEnumeration.nextFigure()));
      }
    }
  }

}
