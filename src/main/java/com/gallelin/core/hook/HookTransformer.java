package com.gallelin.core.hook;

import com.gallelin.api.matcher.ClassMatcher;
import com.gallelin.api.matcher.MethodMatcher;
import com.gallelin.core.log.RaspLogger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

/**
 * Weaves the methods that {@link HookRegistry} names: a call to Bridge.onEnter at entry, to
 * Bridge.onExit before each normal return and to Bridge.onThrow when a throwable leaves the body, as
 * each method matcher asks.
 */
public class HookTransformer implements ClassFileTransformer {

    private static final String OBJECT_NAME = "java/lang/Object";

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // className can be null; such classes are left as they are.
        ClassMatcher classMatcher = className == null ? null : HookRegistry.INSTANCE.getClassMatcherMap().get(className);
        if (classMatcher == null) {
            // Null tells the JVM to keep the class bytes unchanged.
            return null;
        }
        try {
            return weave(loader, classfileBuffer, classMatcher);
        } catch (Throwable t) {
            // A weaving error leaves the class unchanged instead of failing its loading.
            RaspLogger.error("weave class error, class: " + className, t);
            return null;
        }
    }

    /**
     * Returns the woven class, or null where no method matched.
     */
    private byte[] weave(final ClassLoader loader, byte[] classfileBuffer, final ClassMatcher classMatcher) {
        ClassReader reader = new ClassReader(classfileBuffer);
        ClassWriter writer = new LoaderClassWriter(loader);
        final List<MethodMatcher> woven = new ArrayList<MethodMatcher>();
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                MethodMatcher matcher = classMatcher.getMethodMatcherMap().get(name + descriptor);
                // Abstract and native methods have no body to weave.
                if (matcher == null || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
                    return mv;
                }
                woven.add(matcher);
                return new HookMethodAdapter(mv, access, name, descriptor, matcher);
            }
        }, ClassReader.EXPAND_FRAMES);
        if (woven.isEmpty()) {
            return null;
        }
        byte[] bytes = writer.toByteArray();
        // Matchers are marked only after the bytes were built, so a failed write marks none.
        for (MethodMatcher matcher : woven) {
            matcher.setTransform(true);
        }
        return bytes;
    }

    private static class HookMethodAdapter extends AdviceAdapter {
        private static final Type BRIDGE = Type.getObjectType("com/gallelin/boot/Bridge");
        private static final Type OBJECT = Type.getObjectType(OBJECT_NAME);
        private static final Type OBJECT_ARRAY = Type.getType(Object[].class);
        private static final Method ON_ENTER = Method.getMethod("Object onEnter(String, Object[], Object)");
        private static final Method ON_EXIT = Method.getMethod("Object onExit(String, Object, Object[], Object)");
        private static final Method ON_THROW = Method.getMethod("void onThrow(String, Throwable)");
        private static final String THROWABLE_NAME = "java/lang/Throwable";

        private final MethodMatcher matcher;
        private final Type returnType;
        // start of the body that Bridge.onThrow watches
        private Label bodyStart;

        HookMethodAdapter(MethodVisitor mv, int access, String name, String descriptor, MethodMatcher matcher) {
            super(Opcodes.ASM9, mv, access, name, descriptor);
            this.matcher = matcher;
            this.returnType = Type.getReturnType(descriptor);
        }

        @Override
        protected void onMethodEnter() {
            if (matcher.isHookEnter()) {
                enterHook();
            }
            // Marked after the enter call, so an error thrown by onEnter itself does not reach
            // onThrow.
            if (matcher.isHookThrow()) {
                bodyStart = mark();
            }
        }

        private void enterHook() {
            loadArgArray();
            // Kept in a local so that a listener's changes to the array can be written back to the
            // arguments.
            int args = newLocal(OBJECT_ARRAY);
            storeLocal(args);
            push(matcher.getInvokeId());
            loadLocal(args);
            loadThisOrNull();
            invokeStatic(BRIDGE, ON_ENTER);
            // The onEnter result stays on the stack; each element is unboxed or cast into its
            // parameter slot.
            if (matcher.isNeedModifyArgs()) {
                Type[] argumentTypes = Type.getArgumentTypes(methodDesc);
                for (int i = 0; i < argumentTypes.length; i++) {
                    loadLocal(args);
                    push(i);
                    arrayLoad(OBJECT);
                    unbox(argumentTypes[i]);
                    storeArg(i);
                }
            }
            if (matcher.isNeedModifyReturn()) {
                // anything but PROCEED is the value to return at once
                Label proceed = newLabel();
                dup();
                getStatic(BRIDGE, "PROCEED", OBJECT);
                ifCmp(OBJECT, EQ, proceed);
                // A void method drops the result; others unbox it to the return type and return it
                // at once.
                if (returnType.getSort() == Type.VOID) {
                    pop();
                } else {
                    unbox(returnType);
                }
                returnValue();
                mark(proceed);
            }
            // Drops the onEnter result on the proceed path.
            pop();
        }

        @Override
        protected void onMethodExit(int opcode) {
            // Exits by throw are left to the handler added in visitMaxs.
            if (opcode == ATHROW || !matcher.isHookReturn()) {
                return;
            }
            boolean replace = matcher.isNeedModifyReturn() && opcode != RETURN;
            if (opcode == RETURN) {
                // A void return hands null to onExit as the return value.
                push((String) null);
            } else if (replace) {
                // The boxed value is consumed here; onExit's result, unboxed, becomes the return
                // value.
                valueOf(returnType);
            } else {
                // keep the value to return under the boxed copy that is handed on
                if (returnType.getSize() == 2) {
                    // long and double take two stack slots.
                    dup2();
                } else {
                    dup();
                }
                valueOf(returnType);
            }
            int value = newLocal(OBJECT);
            storeLocal(value);
            push(matcher.getInvokeId());
            loadLocal(value);
            loadArgArray();
            loadThisOrNull();
            invokeStatic(BRIDGE, ON_EXIT);
            // Leaves the replacement on the stack for the return instruction that follows.
            if (replace) {
                unbox(returnType);
            } else {
                pop();
            }
        }

        /**
         * The throwable that leaves the body goes to Bridge.onThrow and is then thrown on.
         */
        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            if (bodyStart != null) {
                Label bodyEnd = mark();
                Label handler = mark();
                // The range ends where the handler starts, so the handler's own rethrow is not
                // caught again.
                mv.visitTryCatchBlock(bodyStart, bodyEnd, handler, THROWABLE_NAME);
                // Stack: [t] to [t, t], [t, t, id], [t, id, t]; onThrow takes id and t, leaving t
                // to rethrow.
                dup();
                push(matcher.getInvokeId());
                swap();
                invokeStatic(BRIDGE, ON_THROW);
                throwException();
            }
            super.visitMaxs(maxStack, maxLocals);
        }

        private void loadThisOrNull() {
            // A static method has no this; null is passed in its place.
            if ((methodAccess & ACC_STATIC) != 0) {
                push((String) null);
            } else {
                loadThis();
            }
        }
    }

    /**
     * Finds common superclasses from the class files the loader can read, without loading classes
     * while one is being defined.
     */
    private static class LoaderClassWriter extends ClassWriter {
        private final ClassLoader loader;

        LoaderClassWriter(ClassLoader loader) {
            // COMPUTE_FRAMES recomputes frames after the added code and asks getCommonSuperClass
            // where types merge.
            super(COMPUTE_FRAMES);
            this.loader = loader;
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2) {
            List<String> superClasses = superClasses(type2);
            for (String type : superClasses(type1)) {
                if (superClasses.contains(type)) {
                    return type;
                }
            }
            // No shared class, an interface, or unreadable class files all merge as Object.
            return OBJECT_NAME;
        }

        /**
         * The type and its superclasses; empty for an interface, which merges as Object.
         */
        private List<String> superClasses(String type) {
            List<String> types = new ArrayList<String>();
            for (String current = type; current != null; ) {
                ClassReader reader = read(current);
                if (reader == null) {
                    // An unreadable class ends the chain; the types read so far are kept.
                    break;
                }
                if ((reader.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
                    types.clear();
                    break;
                }
                types.add(current);
                current = reader.getSuperName();
            }
            return types;
        }

        private ClassReader read(String type) {
            String resource = type + ".class";
            try {
                // A null loader is the bootstrap loader; its classes are read through the system
                // loader.
                InputStream in = loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource);
                if (in == null) {
                    return null;
                }
                try {
                    return new ClassReader(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                // Any read failure counts as unreadable.
                return null;
            }
        }
    }
}
