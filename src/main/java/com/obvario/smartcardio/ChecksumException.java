package com.obvario.smartcardio;

/**
 * Carries only a message to BluetoothReaderException. The fixed serialVersionUID keeps serialized
 * forms compatible.
 */
final class ChecksumException
    extends BluetoothReaderException
{
    private static final long serialVersionUID = 1926310011230894290L;

    ChecksumException(String message)
    {
        super(message);
    }
}
