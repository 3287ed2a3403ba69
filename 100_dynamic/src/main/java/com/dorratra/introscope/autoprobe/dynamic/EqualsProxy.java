/*
 * Wraps an object so that two wrappers compare equal when their delegates have the same class name
 * and every public no-argument method whose name begins with get returns matching results on both.
 * equals finds each such method on this delegate by reflection, looks up the same-named method on
 * the other delegate, and invokes both. Results that are both null match. Method-matcher results
 * are compared only by class name through isMethodMatcherEqual. All other results use their own
 * equals.
 */
package com.dorratra.introscope.autoprobe.dynamic;

import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;

import java.lang.reflect.Method;

/**
 * Compares two delegates of the same class by the results of their getter
 * methods.
 */
public class EqualsProxy
{

	private Object	delegate;

  private final static String kGetter = "get";
  private final static Object[] kEmptyObjArray = new Object[0];

  public EqualsProxy( Object newDelegate )
	{
		delegate = newDelegate;
	}

	public Object getDelegate()
	{
		return delegate;
	}
	
	public boolean equals( Object obj )
	{
		EqualsProxy other = (EqualsProxy) obj;
		
    Object otherDelegate = other.getDelegate();
    
    // Class names are compared rather than Class objects, so delegates of same-named classes from
    // different class loaders can still be compared. Each getter is then resolved separately on
    // the other delegate's class.
    if (!delegate.getClass().getName().equals( otherDelegate.getClass().getName() ) ) { return false; }

    Method[] myMethods = delegate.getClass().getMethods();

    for ( int i = 0; i < myMethods.length; i++ )
    {
      Method myMethod = myMethods[i];
      // Every public method whose name starts with "get" and takes no arguments is called,
      // including inherited ones such as getClass.
      if ( myMethod.getName().startsWith( kGetter ) && myMethod.getParameterTypes().length == 0 )
      {
        try
        {
          Method otherMethod = otherDelegate.getClass().getMethod( myMethod.getName(), myMethod.getParameterTypes() );
          Object myResult = myMethod.invoke(delegate, kEmptyObjArray);
          Object otherResult = otherMethod.invoke(otherDelegate, kEmptyObjArray);

          // A null and a non-null result differ by reference and fail, while two nulls pass.
          if (myResult == null || otherResult == null)
          {
            if (myResult != otherResult) { return false; }
          }
          else if (myResult instanceof IMethodMatcher)
          {
            // Matchers are not compared with their own equals. Two matchers count as equal
            // whenever their runtime class names agree, whatever their settings.
            if (!isMethodMatcherEqual((IMethodMatcher) myResult, (IMethodMatcher) otherResult)) 
            { 
              return false; 
            }
          }
          else
          {
            if (!myResult.equals(otherResult)) { return false; }
          }
        }
        catch ( Exception e )
        {
          // A getter that throws makes the two proxies unequal.
          e.printStackTrace();
          return false;
        }

      }
    }

    // Reached when every getter matched, and also when the class has no qualifying getters.
    return true;
	}

  /**
   * Treats two method matchers as equal if and only if their runtime classes have the same fully
   * qualified name.
   */
  private boolean isMethodMatcherEqual(IMethodMatcher myMethodMatcher, IMethodMatcher otherMethodMatcher)
  {
    if (!myMethodMatcher.getClass().getName().equals(otherMethodMatcher.getClass().getName())) 
    {
      return false;
    }

    return true;
  }

}
