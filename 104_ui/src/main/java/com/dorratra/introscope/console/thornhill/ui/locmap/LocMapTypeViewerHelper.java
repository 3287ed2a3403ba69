/*
 * Wraps a TypeViewerHelper and passes every call straight to it. Through this one object the
 * location map classes reach server managers, the session, preferences, localization, feedback and
 * async execution, and can register figures, query notifications, result sets and closeables. It
 * holds no state of its own beyond the delegate, and getDelegate hands back the wrapped helper for
 * code that needs the full type. hashCode, equals and toString also answer with the delegate's
 * values.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.server.beans.event.IEventManager;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataManager;
import com.dorratra.introscope.spec.server.beans.metricgroup.IMetricGroupManager;
import com.dorratra.introscope.spec.server.beans.metricpath.IMetricPathManager;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.ICloseable;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import javax.swing.Icon;

public class LocMapTypeViewerHelper
{
   /**
    * Set only in the constructor and dereferenced by every method, so a null helper makes each
    * call throw NullPointerException.
    */
   private TypeViewerHelper fHelper;

   public LocMapTypeViewerHelper(TypeViewerHelper helper)
   {
      fHelper = helper;
   }
   
   public TypeViewerHelper getDelegate()
   {
      return fHelper;
   }

   public int hashCode()
   {
      return fHelper.hashCode();
   }

   /**
    * The argument goes to the delegate unchanged, so the result is whatever the wrapped helper
    * says about obj.
    */
   public boolean equals(Object obj)
   {
      return fHelper.equals(obj);
   }

   public final IUserInterfaceServices getUserInterfaceServices()
   {
      return fHelper.getUserInterfaceServices();
   }

   public final PreferencesManager getPreferencesManager()
   {
      return fHelper.getPreferencesManager();
   }

   public final IStringLocalizer getStringLocalizer()
   {
      return fHelper.getStringLocalizer();
   }

   public final PostOffice getMainPostOffice()
   {
      return fHelper.getMainPostOffice();
   }

   /**
    * This and the other manager getters pass on the delegate's ConnectionException, so callers
    * must handle it.
    */
   public final IMetricDataManager getMetricDataManager() throws ConnectionException
   {
      return fHelper.getMetricDataManager();
   }

   public final IMetricGroupManager getMetricGroupManager() throws ConnectionException
   {
      return fHelper.getMetricGroupManager();
   }

   public final IMetricPathManager getMetricPathManager() throws ConnectionException
   {
      return fHelper.getMetricPathManager();
   }

   public IEventManager getEventManager() throws ConnectionException
   {
      return fHelper.getEventManager();
   }

   public final SessionToken getSessionToken()
   {
      return fHelper.getSessionToken();
   }

   public IModuleFeedbackChannel getFeedback()
   {
      return fHelper.getFeedback();
   }

   /**
    * The varargs arrive as an array and are handed on as that same array; the boolean returned is
    * the delegate's result.
    */
   public boolean addTrackedFigure(Figure ... figures)
   {
      return fHelper.addTrackedFigure(figures);
   }

   public IGenericServices getGenericServices()
   {
      return fHelper.getGenericServices();
   }

   public String convertClearTextToRegex(String clearText)
   {
      return fHelper.convertClearTextToRegex(clearText);
   }

   public Icon getIconForItem(IThornhillItem item)
   {
      return fHelper.getIconForItem(item);
   }

   public String toString()
   {
      return fHelper.toString();
   }

   public boolean addQueryNotification(AQueryNotification notification)
   {
      return fHelper.addQueryNotification(notification);
   }

   public boolean addCloseable(ICloseable closeable)
   {
      return fHelper.addCloseable(closeable);
   }

   public boolean addAsyncMetricDataResultSet(AsyncMetricDataResultSet resultSet)
   {
      return fHelper.addAsyncMetricDataResultSet(resultSet);
   }

   public void closeQueries()
   {
      fHelper.closeQueries();
   }

   /**
    * Returns once the delegate returns, and any InterruptedException from the delegate propagates
    * to the caller.
    */
   public void executeAsync(Runnable run) throws InterruptedException
   {
      fHelper.executeAsync(run);
   }

   public void clearAsyncQueue()
   {
      fHelper.clearAsyncQueue();
   }

   /**
    * teardown and reset act on the same helper reference that was passed to the constructor, so
    * they affect any other holder of that helper.
    */
   public void teardown()
   {
      fHelper.teardown();
   }
   
   public void reset()
   {
      fHelper.reset();
      
   }
}
