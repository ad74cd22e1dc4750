/*
 * Turns a numeric reader error code into an exception whose message reads "Error N: description";
 * for example, code 7 gives "Error 7: Low battery". describe maps codes 1 to 8 to fixed texts and
 * any other value, including 0 and negatives, to "Unknown error".
 */
package com.obvario.smartcardio;

final class ReaderErrorException
extends BluetoothReaderException {
    private static final long serialVersionUID = -6907115606729434112L;

    ReaderErrorException(int errorCode) {
        super("Error " + errorCode + ": " + describe(errorCode));
    }

    private static String describe(int errorCode) {
        String description;
        // Case 1 comes last, so its lack of a break just ends the switch.
        switch (errorCode) {
            default: {
                description = "Unknown error";
                break;
            }
            case 8: {
                description = "Authentication failed";
                break;
            }
            case 7: {
                description = "Low battery";
                break;
            }
            case 6: {
                description = "Authentication is required";
                break;
            }
            case 5: {
                description = "Card operation failed";
                break;
            }
            case 4: {
                description = "Unknown command ID";
                break;
            }
            case 3: {
                description = "Invalid command";
                break;
            }
            case 2: {
                description = "Invalid data length";
                break;
            }
            case 1: {
                description = "Invalid checksum";
            }
        }
        return description;
    }
}
