/*
 * Name/value pair with no setters, whose equality and hash depend only on those two strings,
 * either of which may be null.
 */
package de.blinkt.openvpn;

public class PemHeader {
    private String name;
    private String value;

    public PemHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public int hashCode() {
        // A null field hashes as 1, so headers that are equal under equals, nulls included, always
        // get the same hash.
        return getHashCode(this.name) + (getHashCode(this.value) * 31);
    }

    public boolean equals(Object o) {
        if (o instanceof PemHeader) {
            PemHeader other = (PemHeader) o;
            return other == this || (isEqual(this.name, other.name) && isEqual(this.value, other.value));
        }
        return false;
    }

    private int getHashCode(String s) {
        return s == null ? 1 : s.hashCode();
    }

    /**
     * Two nulls count as equal, while null and a non-null string do not.
     */
    private boolean isEqual(String s1, String s2) {
        return s1 == s2 || (s1 != null && s2 != null && s1.equals(s2));
    }
}
