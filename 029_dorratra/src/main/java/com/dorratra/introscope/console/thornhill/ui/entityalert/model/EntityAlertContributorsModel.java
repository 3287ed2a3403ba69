/*
 * Keeps one contributor alert model per metric of an entity type, in the order
 * KContributingAlertMetrics returns, and exposes them as a Swing ListModel. List-data listeners
 * are accepted and dropped, so observers hear about changes only through the AAlertModel
 * listeners, which addModelListener also spreads to every contributor and its thresholds. Most
 * operations look contributors up by metric name, and the dirty checks compare this set with
 * another one by those names.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

public class EntityAlertContributorsModel extends AAlertModel
  implements ListModel
{
  private List<EntityAlertContributorModel> fContributingAlerts;

  public EntityAlertContributorsModel(EntityAlertEntityType entityType)
  {
    this.fContributingAlerts = new ArrayList();

    for (String metricName : KContributingAlertMetrics.getMetrics(entityType))
      this.fContributingAlerts.add(new EntityAlertContributorModel(metricName, entityType));
  }

  /**
   * Copies each contributor through its copy constructor, so the two lists share no contributor or
   * threshold objects.
   */
  public EntityAlertContributorsModel(EntityAlertContributorsModel copy)
  {
    this.fContributingAlerts = new ArrayList();

    for (int i = 0; i < copy.getSize(); i++)
      this.fContributingAlerts.add(new EntityAlertContributorModel((EntityAlertContributorModel)copy.getElementAt(i)));
  }

  /**
   * Order-sensitive: the same contributors in another order compare unequal.
   */
  public boolean equals(Object obj)
  {
    if (this == obj) return true;
    if (!(obj instanceof EntityAlertContributorsModel)) return false;

    EntityAlertContributorsModel copy = (EntityAlertContributorsModel)obj;

    if (getSize() != copy.getSize()) return false;

    for (int i = 0; i < getSize(); i++) {
      if (!getElementAt(i).equals(copy.getElementAt(i))) return false;
    }

    return true;
  }

  public int hashCode()
  {
    int result = 1;
    for (int i = 0; i < getSize(); i++) {
      result = 31 * result + getElementAt(i).hashCode();
    }
    return result;
  }

  public int getSize()
  {
    return this.fContributingAlerts.size();
  }

  public Object getElementAt(int index)
  {
    return this.fContributingAlerts.get(index);
  }

  public void setElementAt(int index, EntityAlertContributorModel contrib)
  {
    this.fContributingAlerts.set(index, contrib);
  }

  /**
   * Listeners are not stored, so list views get no ListDataEvents from this model.
   */
  public void addListDataListener(ListDataListener l)
  {
  }

  public void removeListDataListener(ListDataListener l)
  {
  }

  /**
   * Does nothing, and sends no notices, when the metric is unknown or its alert is not defined.
   */
  public void clearAlert(String metricName, boolean disable)
  {
    EntityAlertContributorModel contributingAlert = getContributingAlert(metricName);
    if ((contributingAlert == null) || (!contributingAlert.isAlertDefined())) return;

    notifyModelPreChange();
    contributingAlert.clearAlert(disable);
    notifyModelChanged();
  }

  /**
   * Changes only the flags, sending no notice from this model or its contributors.
   */
  public void disableAllAlerts(boolean disable)
  {
    for (EntityAlertContributorModel contributingAlert : this.fContributingAlerts)
      contributingAlert.disableAlert(disable);
  }

  /**
   * Notifies once around the whole batch, and only when at least one contributor is defined;
   * undefined ones are left as they are.
   */
  public void clearAllAlerts()
  {
    if (!isAlertDefined()) return;

    notifyModelPreChange();
    for (EntityAlertContributorModel contributingAlert : this.fContributingAlerts) {
      if (contributingAlert.isAlertDefined()) {
        contributingAlert.clearAlert(false);
      }
    }
    notifyModelChanged();
  }

  public boolean isAlertDefined()
  {
    for (EntityAlertContributorModel contributingAlert : this.fContributingAlerts) {
      if (contributingAlert.isAlertDefined())
        return true;
    }
    return false;
  }

  public boolean isAlertDefined(String metricName)
  {
    EntityAlertContributorModel contributingAlert = getContributingAlert(metricName);
    if (contributingAlert == null) return false;

    return contributingAlert.isAlertDefined();
  }

  /**
   * Passes a null error, so only the result matters and no error details are recorded.
   */
  public boolean isValid()
  {
    for (EntityAlertContributorModel contributingAlert : this.fContributingAlerts) {
      if (!contributingAlert.validate(null)) return false;
    }
    return true;
  }

  /**
   * Linear search returning the first contributor with that name, or null when none matches.
   */
  public EntityAlertContributorModel getContributingAlert(String metricName)
  {
    for (EntityAlertContributorModel contributingAlert : this.fContributingAlerts) {
      if (contributingAlert.getMetricName().equals(metricName)) return contributingAlert;
    }
    return null;
  }

  public void addModelListener(AAlertModelListener listener)
  {
    super.addModelListener(listener);
    for (EntityAlertContributorModel contributingAlert : this.fContributingAlerts)
      contributingAlert.addModelListener(listener);
  }

  /**
   * Pairs contributors by metric name, not by position; each pair is judged by
   * EntityAlertContributorModel.isDirty.
   */
  public boolean isDirty(EntityAlertContributorsModel contributingAlerts)
  {
    for (EntityAlertContributorModel contributingAlert : this.fContributingAlerts) {
      if (contributingAlert.isDirty(contributingAlerts.getContributingAlert(contributingAlert.getMetricName()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * True only when one contributor is both changed and valid on its own, so one invalid edit does
   * not hide a valid one.
   */
  public boolean hasValidDirtyAlert(EntityAlertContributorsModel contributingAlerts)
  {
    for (EntityAlertContributorModel contributingAlert : this.fContributingAlerts) {
      if ((contributingAlert.isDirty(contributingAlerts.getContributingAlert(contributingAlert.getMetricName()))) && 
        (contributingAlert.validate(null))) {
        return true;
      }
    }
    return false;
  }
}
