package com.obvario.smartcardio;

/**
 * Carries only a message to BluetoothReaderException. The fixed serialVersionUID keeps serialized
 * forms compatible.
 */
final class TransceiveException
    extends BluetoothReaderException
{
    private static final long serialVersionUID = -3828776158271682629L;

    TransceiveException(String message)
    {
        super(message);
    }
}
