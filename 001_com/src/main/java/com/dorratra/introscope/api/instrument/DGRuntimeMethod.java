/*
 * Adapts a reflective Method to IModeledMethod, including the synthesized <init> and <clinit>
 * Methods that DGRuntimeClass builds for constructors and class initializers. The method name and
 * signature are resolved once in the constructor through MethodName.getMethodNameFast. The other
 * queries read the wrapped Method's name, modifiers, annotations and declared exceptions.
 */
package com.dorratra.introscope.api.instrument;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class DGRuntimeMethod implements IModeledMethod
{
    private IModeledClass modeledClass;
    private IMethodName methodName;
    private final Method fRuntimeMethod;
    private static final String kRemoteException = "java/rmi/RemoteException";
    
    public DGRuntimeMethod(final IModeledClass modeledClass, final Method fRuntimeMethod) throws InvalidMethodDescriptorException, InvalidMethodNameException {
        this.modeledClass = modeledClass;
        this.fRuntimeMethod = fRuntimeMethod;
        // May throw InvalidMethodDescriptorException or InvalidMethodNameException; DGRuntimeClass
        // then traces the failure and skips this method.
        this.methodName = MethodName.getMethodNameFast(fRuntimeMethod, true);
    }
    
    @Override
    public IModeledClass getModeledClass() {
        return this.modeledClass;
    }
    
    @Override
    public IMethodName getMethodName() {
        return this.methodName;
    }
    
    @Override
    public IMethodSignature getSignature() {
        return this.methodName.getSignature();
    }
    
    /**
     * Constructors are recognized by name alone, matching the names DGRuntimeClass gives its
     * synthesized Methods.
     */
    @Override
    public boolean isInstanceConstructor() {
        return this.fRuntimeMethod.getName().equals("<init>");
    }
    
    @Override
    public boolean isClassConstructor() {
        return this.fRuntimeMethod.getName().equals("<clinit>");
    }
    
    @Override
    public boolean isStatic() {
        return Modifier.isStatic(this.fRuntimeMethod.getModifiers());
    }
    
    /**
     * Requires the exact name main, the descriptor that takes a String array and returns void, and
     * both the public and static modifiers.
     */
    @Override
    public boolean isEntryPoint() {
        return this.methodName.getNameString().equals("main") && this.methodName.getSignature().getSignatureString().equals("([Ljava/lang/String;)V") && Modifier.isPublic(this.fRuntimeMethod.getModifiers()) && Modifier.isStatic(this.fRuntimeMethod.getModifiers());
    }
    
    @Override
    public boolean hasBytecode() {
        return true;
    }
    
    @Override
    public boolean isComplex() {
        return this.isComplex(false);
    }
    
    /**
     * Method annotations are never inherited, so getAnnotations sees only those placed on this
     * method.
     */
    @Override
    public boolean containsAnnotation(final IClassName iClassName) {
        final Annotation[] annotations = this.fRuntimeMethod.getAnnotations();
        if (annotations == null) {
            return false;
        }
        for (final Annotation annotation : annotations) {
            if (annotation.annotationType().getName().equals(iClassName.getReflectionFriendlyQualifiedNameString())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A public method is neither protected nor private, so without considerRestrictedMethods the
     * access test passes only for public and package-private methods. Constructors, class
     * initializers and synthetic methods are always excluded. For example, a private helper gives
     * false here but true when considerRestrictedMethods is true, while a public <init> gives
     * false either way.
     */
    @Override
    public boolean isComplex(final boolean considerRestrictedMethods) {
        final int mod = this.fRuntimeMethod.getModifiers();
        return (considerRestrictedMethods || Modifier.isPublic(mod) || (!Modifier.isProtected(mod) && !Modifier.isPrivate(mod))) && !this.isInstanceConstructor() && !this.isClassConstructor() && !this.fRuntimeMethod.isSynthetic();
    }
    
    /**
     * Matches a declared thrown type by exact name only, so a method that declares a subclass of
     * RemoteException is not reported; exception names that ClassName cannot parse are ignored.
     */
    @Override
    public boolean isRemote() {
        final Class<?>[] exceptions = this.fRuntimeMethod.getExceptionTypes();
        if (exceptions == null) {
            return false;
        }
        for (final Class<?> exception : exceptions) {
            try {
                if (!ClassName.getClassName(exception.getName()).getContainerAndPackageAndNameString().equals("java/rmi/RemoteException")) {
                    continue;
                }
                return true;
            }
            catch (InvalidClassNameException ex) {}
        }
        return false;
    }
}
