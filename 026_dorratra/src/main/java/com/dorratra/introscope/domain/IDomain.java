/*
 * Contract for a named domain in a tree that exposes its parent, children and slash-joined full
 * name, and tests whether it contains another domain.
 */
package com.dorratra.introscope.domain;

import com.dorratra.introscope.resource.IResource;

public interface IDomain
    extends IResource
{
    final static IDomain[] kZeroLengthIDomainArray = new IDomain[ 0 ];

    public final static String kSAPDomain = "SAPDomain";

    public boolean IDomain_contains( IDomain targetDomain );

    public IDomain[] IDomain_getChildren();

    public IDomain IDomain_getParent();

    public String IDomain_getName();

    public String IDomain_getFullName();
}
