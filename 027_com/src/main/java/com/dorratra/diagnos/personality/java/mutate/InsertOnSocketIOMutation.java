package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.InsertOnSocketIOTransformation;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.util.classfile.IModeledMethod;

import java.io.IOException;

public final class InsertOnSocketIOMutation extends AJavaMethodMutation {
	private final InsertOnSocketIOTransformation fTransform;
	private int parameterChoice;
	
	/**
	 * Takes the given transform and the given target method and
	 * creates a mutation for it.
	 * 
	 * @param cfg compiler configuration. Not <code>null</code>.
	 * @param mutatorFV The mutator factory and validator
	 * @param transform the directives for the transform. Not <code>null</code>.
	 * @param targetMethod the method to be mutated. Not <code>null</code>.
	 */
	public InsertOnSocketIOMutation(DGCompilerSettings cfg, IClassMutator mutatorFV, InsertOnSocketIOTransformation transform, IModeledMethod targetMethod) {
		super(cfg, mutatorFV, targetMethod);
		fTransform = transform;
		parameterChoice = getParameterChoice(targetMethod);
	}
	
	/**
	 * Determine the first parameter choice.
	 * 
	 * @param targetMethod Not <code>null</code>.
	 * 
	 * @return the code for the byte buffer parm choice.
	 */
	private int getParameterChoice(IModeledMethod targetMethod) { 
        // The signature has the form "(params)R". Dropping the first character and the last two
        // leaves the parameter list, e.g. "([BII)V" gives "[BII". This relies on a one-character
        // return type.
        String compare = ""+targetMethod.getSignature();
        compare = compare.substring(1, compare.length()-2);
        // 1 for (byte[]), 2 for (int), 3 for (byte[], int, int), and -1 for any other parameter
        // list.
        if("[B".equals(compare)) return 1;
        if("I".equals(compare)) return 2;
        if("[BII".equals(compare)) return 3;
		return -1;
	}

	@Override
	protected void doMutate(DGMethod target) throws DGClassModificationException, IOException {
        // Methods whose names start with "read" get the read insertion, which ignores
        // parameterChoice. All others get the write insertion.
        if(target.getName().startsWith("read")) {
			target.insertStaticMethodAtSocketRead(fTransform.getInsertionMethod().toString());
		} else {
			target.insertStaticMethodAtSocketWrite(fTransform.getInsertionMethod().toString(), parameterChoice);
		}
	}
}
