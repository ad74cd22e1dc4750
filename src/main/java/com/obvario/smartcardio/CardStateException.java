package com.obvario.smartcardio;

/**
 * Carries only a message to BluetoothReaderException. The fixed serialVersionUID keeps serialized
 * forms compatible.
 */
final class CardStateException
    extends BluetoothReaderException
{
    private static final long serialVersionUID = 1687213966465842016L;

    CardStateException(String message)
    {
        super(message);
    }
}
