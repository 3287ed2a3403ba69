/*
 * Reports a bad method descriptor as a DGParserException; the method name fills the formatted
 * public message, while the internal text stays fixed.
 */
package com.dorratra.diagnos.cmp.classfile;

import com.dorratra.diagnos.cmp.directives.parser.DGParserException;
import com.dorratra.util.text.FormattedLocalizableMessage;

public class DGInvalidDescriptorException extends DGParserException {

  private static final long serialVersionUID = -5619115010751585375L;
  private static final String kInternalMessage = "An invalid method descriptor was supplied";

  public DGInvalidDescriptorException(String methodName) {
    super(kInternalMessage, new FormattedLocalizableMessage("Diagnos_Parsing_Invalid_Method_Descriptor_Key", methodName));
  }

}
