/*
 * Reports an invalid class-file version; for major 52 and minor 0 the internal text is "Invalid
 * class file version 52.0", and both numbers go to the formatted public message as strings.
 */
package com.dorratra.diagnos.cmp.classfile;

import com.dorratra.util.text.FormattedLocalizableMessage;

public class DGInvalidVersionException extends DGClassLoadingException {
  private static final long serialVersionUID=-3531214825818534828L;
  private static final String kInvalidVersionPrefix = "Invalid class file version ";
  private static final String kInvalidVersionSeparator = ".";

  public DGInvalidVersionException(int versionMajor, int versionMinor) {
    super(kInvalidVersionPrefix + versionMajor + kInvalidVersionSeparator + versionMinor, new FormattedLocalizableMessage("Diagnos_Exception_Invalid_Version", String.valueOf(versionMajor), false, String.valueOf(versionMinor), false));

  }
}
