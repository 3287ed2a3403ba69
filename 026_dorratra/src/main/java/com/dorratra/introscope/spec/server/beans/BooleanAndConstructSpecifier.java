package com.dorratra.introscope.spec.server.beans;

/**
 * A special case of {@link IConstructSpecifier} that simply return true if
 * every one of the {@link IConstructSpecifier}s in its list returns true.
 * 
 * @see AListConstructSpecifier
 * 
 */
public class BooleanAndConstructSpecifier extends AListConstructSpecifier {

  private static final long serialVersionUID = 2102388831877717072L;

  public BooleanAndConstructSpecifier() {
    super();
  }

  public BooleanAndConstructSpecifier(IConstructSpecifier... constructSpecifiers) {
    super(constructSpecifiers);
  }

  @Override
  public boolean matchesTrackedConstruct(IConstruct construct) {
    // Stops at the first specifier that rejects. An empty list accepts every construct. A null
    // array, as after the no-arg constructor, throws NullPointerException.
    for (int i = 0; i < fSpecifiers.length; i++) {
      if (!fSpecifiers[i].matchesTrackedConstruct(construct)) {
        return false;
      }
    }
    return true;
  }

}
