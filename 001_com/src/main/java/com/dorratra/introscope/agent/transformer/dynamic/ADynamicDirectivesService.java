/*
 * Serves dynamic directives from a fixed list of directories given at construction, creating any
 * that are missing. Adding a directive collection passes each directory to the caller's callback
 * in order and reports result code 0. The per-label and per-id requests do no work and answer with
 * code 102.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.util.AgentFileUtil;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.ALocalizableException;

import java.io.File;
import java.io.IOException;

public class ADynamicDirectivesService implements IDynamicDirectivesService {
    String[] directories;

    /**
     * A placeholder child name is appended so that the parent taken in checkExistDirectory is the
     * configured directory itself; a null array throws here.
     */
    public ADynamicDirectivesService(IAgent agent, String[] input) {
        directories = input;
        for (int i = 0; i < directories.length; i++) {
            checkExistDirectory(directories[i] + File.separator + "dummy");
        }
    }

    /**
     * Creates the parent directory and any missing ancestors only when it is absent, then adjusts
     * the group permissions and owner of that directory.
     */
    private void checkExistDirectory(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
            AgentFileUtil.fixGroupPermissionsAndOwner(parent);
        }
    }

    @Override
    public void getDynamicInstrumentationPBD(IDynamicInstrumentationListener listener, String label, boolean permanentOnly,
            IDynamicInstrumentationService dynamicInstrumentationService, IClassSchemaPolicy policy,
            IModuleFeedbackChannel feedback) {
        // The label, permanentOnly flag and policy are ignored, and the listener receives the
        // result before this method returns.
        listener.deliverResult(new DynamicDirectivesResult(102));

    }

    @Override
    public DynamicDirectivesResult addDynamicDirectiveCollection(IDynamicInstrumentationService dynamicInstrumentationService,
            IClassSchemaPolicy policy, IDynamicDirectivesServiceCallback collectionCallback,
            IModuleFeedbackChannel feedback) throws ALocalizableException, IOException {
        // Directories go to the callback in constructor order; an empty array adds nothing and
        // still reports 0.
        for (int i = 0; i < directories.length; i++) {
            collectionCallback.addToCollection(directories[i]);
        }
        return new DynamicDirectivesResult(0);
    }

    @Override
    public DynamicDirectivesResult addDynamicInstrumentationDirective(int id,
            IDynamicInstrumentationService dynamicInstrumentationService, IClassSchemaPolicy policy,
            IDynamicDirectivesServiceCallback collectionCallback, IModuleFeedbackChannel feedback) {

        // id is not looked up, so every call returns the same code.
        return new DynamicDirectivesResult(
                102);
    }

}
