package com.obvario.smartcardio;

/**
 * Carries only a message to BluetoothReaderException. The fixed serialVersionUID keeps serialized
 * forms compatible.
 */
final class TimeoutException
    extends BluetoothReaderException
{
    private static final long serialVersionUID = 4863199906728927395L;

    TimeoutException(String message)
    {
        super(message);
    }
}
