/*
 * Translates between widgets of type "Image" and IntroscopeImageFigure objects built around the
 * image manager. On deflation with saveEM set, the figure's data provider is prepared for the
 * target module before the base FigureAdaptor deflation runs, and each checked failure from that
 * step is rethrown as FigureAdaptorException. The saveEM flag also decides which attribute names
 * shouldSkipAttribute reports: the image content and manager when true, the data provider when
 * false.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.ui.jhotdraw.IntroscopeImageFigure;
import com.dorratra.introscope.spec.metric.NameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ConstructNotModifiableException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.wilyassert.Assertion;

import java.awt.Container;
import java.util.HashMap;

public class IntroscopeImageFigureAdaptor extends FigureAdaptor implements KESEWidgetTypes {

  public Figure createFigure(Container parentView)
  {
    return new IntroscopeImageFigure(getUserInterfaceServices().getAllManagersHandle().getImageManager());
  }

  public String getWidgetType()
  {
    return "Image";
  }

  /**
   * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#deflate(CH.ifa.draw.framework.Figure, int, java.util.HashMap, com.dorratra.introscope.spec.server.id.ESEModuleID, boolean)
   */
  public ESEWidget deflate(Figure aFigure, int widgetID,
      HashMap figureToWidgetIDMap, ESEModuleID moduleId, boolean saveEM)
      throws FigureAdaptorException
  {
    // Compares exact classes, so a subclass of IntroscopeImageFigure fails this check, as does any
    // other figure type.
    Assertion.wilyAssert(aFigure.getClass().equals(IntroscopeImageFigure.class));
    try
    {
      // Provider setup is done only when saving with saveEM; otherwise the figure goes to the base
      // deflation as it stands.
      if (saveEM)
      {
        IntroscopeImageFigure imageFigure = (IntroscopeImageFigure)aFigure;
        imageFigure.initializeDataProviderIfNecessary(moduleId);
      }
    } catch (ServerNotAvailableException e)
    {
      // Each checked exception from provider setup is wrapped the same way, so callers deal with a
      // single FigureAdaptorException type.
      throw new FigureAdaptorException(e);
    }
    catch (NameException e)
    {
      throw new FigureAdaptorException(e);
    }
    catch (ESEDescriptorException e)
    {
      throw new FigureAdaptorException(e);
    }
    catch (ConstructNotFoundException e)
    {
      throw new FigureAdaptorException(e);
    } 
    catch (ConstructNotModifiableException e)
    {
      throw new FigureAdaptorException(e);
    }
    catch (ESEPermissionException e)
    {
      throw new FigureAdaptorException(e);
    }
    
    // Runs after the provider setup, so the base deflation sees the figure in its prepared state.
    return super.deflate(aFigure, widgetID, figureToWidgetIDMap, moduleId, saveEM);
  }
  
  protected boolean shouldSkipAttribute(String attributeName, boolean saveEM)
  {
    // The two branches are exclusive: with saveEM true, ImageBytes, ImageFilename and ImageManager
    // are skipped but DataProvider is kept; with saveEM false only DataProvider is skipped. Any
    // other name returns false.
    if (saveEM)
    {
      if (attributeName.equals("ImageBytes") ||
          attributeName.equals("ImageFilename") ||
          attributeName.equals("ImageManager"))
      {
        return true;
      }
    }
    else
      if(attributeName.equals("DataProvider"))
      {
        return true;
      }
    return false;
  }
  
  /**
   * @see com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor#getFigureClass()
   */
  public Class getFigureClass()
  {
    return IntroscopeImageFigure.class;
  }

}
