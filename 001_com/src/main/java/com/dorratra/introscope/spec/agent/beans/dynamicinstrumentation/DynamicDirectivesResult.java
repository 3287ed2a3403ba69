/*
 * Result that adds two directive collections, a list of PBD lines and a label to the inherited
 * result data. When externalized, all of these are written after the inherited fields. The copy
 * constructor and importAll merge another result's data into this one.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DynamicDirectivesResult
    extends DynamicInstrumentationResult {

  private Collection dynamicDirectiveCollection;
  private Collection checkedDynamicDirectiveCollection;
  /**
   * Starts empty, and readExternal replaces the list object itself with the deserialized one.
   */
  private List<String> pbd = new ArrayList<String>();
  private String label;

  public DynamicDirectivesResult() {
    super();
  }

  /**
   * Since pbd starts empty, the copy ends with the same lines as input. Both collections are
   * shared references.
   */
  public DynamicDirectivesResult(DynamicDirectivesResult input) {
    importAll(input);
  }

  public DynamicDirectivesResult(int errorStatus) {
    super(errorStatus);
  }

  public DynamicDirectivesResult(Integer errorStatus) {
    super(errorStatus);
  }

  /**
   * The collections are replaced by the input's references, while PBD lines are appended to the
   * existing ones. Calling this twice with a result holding two lines leaves four.
   */
  public void importAll(DynamicDirectivesResult input) {
    super.importAll(input);
    this.setDynamicDirectiveCollection(input.getDynamicDirectiveCollection());
    this.setCheckdDynamicDirectiveCollection(input.
                                             getCheckedDynamicDirectiveCollection());
    this.pbd.addAll(input.getPbdLines());
  }

  public void readExternal(ObjectInput in) throws IOException,
      ClassNotFoundException {
    super.readExternal(in);
    this.dynamicDirectiveCollection = (Collection) in.readObject();
    this.checkedDynamicDirectiveCollection = (Collection) in.readObject();
    this.pbd = (List) in.readObject();
    this.label = (String) in.readObject();
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    out.writeObject(this.dynamicDirectiveCollection);
    out.writeObject(this.checkedDynamicDirectiveCollection);
    out.writeObject(this.pbd);
    out.writeObject(this.label);
  }

  /**
   * Returns this, typed as the base class, so calls can be chained.
   */
  public DynamicInstrumentationResult setDynamicDirectiveCollection(Collection
      dynamicDirectiveCollection) {
    this.dynamicDirectiveCollection = dynamicDirectiveCollection;
    return this;
  }

  public Collection getDynamicDirectiveCollection() {
    return dynamicDirectiveCollection;
  }

  public void setCheckdDynamicDirectiveCollection(Collection
      checkedDynamicDirectiveCollection) {
    this.checkedDynamicDirectiveCollection = checkedDynamicDirectiveCollection;
  }

  public Collection getCheckedDynamicDirectiveCollection() {
    return checkedDynamicDirectiveCollection;
  }

  public void addPbdLine(String pbdLine) {
    this.pbd.add(pbdLine);
  }

  public void addPbdLines(List<String> pbdLines) {
    this.pbd.addAll(pbdLines);
  }

  /**
   * Returns the live list, so changes made by the caller alter this result.
   */
  public List<String> getPbdLines() {
    return this.pbd;
  }

  // Replaces all PBD lines with the given one
  public void setPbdLine(String pbdLine) {
    this.pbd.clear();
    this.pbd.add(pbdLine);
  }

  /**
   * Clears only the PBD lines and keeps the collections and the label.
   */
  public void setEmpty() {
    this.pbd.clear();
  }

  public void setLabel(String l) {
    this.label = l;
  }

  public String getLabel() {
    return this.label;
  }

}
