package com.obvario.smartcardio;

/**
 * Carries only a message to ReaderException2. The fixed serialVersionUID keeps serialized forms
 * compatible.
 */
final class ReaderException3
    extends ReaderException2
{
    private static final long serialVersionUID = -3571239619817924121L;

    ReaderException3(String message)
    {
        super(message);
    }
}
