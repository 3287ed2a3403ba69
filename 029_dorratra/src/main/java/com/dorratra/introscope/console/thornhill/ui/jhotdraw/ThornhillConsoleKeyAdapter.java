/*
 * Drives keyboard access to a dashboard drawing view. The previous and next keys sort the
 * drawing's figures into reading order, step through the focusable ones with wrap-around and
 * record the one reached in fCurrentFigure. They then announce that figure through the view's
 * accessible name and select it, or focus it if it cannot be selected. Other keys open a context
 * menu at the centre of the selected figure, pass a double click to the view, or show the tooltip
 * of the alert viewer figure reached last. Only traversal changes fCurrentFigure, so the tooltip
 * keys act on the figure most recently reached by keyboard.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import CH.ifa.draw.figures.AttributeFigure;
import CH.ifa.draw.figures.TextFigure;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureEnumeration;

import com.dorratra.introscope.ui.dataviewer.IDataViewingFigure;
import com.dorratra.ui.context.ContextualMenuHelper;
import com.dorratra.ui.jhotdraw.ComponentFigure;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;
import com.dorratra.ui.vpat.Messages;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ThornhillConsoleKeyAdapter
   extends KeyAdapter
{

   private ThornhillConsoleDrawingView fConsoleView;
   
   /**
    * Orders figures in reading order by centre point: rows first, then left to right. Centres
    * whose y values differ by more than 15 are ordered by y, otherwise by x. Example: centres
    * (100,40) and (20,50) give yDif -10, which is within 15, so xDif 80 places the first figure
    * after the second.
    */
   private static class DashboardFigureComparator
      implements Comparator<Figure>
   {
      private static final int kVerticalSortingUncertainty = 15;
      
      public int compare(Figure theFigure1, Figure theFigure2)
      {
         Point theFigure1Center = theFigure1.center();
         Point theFigure2Center = theFigure2.center();
         
         int yDif = theFigure1Center.y - theFigure2Center.y;
         if (Math.abs(yDif) > kVerticalSortingUncertainty)
         {
            return yDif;
         }
         
         int xDif = theFigure1Center.x - theFigure2Center.x;
         if (xDif != 0)
         {
            return xDif;
         }
         
         return 0;
      }
   }
   
   private static final DashboardFigureComparator sDashboardFigureComparator = new DashboardFigureComparator();
   
   public static final String helpImageIconName = "helpicon";
   
   /**
    * Figure reached by the last traversal; it stays null until the first previous or next key,
    * which then starts from the first focusable figure.
    */
   private Figure fCurrentFigure; 
   
   public ThornhillConsoleKeyAdapter(ThornhillConsoleDrawingView theView)
   {
      fConsoleView = theView;
   }
   
   public void keyPressed(KeyEvent e)
   {

      if(KeyboardAccessDefinitions.isPrevOrNextAltKey(e))
      {  
         // Hides any tooltip the info key opened on the figure being left, so it does not stay on
         // screen after focus moves.
         if( fCurrentFigure instanceof AlertViewerFigure) 
         {
            AccessibilityUtils.hideStandardToolTip(((AlertViewerFigure)fCurrentFigure).getComponent());
         }
         
         Figure f = null;
         if(KeyboardAccessDefinitions.isNextAltKey(e))
         {
            f = findNextFigureToSelect();
         }
         else
         {
            f = this.findPreviousFigureToSelect();
         }
         
         if(f != null)
         {
            
            // Stays empty for other figure types. Otherwise it holds a key for the localizer; for
            // a TextFigure the key is the figure's own text.
            String wName = "";
            
            if(f instanceof IDataViewingFigure)
            {
               wName = ((IDataViewingFigure)f).IDataViewingFigure_getViewerNameKey();
            }
            
            else if ( f instanceof TextFigure)
            {
               wName = ((TextFigure)f).getText();
               
            }
            else if (f instanceof IntroscopeImageFigure ) 
            {
               String fileName = ((IntroscopeImageFigure)f).getImageFilename();
               // Image file names starting with "helpicon", the same text as helpImageIconName,
               // are announced as the help image. All other images share one generic title.
               if( fileName.startsWith("helpicon"))
               {
                  wName = Messages.getString("Dashboard.HelpImage.Title");
               }
               else
               {
                  wName = Messages.getString("Dashboard.FigureImage.Title");
               }
            }
            
            String localisedName = fConsoleView.getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(wName);
            
            // Clearing the name first makes the following set a real change even when two figures
            // in a row share a name, because a property change is not fired when old and new
            // values are equal.
            fConsoleView.getAccessibleContext().setAccessibleName("");
            
            fConsoleView.getAccessibleContext().setAccessibleName(localisedName);
            
            // Selection and focus are both cleared, so only the new figure is highlighted, either
            // as the selection or as the focus figure.
            fConsoleView.clearSelection();
            fConsoleView.clearFocusFigure();
            
            if (fConsoleView.isFigureSelectable(f))
            {
               fConsoleView.addToSelection(f);
            }
            else
            {
               fConsoleView.setFocusFigure(f);
            }
            
            fConsoleView.repaint();
                      
         }
      }
                   
      
      else if ( KeyboardAccessDefinitions.isRightClickKey(e))
      {
         Figure f = findSelectedFigure();
         if ( f != null )
         {
            // support both ComponentFigure (e.g. AlertViewerFigure) and AttributeFigure (e.g TextFigure)
            if ( f instanceof ComponentFigure )
            {
               ComponentFigure aFigure = (ComponentFigure) f;
               ContextualMenuHelper aHelper = findContextualMenuHelper(aFigure.getComponent());
               if (aHelper != null)
               {
                  Rectangle area = f.displayBox();
                  aHelper.showContextMenuIfNecessarySync(aFigure.getContainer(), new Point(area.x+area.width/2,area.y+area.height/2));
               }
            }

            // This is a separate if, not else-if, so a figure of both kinds runs both branches. An
            // AttributeFigure gets a new helper that opens on the component that raised the key
            // event.
            if ( f instanceof AttributeFigure )
            {
               AttributeFigure aFig = (AttributeFigure) f;

               ContextualMenuHelper aHelper = new ContextualMenuHelper();
               Rectangle area = aFig.displayBox();
               aHelper.showContextMenuIfNecessarySync(e.getComponent(), new Point(area.x+area.width/2,area.y+area.height/2));
            }
         }
      }
      
      else if(KeyboardAccessDefinitions.isDoubleClickKey(e))
      {
         // If nothing is selected, findSelectedFigure returns null and that null is passed on. The
         // synthetic event uses the command "Default" and keeps the key's modifiers.
         this.fConsoleView.processDoubleClick(this.findSelectedFigure(), new ActionEvent(e, e.getID(), "Default", e.getModifiers()));
      }
      
      else if (KeyboardAccessDefinitions.isVpatInfoKey(e))
      {
         if (fCurrentFigure instanceof AlertViewerFigure)
         {
            AccessibilityUtils.showStandardToolTip(((AlertViewerFigure)fCurrentFigure).getComponent(),((AlertViewerFigure)fCurrentFigure).getContainer().getLocation());
         }
      }
      
   }
   
   private Figure findNextFigureToSelect()
   {
      return this.findFigureToSelect(true);
   }
   
   private Figure findPreviousFigureToSelect()
   {
      return this.findFigureToSelect(false);
   }
   
   /**
    * Walks the sorted figures forward or backward, skipping any the view says cannot take focus,
    * and keeps the first focusable one in that direction. With no current figure it returns that
    * first one. Otherwise it returns the focusable figure after the current one, and wraps to the
    * first one when the current one is last or was not found. Example: focusable A, B, C, current
    * C, next gives A; current A, previous gives C. fCurrentFigure is updated to the result, which
    * is null if no figure can take focus.
    */
   private Figure findFigureToSelect(
      boolean isNext)
   {
      FigureEnumeration figures = fConsoleView.drawing().figures();
      if(figures == null)
      {
         return null;
      }
      
      Figure firstFigure = null;
      
      // Copies the enumeration into a list that can be sorted and indexed.
      java.util.List<Figure> figureList = Collections.list(figures);
      // if no figures skip out.
      if ( figureList.size() == 0 )
      {
         return null;
      }
      
      Collections.sort(figureList, sDashboardFigureComparator);
      
      boolean found = false;
      
      for(int i=0; i<figureList.size(); ++i)
      {
         int index = i;
         
         if(! isNext)
         {
            // Reads the list from the end. With size 3, i=0 maps to index 2.
            index = figureList.size() - i - 1;
         }
         
         Figure f = figureList.get(index);
         
         if (!fConsoleView.isFigureFocusable(f))
         {
            continue;
         }
         
         if(firstFigure == null)
         {
            firstFigure = f;
         }
         if(fCurrentFigure == null)
         {
            break;
         }
         
         if(found)
         {
            fCurrentFigure = f;
            return f;
         }
         else
         {
            if(f == fCurrentFigure)
            {
               found = true;
            }
         }
      }
      
      // rolls over back to the beginning
      fCurrentFigure = firstFigure;
      return firstFigure;
   }
   
   /**
    * Returns the first selected figure in the drawing's own order, not reading order, or null if
    * none is selected.
    */
   private Figure findSelectedFigure()
   {
      FigureEnumeration figures = fConsoleView.drawing().figures();
      
      while(figures.hasMoreElements())
      {
         Figure f = figures.nextFigure();
         if(fConsoleView.isFigureSelected(f))
         {
            return f;
         }
      }
      
      return null;
   }
   
   /**
    * Returns the first ContextualMenuHelper registered as a mouse listener on the component. It
    * returns null if the component is null or has no such listener.
    */
   private ContextualMenuHelper findContextualMenuHelper(Component theComponent)
   {
      ContextualMenuHelper aHelper = null;
      if (theComponent != null)
      {
         MouseListener[] aListeners = theComponent.getMouseListeners();
         if(aListeners != null && aListeners.length > 0)
         {
            for (int i = 0, len = aListeners.length; i < len; i++)
            {
               if (aListeners[i] instanceof ContextualMenuHelper)
               {
                  aHelper = (ContextualMenuHelper)aListeners[i];
                  break;
               }
            }
         }
      }
      
      return aHelper;
   }
}
