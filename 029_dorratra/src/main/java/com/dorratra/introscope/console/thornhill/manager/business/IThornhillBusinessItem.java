/*
 * Contract for business items that expose a relative path string; both metrics and metric paths
 * implement it.
 */
package com.dorratra.introscope.console.thornhill.manager.business;

public interface IThornhillBusinessItem
{   
    public String getRelativePath();
}
