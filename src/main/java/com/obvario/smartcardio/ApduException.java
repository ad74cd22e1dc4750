package com.obvario.smartcardio;

/**
 * Carries only a message to BluetoothReaderException. The fixed serialVersionUID keeps serialized
 * forms compatible.
 */
final class ApduException
    extends BluetoothReaderException
{
    private static final long serialVersionUID = -3994892480990751587L;

    ApduException(String message)
    {
        super(message);
    }
}
