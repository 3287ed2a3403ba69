/*
 * A named group of directives, together with the text lines it came from.
 */
package com.dorratra.diagnos.cmp.directives;

import java.util.Iterator;
import java.util.List;

public interface IDirectiveCollection {
    Iterator getDirectives();
    String getName();
    List getText();
}
