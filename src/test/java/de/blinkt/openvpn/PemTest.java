/*
 * Plain JUnit tests, without Robolectric, of PemHeader equality and of a PemObject acting as its
 * own PemObjectGenerator.
 */
package de.blinkt.openvpn;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

public class PemTest {
    @Test
    public void headersAreEqualByNameAndValueNullsIncluded() {
        PemHeader header = new PemHeader("Proc-Type", "4,ENCRYPTED");
        assertEquals(header, new PemHeader("Proc-Type", "4,ENCRYPTED"));
        assertEquals(header.hashCode(), new PemHeader("Proc-Type", "4,ENCRYPTED").hashCode());
        // Two headers with null name and value must be equal and hash alike, so equals and
        // hashCode must cope with nulls.
        assertEquals(new PemHeader(null, null), new PemHeader(null, null));
        assertEquals(new PemHeader(null, null).hashCode(), new PemHeader(null, null).hashCode());
        assertNotEquals(header, new PemHeader("Proc-Type", null));
        assertNotEquals(new PemHeader(null, "4,ENCRYPTED"), header);
        assertNotEquals(header, new PemHeader("DEK-Info", "4,ENCRYPTED"));
        // Comparing with a String must give false rather than throwing.
        assertNotEquals(header, "Proc-Type");
    }

    @Test
    public void aPemObjectGeneratesItself() throws PemGenerationException {
        PemObjectGenerator generator = new PemObject("CERTIFICATE", Collections.singletonList(new PemHeader("a", "b")), new byte[]{1});
        // generate() is expected to return the very same object, not a copy.
        assertSame(generator, generator.generate());
    }
}
