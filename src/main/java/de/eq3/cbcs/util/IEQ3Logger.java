package de.eq3.cbcs.util;

/**
 * Logger of the crRFD components: messages with {} placeholders, a Throwable as last argument is logged with its
 * stack trace.
 */
public interface IEQ3Logger
{
    /**
     * Lets callers skip building costly arguments when the level is off.
     */
    boolean isTraceEnabled();

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();

    /**
     * Arguments fill the {} placeholders in order.
     */
    void trace(String message, Object... arguments);

    void debug(String message, Object... arguments);

    void info(String message, Object... arguments);

    void warn(String message, Object... arguments);

    void error(String message, Object... arguments);
}
