/*
 * Adapts Netty's internal logging to the agent's feedback channel. Each level has an enabled
 * check, a plain-message form that goes straight to the channel, and format forms that all lead
 * into one private helper per level. The helper checks the level first, so placeholders are filled
 * only for messages that will be logged. It then hands the filled text and any leftover Throwable
 * to the channel. Every message passes through prefix, and all levels log under the one shared
 * module.
 */
package com.dorratra.isengard.client.transport.websocket;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import io.netty.util.internal.logging.AbstractInternalLogger;

/**
 * Sends Netty's log messages to the agent's log, under the module "Netty", each prefixed with the
 * logging class. Netty's "{}" placeholders are filled with the arguments in order; a Throwable
 * left over as the last argument is logged with the message.
 */
class NettyAgentLogger extends AbstractInternalLogger
{
    /**
     * The superclass is serializable; the feedback channel is transient, so it is not written out
     * with the logger.
     */
    private static final long serialVersionUID = 1L;

    /**
     * One Module shared by every logger, so all Netty output appears under the same module
     * whatever class logged it.
     */
    private static final Module kModule = new Module("Netty");

    private final transient IModuleFeedbackChannel feedback;

    NettyAgentLogger(IModuleFeedbackChannel feedback, String name)
    {
        super(name);
        this.feedback = feedback;
    }

    private String prefix(String msg)
    {
        // name() is the name given to the constructor, e.g. name "Foo" and msg "closed" give "Foo:
        // closed".
        return name() + ": " + msg;
    }

    /**
     * Fills the placeholders; returns the message and, in the second slot, a Throwable that was
     * not used by a placeholder.
     */
    private static Object[] format(String pattern, Object... args)
    {
        StringBuilder sb = new StringBuilder();
        int used = 0;
        int from = 0;
        int at;
        // Stops when either the arguments or the placeholders run out, e.g. pattern "a {} b {}"
        // with args ["x"] gives "a x b {}", leaving the second placeholder as it is; null args
        // leave the whole pattern unfilled.
        while (args != null && used < args.length && (at = pattern.indexOf("{}", from)) >= 0)
        {
            // String.valueOf writes a null argument as "null".
            sb.append(pattern, from, at).append(String.valueOf(args[used++]));
            from = at + 2;
        }
        sb.append(pattern.substring(from));
        Throwable t = null;
        // The last argument counts as the Throwable only if no placeholder used it: "failed {}"
        // with ["conn", ex] gives "failed conn" and returns ex, while "failed {} {}" with the same
        // args prints ex as text and returns null.
        if (args != null && used < args.length && args[args.length - 1] instanceof Throwable)
        {
            t = (Throwable) args[args.length - 1];
        }
        // Slot 0 is always the String; slot 1 is the Throwable or null, and the level helpers cast
        // both.
        return new Object[] { sb.toString(), t };
    }

    public boolean isTraceEnabled() { return feedback.isTraceEnabled(kModule); }
    /**
     * Plain-message forms go to the channel without the enabled check that the format forms make.
     */
    public void trace(String msg) { feedback.trace(kModule, prefix(msg)); }
    /**
     * One- and two-argument forms wrap their arguments in an array so every format form shares
     * traceArgs.
     */
    public void trace(String format, Object arg) { traceArgs(format, new Object[] { arg }); }
    public void trace(String format, Object argA, Object argB) { traceArgs(format, new Object[] { argA, argB }); }
    public void trace(String format, Object... arguments) { traceArgs(format, arguments); }
    /**
     * The enabled check comes before formatting, so a disabled level builds no string; a null
     * Throwable is passed on as it is.
     */
    private void traceArgs(String format, Object[] arguments) { if (isTraceEnabled()) { Object[] messageAndThrowable = format(format, arguments); feedback.trace(kModule, prefix((String) messageAndThrowable[0]), (Throwable) messageAndThrowable[1]); } }
    public void trace(String msg, Throwable t) { feedback.trace(kModule, prefix(msg), t); }

    /**
     * Debug, info, warn and error repeat the trace pattern exactly, each with its own enabled
     * check.
     */
    public boolean isDebugEnabled() { return feedback.isDebugEnabled(kModule); }
    public void debug(String msg) { feedback.debug(kModule, prefix(msg)); }
    public void debug(String format, Object arg) { debugArgs(format, new Object[] { arg }); }
    public void debug(String format, Object argA, Object argB) { debugArgs(format, new Object[] { argA, argB }); }
    public void debug(String format, Object... arguments) { debugArgs(format, arguments); }
    private void debugArgs(String format, Object[] arguments) { if (isDebugEnabled()) { Object[] messageAndThrowable = format(format, arguments); feedback.debug(kModule, prefix((String) messageAndThrowable[0]), (Throwable) messageAndThrowable[1]); } }
    public void debug(String msg, Throwable t) { feedback.debug(kModule, prefix(msg), t); }

    public boolean isInfoEnabled() { return feedback.isInfoEnabled(kModule); }
    public void info(String msg) { feedback.info(kModule, prefix(msg)); }
    public void info(String format, Object arg) { infoArgs(format, new Object[] { arg }); }
    public void info(String format, Object argA, Object argB) { infoArgs(format, new Object[] { argA, argB }); }
    public void info(String format, Object... arguments) { infoArgs(format, arguments); }
    private void infoArgs(String format, Object[] arguments) { if (isInfoEnabled()) { Object[] messageAndThrowable = format(format, arguments); feedback.info(kModule, prefix((String) messageAndThrowable[0]), (Throwable) messageAndThrowable[1]); } }
    public void info(String msg, Throwable t) { feedback.info(kModule, prefix(msg), t); }

    /**
     * Netty's warn level maps to the channel's warning check.
     */
    public boolean isWarnEnabled() { return feedback.isWarningEnabled(kModule); }
    public void warn(String msg) { feedback.warn(kModule, prefix(msg)); }
    public void warn(String format, Object arg) { warnArgs(format, new Object[] { arg }); }
    public void warn(String format, Object argA, Object argB) { warnArgs(format, new Object[] { argA, argB }); }
    public void warn(String format, Object... arguments) { warnArgs(format, arguments); }
    private void warnArgs(String format, Object[] arguments) { if (isWarnEnabled()) { Object[] messageAndThrowable = format(format, arguments); feedback.warn(kModule, prefix((String) messageAndThrowable[0]), (Throwable) messageAndThrowable[1]); } }
    public void warn(String msg, Throwable t) { feedback.warn(kModule, prefix(msg), t); }

    public boolean isErrorEnabled() { return feedback.isErrorEnabled(kModule); }
    public void error(String msg) { feedback.error(kModule, prefix(msg)); }
    public void error(String format, Object arg) { errorArgs(format, new Object[] { arg }); }
    public void error(String format, Object argA, Object argB) { errorArgs(format, new Object[] { argA, argB }); }
    public void error(String format, Object... arguments) { errorArgs(format, arguments); }
    private void errorArgs(String format, Object[] arguments) { if (isErrorEnabled()) { Object[] messageAndThrowable = format(format, arguments); feedback.error(kModule, prefix((String) messageAndThrowable[0]), (Throwable) messageAndThrowable[1]); } }
    public void error(String msg, Throwable t) { feedback.error(kModule, prefix(msg), t); }
}
