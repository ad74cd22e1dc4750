/*
 * Exception type carrying only a message up to BluetoothReaderException, with a fixed
 * serialVersionUID.
 */
package com.obvario.smartcardio;

final class CharacteristicNotFoundException
    extends BluetoothReaderException
{
    private static final long serialVersionUID = -8307307821487577267L;

    CharacteristicNotFoundException(String message)
    {
        super(message);
    }
}
