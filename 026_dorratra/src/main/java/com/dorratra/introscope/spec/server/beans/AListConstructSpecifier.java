package com.dorratra.introscope.spec.server.beans;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Common implementation for boolean list forms of a {@link IConstructSpecifier}
 * set like {@link BooleanAndConstructSpecifier} or
 * {@link BooleanOrConstructSpecifier}.
 * 
 */
abstract class AListConstructSpecifier implements IConstructSpecifier, Externalizable {

  /**
   * This is null after the no-arg constructor until readExternal runs. Subclasses iterate it
   * without a null check.
   */
  protected IConstructSpecifier[] fSpecifiers;

  public AListConstructSpecifier() {
  }

  public AListConstructSpecifier(IConstructSpecifier[] constructSpecs) {
    fSpecifiers = constructSpecs;
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // The whole array is written as one object, so every element specifier must itself be
    // serializable.
    out.writeObject(fSpecifiers);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    fSpecifiers = (IConstructSpecifier[]) in.readObject();
  }
}
