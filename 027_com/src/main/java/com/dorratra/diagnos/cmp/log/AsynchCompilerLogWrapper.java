/*
 * Turns most compiler-log calls into small command objects placed on an execution queue, so the
 * real log (the delegate) does the work later when the queue runs each item. Every queued command
 * calls the same method on the delegate with the arguments captured at call time; the four named
 * command classes and the anonymous ones differ only in which delegate method they call. Queries
 * and a few calls (path, summary info, flush hint, the dynamic-instrumentation flag,
 * last-mutated-class and field-injection logging) go straight to the delegate at once, so they can
 * run while earlier queued entries are still pending. Calls tied to dynamic-instrumentation
 * logging are dropped before queuing when the delegate reports that flag as off.
 */
package com.dorratra.diagnos.cmp.log;

import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.task.IExecutableItem;
import com.dorratra.util.task.IExecutionQueue;

import java.util.List;

/**
 * Implements ICompilerLog as a thin front for fDelegate; callers use it exactly like the delegate,
 * but most writes return as soon as the item is added to fQueue.
 */
public class AsynchCompilerLogWrapper implements ICompilerLog {
    
     /**
      * Base for every queued logging item: it always asks to run and ignores an abort, so
      * subclasses only supply IExecutableItem_execute with the delegate call.
      */
     private static abstract class AAsynchLoggingCommand
            implements IExecutableItem {

        /**
         * Returns true in every case, so the queue is never told to drop a logging item before it
         * runs.
         */
        public boolean IExecutableItem_shouldStillExecute() {
            return true;
        }

        /**
         * Nothing to undo when the queue aborts an item, since no delegate call has been made yet.
         */
        public void IExecutableItem_executionAborted() {
        }

        public abstract void IExecutableItem_execute();
    }

    /**
     * Non-static inner class, so each instance reaches the enclosing wrapper's fDelegate when the
     * queue runs it.
     */
    private class LogSkippedClassCommand
            extends AAsynchLoggingCommand {

        /**
         * Holds only the name string; the delegate receives it unchanged when the item executes.
         */
        protected final String fClassName;

        public LogSkippedClassCommand(String className) {
            fClassName = className;
        }

        public void IExecutableItem_execute() {
            fDelegate.ICompilerLog_logSkippedClass(fClassName);
        }
    }// class LogSkippedClassCommand

    /**
     * Keeps the three header strings until execution, then passes them to the delegate in the same
     * order as the public method received them.
     */
    private class LogHeaderCommand
            extends AAsynchLoggingCommand {
        private final String fCopyright;
        private final String fReleaseAndBuildVersion;
        private final String fDGVersion;

        public LogHeaderCommand(String copyrightString,
                String releaseAndBuildVersionString,
                String dgVersion) {
            fCopyright              = copyrightString;
            fReleaseAndBuildVersion = releaseAndBuildVersionString;
            fDGVersion              = dgVersion;
        }

        public void IExecutableItem_execute() {
            fDelegate.ICompilerLog_logHeader(fCopyright, fReleaseAndBuildVersion, fDGVersion);
        }

    }// class LogHeaderCommand

    /**
     * Same shape as LogSkippedClassCommand but routes to the delegate's bootstrap-class method.
     */
    private class LogSkippedBootstrapClassCommand
            extends AAsynchLoggingCommand {
        private final String fClassName;

        public LogSkippedBootstrapClassCommand(String className) {
            fClassName = className;
        }

        public void IExecutableItem_execute() {
            fDelegate.ICompilerLog_logSkippedBootstrapClass(fClassName);
        }
    }

    /**
     * Used only by ICompilerLog_logDetails, after the dynamic-instrumentation check has passed.
     */
    private class LogDetailsCommand
            extends AAsynchLoggingCommand {
        /**
         * Stores the caller's details reference, not a copy, so changes the caller makes before
         * the item runs are what the delegate sees.
         */
        private final CompilerLogDetails fDetails;

        public LogDetailsCommand(CompilerLogDetails details) {
            fDetails = details;
        }

        public void IExecutableItem_execute() {
            fDelegate.ICompilerLog_logDetails(fDetails);
        }
    }

    /**
     * Target of every call: queued commands call it when executed, and the pass-through methods
     * call it directly on the caller's thread.
     */
    private final ICompilerLog fDelegate;
    /**
     * Receives each command via addAsyncLoggingCommand; when and on which thread items run is
     * decided by the queue.
     */
    private final IExecutionQueue fQueue;

    // Preload the command and detail classes.
    static {
        // Forces these classes to load and initialize when the wrapper class initializes rather
        // than on the first logging call or first queued item; a ClassNotFoundException is
        // swallowed so the wrapper still initializes.
        try {
            Class.forName(AAsynchLoggingCommand.class.getName());
            Class.forName(LogHeaderCommand.class.getName());
            Class.forName(LogSkippedBootstrapClassCommand.class.getName());
            Class.forName(LogDetailsCommand.class.getName());
            Class.forName(LogSkippedClassCommand.class.getName());
            Class.forName(CompilerLogDetailsSession.class.getName());

            Class.forName(CompilerLogDetails.class.getName());
            Class.forName(CurrentCompilerLogDetails.class.getName());
            Class.forName(IModeledClass.class.getName());
        } catch (ClassNotFoundException e) {
            // ignore...
        }
    }

    /**
     * Neither argument is checked; a null queue fails with a NullPointerException on the first
     * queued call, and a null delegate fails on the first direct call or the first executed item.
     */
    public AsynchCompilerLogWrapper(ICompilerLog delegateLog, IExecutionQueue queue) {
        fDelegate = delegateLog;
        fQueue = queue;
    }

    /**
     * Single entry point to the queue, used by every queued method in this class.
     */
    private void addAsyncLoggingCommand(IExecutableItem item) {
        fQueue.IExecutionQueue_addExecutableItem(item);
    }

    /**
     * Read directly because the caller needs the value now and the path does not depend on pending
     * log entries.
     */
    public String ICompilerLog_getPath() {
        return fDelegate.ICompilerLog_getPath();
    }

    public void ICompilerLog_logHeader(String copyrightString,
            String releaseAndBuildVersionString,
            String dgVersion) {
        addAsyncLoggingCommand(new LogHeaderCommand(copyrightString, releaseAndBuildVersionString, dgVersion));
    }

    public void ICompilerLog_logSkippedBootstrapClass(String className) {
        addAsyncLoggingCommand(new LogSkippedBootstrapClassCommand(className));
    }

    public void ICompilerLog_logSkippedClass(String className) {
        addAsyncLoggingCommand(new LogSkippedClassCommand(className));
    }

    /**
     * The anonymous item captures the final parameters, so the delegate gets the same class and
     * method name objects when the queue runs it.
     */
    public void ICompilerLog_logSkippedMethod(final IClassName className, final IMethodName methodName) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_logSkippedMethod(className, methodName);
            }
        });
    }

    public void ICompilerLog_logSkippedClassForFlag(final String flagName) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_logSkippedClassForFlag(flagName);
            }
        });
    }

    /**
     * Current-class state is set on the delegate only when this item runs, so it applies to
     * entries queued after it rather than to direct calls made meanwhile.
     */
    public void ICompilerLog_setCurrentClass(final IClassName className) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_setCurrentClass(className);
            }
        });
    }

    public void ICompilerLog_setCurrentMethod(final IClassName className, final IMethodName methodName) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_setCurrentMethod(className, methodName);
            }
        });
    }

    public void ICompilerLog_setSkippedClass(final IClassName className) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_setSkippedClass(className);
            }
        });
    }

    public void ICompilerLog_setCopiedFile(final String filename) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_setCopiedFile(filename);
            }
        });
    }

    public void ICompilerLog_setSkippedFile(final String filename) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_setSkippedFile(filename);
            }
        });
    }

    public void ICompilerLog_startArchive(final String archive) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_startArchive(archive);
            }
        });
    }

    public void ICompilerLog_finishArchive(final String archive) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_finishArchive(archive);
            }
        });
    }

    public void ICompilerLog_startDirectory(final String directory) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_startDirectory(directory);
            }
        });
    }

    public void ICompilerLog_finishDirectory(final String directory) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_finishDirectory(directory);
            }
        });
    }

    public void ICompilerLog_finishAborted(final String element) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_finishAborted(element);
            }
        });
    }

    public void ICompilerLog_finishException(final String element) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_finishException(element);
            }
        });
    }

    /**
     * Both class names are captured by reference and passed together in one delegate call.
     */
    public void ICompilerLog_logInheritanceChange(final IClassName originalSuperClass,
            final IClassName newSuperClass) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_logInheritanceChange(originalSuperClass,
                        newSuperClass);
            }
        });
    }

    public void ICompilerLog_logMemberReferenceChange(final String originalMember,
            final String newMember) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_logMemberReferenceChange(originalMember,
                        newMember);
            }
        });
    }

    /**
     * The int line number is captured by value; the method and class-name objects are captured by
     * reference.
     */
    public void ICompilerLog_logStartupCallInsertion(final IModeledMethod method,
            final int lineNumber,
            final IClassName traceClassName) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_logStartupCallInsertion(method,
                        lineNumber,
                        traceClassName);
            }
        });
    }

    public void ICompilerLog_logClassSubstitution(final IModeledMethod method,
            final int lineNumber,
            final String originalClassName,
            final String substituteClassName) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_logClassSubstitution(method,
                        lineNumber,
                        originalClassName,
                        substituteClassName);
            }
        });
    }

    public void ICompilerLog_logInstrumentation(final IModeledMethod method,
            final int lineNumber,
            final String fullyQualifiedMethodName) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_logInstrumentation(method,
                        lineNumber,
                        fullyQualifiedMethodName);
            }
        });
    }

    public void ICompilerLog_logMethodTracer(final IModeledMethod method,
            final int lineNumber,
            final MethodTracer tracer) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_logMethodTracer(method,
                        lineNumber,
                        tracer);
            }
        });
    }

    /**
     * Only the List reference is captured, so entries added to methodCalls after this call but
     * before execution are also logged.
     */
    public void ICompilerLog_logMethodCalls(final IModeledMethod method,
            final List methodCalls) {
        // The flag is read from the delegate at enqueue time; if it is false no item is created
        // and nothing reaches the delegate.
        if (ICompilerLog_isLogDynamicInstrEnabled()) {
            addAsyncLoggingCommand(new AAsynchLoggingCommand() {
                public void IExecutableItem_execute() {
                    fDelegate.ICompilerLog_logMethodCalls(method,
                            methodCalls);
                }
            });
        }
    }

    /**
     * Same enqueue-time gating as ICompilerLog_logMethodCalls.
     */
    public void ICompilerLog_logMethodTraced(final IModeledMethod method) {
        if (ICompilerLog_isLogDynamicInstrEnabled()) {
            addAsyncLoggingCommand(new AAsynchLoggingCommand() {
                public void IExecutableItem_execute() {
                    fDelegate.ICompilerLog_logMethodTraced(method);
                }
            });
        }
    }

    public void ICompilerLog_logSubstituteResult(final IModeledMethod method,
            final String substituteMethod) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_logSubstituteResult(method,
                        substituteMethod);
            }
        });
    }

    public void ICompilerLog_logNoticeConstructorCompletion(final IModeledMethod method,
            final String notificationMethod) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_logNoticeConstructorCompletion(method,
                        notificationMethod);
            }
        });
    }

    public void ICompilerLog_logNoticeObjectCreation(final IModeledMethod method,
            final String createdType,
            final IClassName notificationClass) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_logNoticeObjectCreation(method,
                        createdType,
                        notificationClass);
            }
        });
    }

    public void ICompilerLog_logNoticeFieldAssignment(final IModeledMethod method,
            final String fieldClass,
            final String fieldName,
            final IClassName notificationClass) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_logNoticeFieldAssignment(method,
                        fieldClass,
                        fieldName,
                        notificationClass);
            }
        });
    }

    /**
     * Takes no arguments, so the item carries no captured state.
     */
    public void ICompilerLog_logClassAlreadyInstrumented() {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_logClassAlreadyInstrumented();
            }
        });
    }

    public void ICompilerLog_logInternalError(final IModeledMethod method,
            final int lineNumber,
            final String msg) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_logInternalError(method,
                        lineNumber,
                        msg);
            }
        });
    }

    public void ICompilerLog_logFileSettings(final DGFileSettings fileSettings) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_logFileSettings(fileSettings);
            }
        });
    }

    /**
     * The contents List is held by reference until the item runs, so the caller should not change
     * it before then.
     */
    public void ICompilerLog_dumpFile(final String context,
            final String filename,
            final List contents) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_dumpFile(context, filename, contents);
            }
        });
    }

    public void ICompilerLog_logInvalidSettings(final String specifics) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_logInvalidSettings(specifics);
            }
        });
    }

    public void ICompilerLog_logTitleMessage(final String title) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_logTitleMessage(title);
            }
        });
    }

    public void ICompilerLog_logErrorMessage(final String error) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_logErrorMessage(error);
            }
        });
    }

    public void ICompilerLog_logMessage(final String message) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_logMessage(message);
            }
        });
    }

    /**
     * The Throwable object itself is queued; its message and stack trace are read by the delegate
     * only when the item executes.
     */
    public void ICompilerLog_logException(final Throwable e) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_logException(e);
            }
        });
    }

    public void ICompilerLog_logException(final String context,
            final Throwable e) {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_logException(context, e);
            }
        });
    }


    /**
     * Closing is queued like any other entry, so the delegate closes when this item runs, not when
     * this method returns; direct pass-through calls made afterwards still go to the delegate
     * immediately.
     */
    public void ICompilerLog_close() {
        addAsyncLoggingCommand(new AAsynchLoggingCommand() {
            public void IExecutableItem_execute() {
                fDelegate.ICompilerLog_close();
            }
        });
    }

    /**
     * Read directly from the delegate, so entries still waiting in the queue may not be reflected
     * yet.
     */
    public ISummaryInfo ICompilerLog_getSummaryInfo() {
        return fDelegate.ICompilerLog_getSummaryInfo();
    }

    /**
     * Gated at enqueue time on the delegate's dynamic-instrumentation flag, like the other
     * traced-item methods.
     */
    public void ICompilerLog_logClassTraced(final String className) {
        if (ICompilerLog_isLogDynamicInstrEnabled()) {
            addAsyncLoggingCommand(new AAsynchLoggingCommand() {
                public void IExecutableItem_execute() {
                    fDelegate.ICompilerLog_logClassTraced(className);
                }
            });
        }
    }

    /**
     * Passed straight through and does not wait for the queue, so queued entries that have not run
     * yet are not covered by it.
     */
    public void ICompilerLog_suggestFlush() {
        fDelegate.ICompilerLog_suggestFlush();
    }

    /**
     * Uses the named LogDetailsCommand instead of an anonymous class; the item is created only
     * when the dynamic-instrumentation flag is on.
     */
    public void ICompilerLog_logDetails(CompilerLogDetails details) {
        if (ICompilerLog_isLogDynamicInstrEnabled()) {
            addAsyncLoggingCommand(new LogDetailsCommand(details));
        }
    }

    /**
     * Every gated method calls this on each invocation, so the delegate's current answer decides
     * each call separately.
     */
    public boolean ICompilerLog_isLogDynamicInstrEnabled() {
        return fDelegate.ICompilerLog_isLogDynamicInstrEnabled();
    }

    /**
     * Runs synchronously, so the saved class is stored on the delegate before any queued item
     * runs.
     */
    public void ICompilerLog_saveLastMutatedClass(IModeledClass mutatedClass) {
        fDelegate.ICompilerLog_saveLastMutatedClass(mutatedClass);
    }

    /**
     * Direct call; it can run ahead of log entries that were queued before it.
     */
    public void ICompilerLog_logLastMutatedClass() {
        fDelegate.ICompilerLog_logLastMutatedClass();
    }

    /**
     * Not queued: the delegate logs the field injection at once on the caller's thread.
     */
    public void ICompilerLog_logFieldInjection(IModeledClass targetClass, String fieldName, String fieldDesc) {
        fDelegate.ICompilerLog_logFieldInjection(targetClass, fieldName, fieldDesc);
    }

}
