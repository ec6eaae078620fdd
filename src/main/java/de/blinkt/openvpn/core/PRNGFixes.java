/*
 * Once apply runs on an old enough Android version, installs a top-priority provider whose
 * SHA1PRNG SecureRandom is UrandomSpi. UrandomSpi reads every random byte from /dev/urandom and
 * writes any given seed back into it.
 */
package de.blinkt.openvpn.core;

import android.os.Build;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * Android 4.3 (API 18) and below may seed SecureRandom poorly; there the default SecureRandom
 * becomes one that reads the kernel's /dev/urandom. Newer versions need nothing.
 */
public final class PRNGFixes {
    private PRNGFixes() {
    }

    public static void apply() {
        if (Build.VERSION.SDK_INT > 18) {
            return;
        }
        // Provider's constructor is protected, hence the empty anonymous subclass.
        Provider provider = new Provider("LinuxPRNG", 1.0, "SecureRandom reading /dev/urandom") {
        };
        // The provider creates the SPI from its class name by reflection, so UrandomSpi has to
        // stay public with a no-argument constructor.
        provider.put("SecureRandom.SHA1PRNG", UrandomSpi.class.getName());
        // Position 1 puts this provider ahead of all others, so new SecureRandom() and SHA1PRNG
        // lookups land here.
        Security.insertProviderAt(provider, 1);
    }

    public static class UrandomSpi extends SecureRandomSpi {
        private static final File URANDOM = new File("/dev/urandom");

        @Override
        protected void engineSetSeed(byte[] seed) {
            try (FileOutputStream out = new FileOutputStream(URANDOM)) {
                out.write(seed);
            } catch (IOException ignored) {
                // Mixing in a seed is optional; the kernel keeps its own entropy.
            }
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(URANDOM))) {
                in.readFully(bytes);
            } catch (IOException e) {
                // A failed read throws instead of returning the array partly unfilled.
                throw new SecurityException("Failed to read /dev/urandom", e);
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            byte[] seed = new byte[numBytes];
            engineNextBytes(seed);
            return seed;
        }
    }
}
