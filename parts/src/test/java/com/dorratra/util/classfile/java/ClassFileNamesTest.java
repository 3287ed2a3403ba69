package com.dorratra.util.classfile.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidIdentifierException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.InvalidPackageNameException;

import org.junit.Test;

/**
 * The class file names and descriptors that directives and the bytecode compiler are parsed into.
 */
public class ClassFileNamesTest {

    @Test
    public void validNamesAndDescriptorsParse() throws Exception {
        MethodName main = MethodName.getMethodNameWithDescriptor("main([Ljava/lang/String;I)V");
        assertEquals("main", main.getNameString());
        IMethodSignature signature = main.getSignature();
        assertEquals(2, signature.getParameterCount());
        assertEquals("java.lang.String[]", signature.getParameterSignatureByIndex(0).getSignatureString());
        assertTrue(signature.getReturnSlotSignature().isVoid());
        assertEquals("<init>()V", MethodName.getMethodName("<init>()V").getNameAndSignatureString());
        assertEquals("java/lang", PackageName.getPackageName("java.lang").getName());
        ClassFileValidationUtilities.validateFullyQualifiedSlashSeparatedClassName("com/foo/package-info");
        ClassFileValidationUtilities.validateCoreJavaIdentifier("$flag_1");
    }

    @Test
    public void invalidNamesAndDescriptorsAreRejected() throws Exception {
        assertRejected(InvalidMethodNameException.class, () -> MethodName.getMethodName("fo.o(I)V"));
        assertRejected(InvalidMethodNameException.class, () -> MethodName.getMethodName("<foo>"));
        assertRejected(InvalidMethodDescriptorException.class, () -> MethodName.getMethodNameWithDescriptor("foo"));
        assertRejected(InvalidMethodDescriptorException.class, () -> new ClassFileMethodDescriptor("(I"));
        assertRejected(InvalidMethodDescriptorException.class, () -> new ClassFileMethodDescriptor("(V)V"));
        assertRejected(InvalidMethodDescriptorException.class, () -> new ClassFileMethodDescriptor("(Ljava.lang.String;)V"));
        assertRejected(InvalidPackageNameException.class, () -> PackageName.getPackageName("java//lang"));
        assertRejected(InvalidClassNameException.class,
            () -> ClassFileValidationUtilities.validateFullyQualifiedSlashSeparatedClassName("java/"));
        assertRejected(InvalidIdentifierException.class, () -> ClassFileValidationUtilities.validateCoreJavaIdentifier("1flag"));
    }

    private interface Parse {
        void run() throws ClassFileException;
    }

    private static void assertRejected(Class<? extends ClassFileException> expected, Parse parse) {
        try {
            parse.run();
            fail("accepted, expected " + expected.getSimpleName());
        } catch (ClassFileException e) {
            assertEquals(expected, e.getClass());
        }
    }
}
