package com.dorratra.introscope.api.instrument.attach.transformers;

import java.lang.instrument.Instrumentation;
import java.util.Map;
import java.util.Set;

public class BootstrapOpenPackages {
    /**
     * Opens java.lang, java.lang.reflect and jdk.internal.reflect in java.base to this class's
     * module so its code can reflect into them. Nothing is exported, read or provided.
     */
    public static void doBootstrapOpening(Instrumentation instrumentation) {
        Module src = ModuleLayer.boot().findModule("java.base").get();
        Module t = BootstrapOpenPackages.class.getModule();
        // this method adds specified modules/packages to module being redefined.  It doesn't redefined the module name itself.
        instrumentation.redefineModule(src, Set.of(), Map.of(),
                Map.of("java.lang", Set.of(t), "java.lang.reflect", Set.of(t), "jdk.internal.reflect", Set.of(t)), Set.of(),
                Map.of());
    }
}
