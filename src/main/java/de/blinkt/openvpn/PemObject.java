/*
 * Holds one PEM block in final fields. As its own PemObjectGenerator it returns itself from
 * generate, so a ready block can go wherever a generator is asked for.
 */
package de.blinkt.openvpn;

import java.util.Collections;
import java.util.List;

/**
 * One PEM block: its type (the word in its BEGIN line), its headers and its decoded content.
 */
public class PemObject implements PemObjectGenerator {
    private final String type;
    private final List<PemHeader> headers;
    private final byte[] content;

    public PemObject(String type, List<PemHeader> headers, byte[] content) {
        this.type = type;
        // The headers are kept as a read-only view over the given list, not a copy.
        this.headers = Collections.unmodifiableList(headers);
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public List<PemHeader> getHeaders() {
        return headers;
    }

    public byte[] getContent() {
        return content;
    }

    @Override
    public PemObject generate() {
        return this;
    }
}
