/*
 * Checks the bytecode tracer end to end: it reads the compiled Traced class, runs a tracer
 * mutation over every method, writes the class back, defines it in a child class loader and
 * compares the instrumented object's toString with the one computed from the plain class. The
 * instrumented code calls back into ProbeBuilderEntryPoint_loadTracer, whose static counters show
 * how many tracers were loaded and how many finished. Two further tests check that
 * DynamicMethodTracerBuilder keeps a tracer's name, and that a wily attribute read in the first
 * layout is written back with its values.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes;

import static org.junit.Assert.assertEquals;

import com.dorratra.diagnos.cmp.classmatcher.DGDynamicExactClassMatcher;
import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.tracer.DGAggregateMethodTracer;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.diagnos.cmp.tracer.builder.DynamicMethodTracerBuilder;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.diagnos.personality.java.tracer.DGAggregateConstructorMethodTracerInstance;
import com.dorratra.diagnos.personality.java.tracer.DGAggregateMethodTracerInstance;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.util.classfile.java.ClassName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;

import org.junit.Test;

/**
 * The bytecode compiler traces every method of a class; the class still passes the JVM's
 * verifier and computes the same results, and each traced call starts and finishes one tracer.
 */
public class DGCodeTracerTest {

    /**
     * Counts loadTracer calls made by the instrumented code. It is static so that the class
     * defined by the child loader reaches the same field, since that loader resolves
     * DGCodeTracerTest through its parent. It is reset before the instrumented run because static
     * values outlive a single test.
     */
    public static int sStarted;
    /**
     * Counts finishTrace calls on the tracers handed out below; it equals sStarted only when every
     * traced call that began also finished.
     */
    public static int sFinished;

    /** The tracer loading class the instrumented code calls. */
    public static IMethodTracer ProbeBuilderEntryPoint_loadTracer(int hash, String className, String methodName,
                                                                  String descriptor, Object instance, String parameter) {
        // Each call marks one traced method being entered, and the tracer returned counts its own
        // finish, so the two counters balance per call.
        sStarted++;
        return new IMethodTracer() {
            public void IMethodTracer_startTrace() {}
            public void IMethodTracer_finishTrace() { sFinished++; }
            public void IMethodTracer_setInvocationObject(Object invocationObject) {}
            public boolean IMethodTracer_shouldStub() { return false; }
            public void IMethodTracer_setShouldStub(boolean shouldStub) {}
            public void IMethodTracer_setReentrancyOverwrite(boolean reentrancyOverwrite) {}
        };
    }

    /** Loops at the start, switches, handlers and a constructor calling this(...) and super(...). */
    public static class Traced extends Exception {
        /**
         * Incremented once by the no-argument constructor and once per parse call in its finally
         * block; toString reads it before its own parse calls, so it shows 1 there.
         */
        private int fCount;

        public Traced() {
            this(true ? "first" : "second");
            fCount++;
        }

        public Traced(String message) {
            super(message.length() > 3 ? message : "short");
        }

        /**
         * sum(4) adds 4, 3, 2 and 1 to give 10, leaving n at 0.
         */
        public int sum(int n) {
            int total = 0;
            while (n > 0) {
                total += n--;
            }
            return total;
        }

        /**
         * The long and double parameters each take two local slots, and as a static method there
         * is no this in slot 0; scale(3, 1.5) gives 4.5, truncated to 4.
         */
        public static long scale(long value, double factor) {
            return (long) (value * factor);
        }

        /**
         * name(2) takes the case 2 branch and gives "two"; name(5000) falls to default and, being
         * above 1000, gives "large".
         */
        public String name(int k) {
            switch (k) {
                case 1: return "one";
                case 2: return "two";
                default: return k > 1000 ? "large" : "other";
            }
        }

        /**
         * parse("12") returns 12 and parse("x") takes the catch path to -1; both run the finally
         * block, which adds one to fCount after the return value is computed.
         */
        public int parse(String s) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return -1;
            } finally {
                fCount++;
            }
        }

        @Override
        public String toString() {
            // For the plain class this gives "first1104twolarge12-1": the message "first", fCount
            // 1, sum 10 and scale 4, then "two", "large", 12 and -1.
            return getMessage() + fCount + sum(4) + scale(3, 1.5) + name(2) + name(5000) + parse("12") + parse("x");
        }
    }

    @Test
    public void tracedClassVerifiesAndKeepsItsResults() throws Exception {
        // Computed on the uninstrumented class loaded the normal way, so it is the baseline that
        // the rewritten class must reproduce.
        String expected = new Traced().toString();

        DGClass tracedClass;
        // Resolved relative to Traced's package, so the nested class's binary file name, with its
        // $, is enough.
        try (InputStream in = Traced.class.getResourceAsStream("DGCodeTracerTest$Traced.class")) {
            tracedClass = new DGClass(in);
        }
        // Passed to every tracer instance; it names this test class, and the start count asserted
        // below shows the instrumented calls reaching loadTracer here.
        ClassName loader = ClassName.getClassName(DGCodeTracerTest.class.getName());
        for (Enumeration e = tracedClass.getMethods(); e.hasMoreElements();) {
            DGMethod method = (DGMethod) e.nextElement();
            // Constructors get their own tracer instance type; Traced has two, one delegating
            // through this(...) and one through super(...).
            if (method.isInstanceConstructor()) {
                new DGAggregateConstructorMethodTracerInstance(new DGAggregateMethodTracer(), method, loader).mutate();
            } else {
                new DGAggregateMethodTracerInstance(new DGAggregateMethodTracer(), method, loader).mutate();
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        tracedClass.write(bytes);
        final byte[] code = bytes.toByteArray();
        final String name = Traced.class.getName();
        // Defines only Traced from the rewritten bytes and delegates every other name to the
        // test's own loader, so the instrumented class shares DGCodeTracerTest and its counters
        // with this test.
        ClassLoader classLoader = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (!className.equals(name)) {
                    return super.loadClass(className, resolve);
                }
                // Holding the class loading lock and checking findLoadedClass first stops a second
                // request for the name from defining the class again, which defineClass would
                // reject with a LinkageError.
                synchronized (getClassLoadingLock(className)) {
                    Class<?> loaded = findLoadedClass(className);
                    return loaded != null ? loaded : defineClass(className, code, 0, code.length);
                }
            }
        };

        sStarted = 0;
        sFinished = 0;
        // This class is distinct from the Traced used for the baseline, so it is created by
        // reflection and used only as an Object; a cast to Traced would fail.
        Object instance = classLoader.loadClass(name).getConstructor().newInstance();
        // toString runs the instrumented code, which calls the other traced methods itself;
        // getMessage is inherited from Throwable and is not among them.
        assertEquals(expected, instance.toString());
        // 2 constructors, toString, sum, scale, name twice, parse twice
        assertEquals(9, sStarted);
        assertEquals(sStarted, sFinished);
    }

    /** A tracer rebuilt from a compiled one keeps its tracer name. */
    @Test
    public void rebuiltTracerKeepsItsTracerName() throws Exception {
        // Every settings collaborator is null here; the test uses only its filter builder, for the
        // group below.
        CompilerSettingsBuilder settings = new CompilerSettingsBuilder(null, null, null, (ICompilerPersonality) null);
        DGDynamicExactClassMatcher matcher = new DGDynamicExactClassMatcher(ClassName.getClassName("a.B"));
        TracerGroup group = new TracerGroup(FlagName.getFlagName("G"), true, false, matcher, settings.getFilterBuilder().generateFilter());
        MethodTracer tracer = new MethodTracer(null, 0, null, group, matcher, null, "name=x", false,
                ClassName.getClassName("a.T"), 0, TracerName.getTracerName("T"), "x", false, false, true, false, false);
        // A baseline from the plain builder, so a failure on the rebuilt tracer below points at
        // DynamicMethodTracerBuilder alone.
        assertEquals("T", new MethodTracerBuilder(settings, tracer).generateMethodTracer(null, Collections.emptyMap()).getTracerName().getName());
        MethodTracer rebuilt = new DynamicMethodTracerBuilder(settings, tracer).generateMethodTracer(null, Collections.emptyMap());
        assertEquals("T", rebuilt.getTracerName().getName());
    }

    /** An attribute read in the first layout is written back with the compiler version and info it held. */
    @Test
    public void firstLayoutWilyAttributeWritesBackWhatItRead() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Input in the first layout: a leading 1, then 3, two longs and the info string.
        out.writeInt(1);
        out.writeInt(3);
        out.writeLong(1L);
        out.writeLong(2L);
        out.writeUTF("info");
        DGWilyAttributeCurrent attribute = new DGWilyAttributeCurrent(null);
        attribute.loadData(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // Empties the buffer so the written form starts at offset 0; out still wraps this same
        // buffer.
        bytes.reset();
        attribute.write(out);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // The written form leads with 2 in place of 1 and keeps the 3 and the string; it carries
        // no longs, since the string is read straight after the 3.
        assertEquals(2, in.readInt());
        assertEquals(3, in.readInt());
        assertEquals("info", in.readUTF());
    }
}
