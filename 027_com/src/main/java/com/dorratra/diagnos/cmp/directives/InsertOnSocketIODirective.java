/*
 * Pairs a flag name with a socket I/O source method and the method to insert in its place. When
 * applied, it registers an InsertOnSocketIOTransformationBuilder bound to that flag's tracer
 * group, then stamps the group with this directive's source. The private getters exist only to
 * feed applyToSettings.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.transform.builder.InsertOnSocketIOTransformationBuilder;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IMethodName;

public final class InsertOnSocketIODirective extends ADirective {
    private final FlagName fFlagName;
    /**
     * The source method is a name with descriptor taken from the directive's second argument. The
     * insertion method is its fully qualified counterpart, either given explicitly or mapped by
     * the parser.
     */
    private final IMethodName fSourceMethod;
    private final FullyQualifiedMethodName fInsertionMethod;
    
    public InsertOnSocketIODirective(String source, int lineNumber, FlagName flagName, IMethodName sourceMethod, FullyQualifiedMethodName insertionMethod) throws InvalidDirectiveException {
        super(source, lineNumber);

        validateParameters(sourceMethod, insertionMethod);
        
        this.fFlagName = flagName;
        this.fSourceMethod = sourceMethod;
        this.fInsertionMethod = insertionMethod;
    }

    private void validateParameters(IMethodName sourceMethod, FullyQualifiedMethodName insertionMethod) {
    }

    private FlagName getFlagName() {
        return fFlagName;
    }

    private IMethodName getSourceMethod() {
        return fSourceMethod;
    }

    private FullyQualifiedMethodName getInsertionMethod() {
        return fInsertionMethod;
    }
    
    @Override
    protected void applyToSettings(CompilerSettingsBuilder builder) {
        // The group is fetched once, so the transformation builder and the source stamp refer to
        // the same group object.
        TracerGroupBuilder tracerGroupBuilder = builder.getTracerGroupBuilder(getFlagName());
        builder.addTransformation(new InsertOnSocketIOTransformationBuilder(tracerGroupBuilder, getSourceMethod(), getInsertionMethod()));
        tracerGroupBuilder.setSource(getSource());
    }
}
