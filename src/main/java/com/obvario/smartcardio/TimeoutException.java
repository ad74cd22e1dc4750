package com.obvario.smartcardio;

/**
 * Carries only a message to ReaderException2. The fixed serialVersionUID keeps serialized forms
 * compatible.
 */
final class TimeoutException
    extends ReaderException2
{
    private static final long serialVersionUID = 4863199906728927395L;

    TimeoutException(String message)
    {
        super(message);
    }
}
