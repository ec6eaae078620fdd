/*
 * An IOException that carries a message and its cause, so IOException handlers also catch it.
 */
package de.blinkt.openvpn;

import java.io.IOException;

public class PemGenerationException extends IOException {
    public PemGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
