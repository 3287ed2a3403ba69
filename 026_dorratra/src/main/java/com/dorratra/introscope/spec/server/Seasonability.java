package com.dorratra.introscope.spec.server;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The Seasonability object stores the information for a seasonability specification.
 * 
 */
public class Seasonability implements Externalizable {

  /**
   * Type codes are stored and transferred as given and are never checked against these values.
   */
  public static final int SEASONABILITY_TYPE_NONE = 0;
  public static final int SEASONABILITY_TYPE_DAILY = 1;
  public static final int SEASONABILITY_TYPE_WEEKLY = 2;
  public static final int SEASONABILITY_TYPE_MONTHLY = 3;

  /**
   * Seasonability type, one of the SEASONABILITY_TYPE constants.
   */
  private int seasonabilityType = SEASONABILITY_TYPE_NONE;

  /**
   * Seasonability weight. This aids in setting the internal computation window for the server.
   */
  private int weight = 0;

  /**
   * Seasonability for last. This potentially modifies the computation length for the server.
   */
  private int forLast = 0;

  /**
   * Constructor for Seasonability. This sets the most common/default state of a new seasonability object.
   */
  public Seasonability () {
    // Public no-arg constructor required by Externalizable. The fields keep their defaults: type
    // NONE, weight 0, forLast 0.
    super();
  }
  
  /**
   * Copies all three fields, so the copy is independent of the original.
   */
  public Seasonability (Seasonability toClone) {
    super();
    this.seasonabilityType = toClone.seasonabilityType;
    this.weight = toClone.weight;
    this.forLast = toClone.forLast;
  }

  /**
   * Simple constructor to set all internal parameters. 
   * 
   * @param seasonabilityType
   * @param weight
   * @param forLast
   */
  public Seasonability(int seasonabilityType, int weight, int forLast) {
    this.seasonabilityType = seasonabilityType;
    this.weight = weight;
    this.forLast = forLast;
  }

  /**
   * Getter for seasonabilityType.  Used by clients and servers to determine if this instance is a daily,
   * weekly, or monthly seasonability configuration.  Otherwise, this is default in an uninitialized stated
   * set as 'none.'
   */
  public int getSeasonabilityType() {
    return seasonabilityType;
  }

  /**
   * Setter for the seasonabilityType.  This determines if this instance is a daily, weekly, or monthly 
   * seasonability configuration.  
   */
  public void setSeasonabilityType(int seasonabilityType) {
    this.seasonabilityType = seasonabilityType;
  }

  /**
   * Getter for weight.  Used by clients and servers to determine how much weight is given to this instance.
   */
  public int getWeight() {
    return weight;
  }

  /**
   * Setter for the weight.  This determines how much weight is given to this instance.
   */
  public void setWeight(int weight) {
    this.weight = weight;
  }

  /**
   * Getter for forLast.  Used by clients and servers to determine how many buckets are configured to be kept
   * for this particular instance of seasonability.
   */
  public int getForLast() {
    return forLast;
  }

  /**
   * Setter for the forLast.  This keeps track for buckets for this instance of seasonability.
   */
  public void setForLast(int forLast) {
    this.forLast = forLast;
  }

  /* (non-Javadoc)
   * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // Field order here must match readExternal exactly, since the fields are written as three
    // untagged ints.
    out.writeInt(this.seasonabilityType);
    out.writeInt(this.weight);
    out.writeInt(this.forLast);
  }

  /* (non-Javadoc)
   * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
   */
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    this.seasonabilityType = in.readInt();
    this.weight = in.readInt();
    this.forLast = in.readInt();
  }
}
