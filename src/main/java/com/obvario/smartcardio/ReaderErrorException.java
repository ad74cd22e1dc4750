package com.obvario.smartcardio;

final class ReaderErrorException
extends BluetoothReaderException {
    private static final long serialVersionUID = -6907115606729434112L;

    ReaderErrorException(int n2) {
        super("Error " + n2 + ": " + describe(n2));
    }

    private static String describe(int n2) {
        String object;
        switch (n2) {
            default: {
                object = "Unknown error";
                break;
            }
            case 8: {
                object = "Authentication failed";
                break;
            }
            case 7: {
                object = "Low battery";
                break;
            }
            case 6: {
                object = "Authentication is required";
                break;
            }
            case 5: {
                object = "Card operation failed";
                break;
            }
            case 4: {
                object = "Unknown command ID";
                break;
            }
            case 3: {
                object = "Invalid command";
                break;
            }
            case 2: {
                object = "Invalid data length";
                break;
            }
            case 1: {
                object = "Invalid checksum";
            }
        }
        return object;
    }
}
