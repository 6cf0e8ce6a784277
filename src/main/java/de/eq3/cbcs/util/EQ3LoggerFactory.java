/*
 * Adapts SLF4J to the IEQ3Logger interface. getLogger fetches the SLF4J logger named after the
 * class and returns an anonymous IEQ3Logger whose methods each forward unchanged to that logger.
 * Level checks and message formatting, including the {} placeholders, are left to SLF4J and its
 * backend.
 */
package de.eq3.cbcs.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the {@link IEQ3Logger} of a class, backed by SLF4J.
 */
public final class EQ3LoggerFactory
{
    /**
     * The constructor is private because the class only offers the static factory method.
     */
    private EQ3LoggerFactory()
    {
    }

    public static IEQ3Logger getLogger(Class<?> clazz)
    {
        // The anonymous class below captures this logger, which is possible because the variable
        // is effectively final.
        final Logger logger = LoggerFactory.getLogger(clazz);
        // A new adapter object is made on each call. The routing and transaction classes call this
        // once and keep the result in a static field.
        return new IEQ3Logger()
        {
            @Override
            public boolean isTraceEnabled()
            {
                return logger.isTraceEnabled();
            }

            @Override
            public boolean isDebugEnabled()
            {
                return logger.isDebugEnabled();
            }

            @Override
            public boolean isInfoEnabled()
            {
                return logger.isInfoEnabled();
            }

            @Override
            public boolean isWarnEnabled()
            {
                return logger.isWarnEnabled();
            }

            @Override
            public boolean isErrorEnabled()
            {
                return logger.isErrorEnabled();
            }

            @Override
            public void trace(String message, Object... arguments)
            {
                // The varargs array goes to SLF4J's Object... overload, so a Throwable given as
                // the last argument is handled the way SLF4J handles it, and the other logging
                // methods below do the same.
                logger.trace(message, arguments);
            }

            @Override
            public void debug(String message, Object... arguments)
            {
                logger.debug(message, arguments);
            }

            @Override
            public void info(String message, Object... arguments)
            {
                logger.info(message, arguments);
            }

            @Override
            public void warn(String message, Object... arguments)
            {
                logger.warn(message, arguments);
            }

            @Override
            public void error(String message, Object... arguments)
            {
                logger.error(message, arguments);
            }
        };
    }
}
