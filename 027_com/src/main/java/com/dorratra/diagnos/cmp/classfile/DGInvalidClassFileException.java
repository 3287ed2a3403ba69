/*
 * Reports an invalid class file, either with caller-supplied messages or, from the no-argument
 * constructor, with one fixed text used for both.
 */
package com.dorratra.diagnos.cmp.classfile;

import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

public class DGInvalidClassFileException extends DGClassLoadingException {
  private static final long serialVersionUID = -1451606705173830128L;
  private static final String kInvalidClassFileMessage = "Invalid class file";
  
  public DGInvalidClassFileException() {
    this(kInvalidClassFileMessage,new SimpleLocalizableMessage(kInvalidClassFileMessage));
  }

  /**
   * Lets callers give a more specific reason than the default.
   */
  public DGInvalidClassFileException(String aInternalMessage, ILocalizableMessage aPublicMessage) {
    super(aInternalMessage, aPublicMessage);
  }
}
