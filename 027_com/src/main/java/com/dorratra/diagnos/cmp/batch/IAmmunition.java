package com.dorratra.diagnos.cmp.batch;

/**
 * Tag interface for ammunition objects.
 * 
 */
public interface IAmmunition {
}
