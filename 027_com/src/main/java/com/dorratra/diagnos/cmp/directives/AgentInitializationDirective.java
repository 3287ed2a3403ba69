/*
 * Directive that, when applied, adds a new agent-initialization transformation builder to the
 * compiler settings; it carries only the source and line number kept by ADirective.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.transform.builder.AgentInitializationTransformationBuilder;

public final class AgentInitializationDirective extends ADirective {
    public AgentInitializationDirective(String source, int lineNumber) {
        super(source, lineNumber);
    }

    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        builder.addTransformation(new AgentInitializationTransformationBuilder());
    }
}
