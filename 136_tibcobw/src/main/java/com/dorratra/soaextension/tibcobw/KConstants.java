package com.dorratra.soaextension.tibcobw;

/**
 * Constants of the BusinessWorks extension.
 */
public interface KConstants {
}
