/*
 * Contract for producing a PemObject or failing with PemGenerationException.
 */
package de.blinkt.openvpn;

public interface PemObjectGenerator {
    PemObject generate() throws PemGenerationException;
}
