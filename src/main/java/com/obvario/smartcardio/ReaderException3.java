package com.obvario.smartcardio;

/**
 * Carries only a message to BluetoothReaderException. The fixed serialVersionUID keeps serialized
 * forms compatible.
 */
final class ReaderException3
    extends BluetoothReaderException
{
    private static final long serialVersionUID = -3571239619817924121L;

    ReaderException3(String message)
    {
        super(message);
    }
}
