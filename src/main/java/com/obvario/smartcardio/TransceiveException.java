package com.obvario.smartcardio;

/**
 * Carries only a message to ReaderException2. The fixed serialVersionUID keeps serialized forms
 * compatible.
 */
final class TransceiveException
    extends ReaderException2
{
    private static final long serialVersionUID = -3828776158271682629L;

    TransceiveException(String message)
    {
        super(message);
    }
}
