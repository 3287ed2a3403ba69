/*
 * Parses method names, descriptors, package names, class names and identifiers through the class
 * file name types. It checks the values they expose and the exact exception type each bad input
 * raises. A third test goes through the JavaClassSchemaPolicy singleton to turn dotted directive
 * names into class file form, then checks loose method matching and the container-prefix helpers
 * of NameUtilities. assertRejected wraps each parse in the small Parse interface and demands the
 * exact exception class.
 */
package com.dorratra.util.classfile.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.ClassFileUtilities;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidIdentifierException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.InvalidPackageNameException;
import com.dorratra.util.classfile.NameUtilities;

import org.junit.Test;

/**
 * The class file names and descriptors that directives and the bytecode compiler are parsed into.
 */
public class ClassFileNamesTest {

    @Test
    public void validNamesAndDescriptorsParse() throws Exception {
        // The descriptor has two parameters, a String array and an int, and V marks a void return.
        MethodName main = MethodName.getMethodNameWithDescriptor("main([Ljava/lang/String;I)V");
        assertEquals("main", main.getNameString());
        IMethodSignature signature = main.getSignature();
        assertEquals(2, signature.getParameterCount());
        // The signature string uses source form, with dots and [], not descriptor form.
        assertEquals("java.lang.String[]", signature.getParameterSignatureByIndex(0).getSignatureString());
        assertTrue(signature.getReturnSlotSignature().isVoid());
        // <init> is accepted as a method name, unlike the other angle-bracket name refused below.
        assertEquals("<init>()V", MethodName.getMethodName("<init>()V").getNameAndSignatureString());
        // A package name given with dots is stored with slashes.
        assertEquals("java/lang", PackageName.getPackageName("java.lang").getName());
        // package-info contains a hyphen and is still accepted as a class name.
        ClassFileValidationUtilities.validateFullyQualifiedSlashSeparatedClassName("com/foo/package-info");
        // The characters $ and _ are legal in an identifier, including as its first character.
        ClassFileValidationUtilities.validateCoreJavaIdentifier("$flag_1");
    }

    @Test
    public void invalidNamesAndDescriptorsAreRejected() throws Exception {
        // A dot is not allowed inside a method name.
        assertRejected(InvalidMethodNameException.class, () -> MethodName.getMethodName("fo.o(I)V"));
        // <foo> is refused, although <init> above is taken.
        assertRejected(InvalidMethodNameException.class, () -> MethodName.getMethodName("<foo>"));
        // getMethodNameWithDescriptor requires a descriptor, so a bare name is refused.
        assertRejected(InvalidMethodDescriptorException.class, () -> MethodName.getMethodNameWithDescriptor("foo"));
        // The parameter list is never closed.
        assertRejected(InvalidMethodDescriptorException.class, () -> new ClassFileMethodDescriptor("(I"));
        // V is valid only as a return type, not as a parameter.
        assertRejected(InvalidMethodDescriptorException.class, () -> new ClassFileMethodDescriptor("(V)V"));
        // Class names inside descriptors must be slash-separated.
        assertRejected(InvalidMethodDescriptorException.class, () -> new ClassFileMethodDescriptor("(Ljava.lang.String;)V"));
        // An empty segment between two separators is refused.
        assertRejected(InvalidPackageNameException.class, () -> PackageName.getPackageName("java//lang"));
        assertRejected(InvalidClassNameException.class,
            () -> ClassFileValidationUtilities.validateFullyQualifiedSlashSeparatedClassName("java/"));
        // An identifier cannot start with a digit.
        assertRejected(InvalidIdentifierException.class, () -> ClassFileValidationUtilities.validateCoreJavaIdentifier("1flag"));
    }

    @Test
    public void directiveNamesParseAndMatchLoosely() throws Exception {
        // The policy comes from a static accessor and is cast to the concrete class to reach its
        // directive-parsing methods.
        JavaClassSchemaPolicy policy = (JavaClassSchemaPolicy) JavaClassSchemaPolicy.getJavaClassSchemaPolicy();
        FullyQualifiedMethodName method = policy.getFullyQualifiedMethodNameWithDescriptor("a.b.Hook.done(Ljava/lang/Object;)V");
        // the form DGMethod splits at the last '.': class in class file form, then name and descriptor
        assertEquals("a/b/Hook.done(Ljava/lang/Object;)V", method.toString());
        // A field prints as class, dot, field name, colon and descriptor, with the class in
        // slashes.
        assertEquals("java/lang/System.out:Ljava/io/PrintStream;",
            policy.getFullyQualifiedFieldNameWithDescriptor("java.lang.System.out", policy.getSlotSignature("Ljava/io/PrintStream;")).toString());
        // The dotted and slashed spellings give equal ClassName values.
        assertEquals(policy.getClassName("java.lang.String"), ClassName.getClassName("java/lang/String"));
        // a name without signature matches every overload, one with a signature only its own
        IMethodName withSignature = MethodName.getMethodNameWithDescriptor("run(I)V");
        assertTrue(ClassFileUtilities.looselyMatches(policy.getMethodName("run"), withSignature));
        assertTrue(ClassFileUtilities.looselyMatches(policy.getMethodName("run(I)V"), withSignature));
        // J (long) and I (int) differ, so the two signatures do not match.
        assertFalse(ClassFileUtilities.looselyMatches(policy.getMethodName("run(J)V"), withSignature));
        // skip lists hold names without their container, in class file form
        assertEquals("java/lang/String", ClassFileUtilities.filterForClasses("[rt.jar]java.lang.String"));
        // The container is the text between the leading brackets.
        assertEquals("rt.jar", NameUtilities.parseContainerName("[rt.jar]java/lang/String"));
        // The package comes back dotted, without the container and the class name.
        assertEquals("java.lang", NameUtilities.parsePackageName("[rt.jar]java/lang/String"));
        // An array descriptor also begins with [ but has no closing bracket, so no container end
        // is found.
        assertEquals(-1, NameUtilities.findContainerEndIndex("[Ljava/lang/String;"));
        // The name has no dot before the method, so there is no class part to split off.
        assertRejected(InvalidMethodNameException.class, () -> policy.getFullyQualifiedMethodNameWithDescriptor("done(I)V"));
    }

    private interface Parse {
        void run() throws ClassFileException;
    }

    /**
     * fail throws an AssertionError, which is not a ClassFileException, so it escapes the catch
     * and fails the test.
     */
    private static void assertRejected(Class<? extends ClassFileException> expected, Parse parse) {
        try {
            parse.run();
            fail("accepted, expected " + expected.getSimpleName());
        } catch (ClassFileException e) {
            // The classes are compared exactly, so a subclass of the expected exception does not
            // pass.
            assertEquals(expected, e.getClass());
        }
    }
}
