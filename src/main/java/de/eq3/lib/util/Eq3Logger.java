/*
 * Forwards level checks and log calls, unchanged, to an SLF4J logger named after the given class.
 * Each message method hands its text and varargs to the SLF4J method of the same level, so the {}
 * substitution and the stack trace of a trailing Throwable come from SLF4J itself.
 */
package de.eq3.lib.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger of the CCU components, backed by SLF4J: messages with {} placeholders, a Throwable as last argument is
 * logged with its stack trace.
 */
public class Eq3Logger
{
    private final Logger logger;

    public Eq3Logger(Class<?> clazz)
    {
        this.logger = LoggerFactory.getLogger(clazz);
    }

    /**
     * Callers can test a level before building costly arguments, because the message methods
     * evaluate their arguments even when SLF4J then drops the level.
     */
    public boolean isTraceEnabled()
    {
        return logger.isTraceEnabled();
    }

    public boolean isDebugEnabled()
    {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled()
    {
        return logger.isInfoEnabled();
    }

    public boolean isWarnEnabled()
    {
        return logger.isWarnEnabled();
    }

    public boolean isErrorEnabled()
    {
        return logger.isErrorEnabled();
    }

    public void trace(String message, Object... arguments)
    {
        logger.trace(message, arguments);
    }

    public void debug(String message, Object... arguments)
    {
        logger.debug(message, arguments);
    }

    public void info(String message, Object... arguments)
    {
        logger.info(message, arguments);
    }

    public void warn(String message, Object... arguments)
    {
        logger.warn(message, arguments);
    }

    public void error(String message, Object... arguments)
    {
        logger.error(message, arguments);
    }
}
