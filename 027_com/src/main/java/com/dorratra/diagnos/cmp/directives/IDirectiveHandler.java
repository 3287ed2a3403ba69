/*
 * Callbacks from DirectivesFileParser: one for every raw line, then one for each directive line.
 */
package com.dorratra.diagnos.cmp.directives;

public interface IDirectiveHandler {
    void IDirectiveHandler_handleTextLine(String textLine);
    void IDirectiveHandler_handleDirective(String directive);
}
