package de.eq3.cbcs.util.core;

/**
 * Thrown when a parameter of a frame is missing or has another length than the protocol defines.
 */
public class InvalidParameterLengthException extends Exception
{
    private static final long serialVersionUID = 1L;

    public InvalidParameterLengthException(String message)
    {
        super(message);
    }

    public InvalidParameterLengthException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
