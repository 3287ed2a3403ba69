package com.dorratra.introscope.spec.server.beans;

/**
 * A special case of {@link IConstructSpecifier} that simply return true if any
 * of the {@link IConstructSpecifier}s in its list returns true.
 * 
 * @see AListConstructSpecifier
 * 
 */
public class BooleanOrConstructSpecifier extends AListConstructSpecifier {

  private static final long serialVersionUID = 668061736950050920L;

  public BooleanOrConstructSpecifier() {
    super();
  }

  public BooleanOrConstructSpecifier(IConstructSpecifier... constructSpecifiers) {
    super(constructSpecifiers);
  }

  @Override
  public boolean matchesTrackedConstruct(IConstruct construct) {
    // Stops at the first specifier that accepts. An empty list, such as one created with no
    // varargs, rejects every construct.
    for (IConstructSpecifier element : fSpecifiers) {
      if (element.matchesTrackedConstruct(construct)) {
        return true;
      }
    }
    return false;
  }

}
