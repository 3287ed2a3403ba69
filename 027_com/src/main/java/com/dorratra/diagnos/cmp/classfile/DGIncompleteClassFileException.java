/*
 * Thrown for an incomplete class file; it takes no arguments and pairs fixed internal text with
 * the incomplete-class-file public key.
 */
package com.dorratra.diagnos.cmp.classfile;

import com.dorratra.util.text.SimpleLocalizableMessage;

public class DGIncompleteClassFileException extends DGClassLoadingException {
  private static final long serialVersionUID = -9124721330290916812L;
  private static final String kIncompleteClassFileMessage = "Incomplete class file";

  public DGIncompleteClassFileException() {
    super(kIncompleteClassFileMessage, new SimpleLocalizableMessage("Diagnos_Exception_Incomplete_Class_File"));
  }
}
