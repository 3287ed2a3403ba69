/*
 * Generates a fresh 1024-bit RSA key pair and writes its encoded keys under keys/ in a temporary
 * directory. It then runs RSAPublicEncryption's main there in a child JVM. The text printed after
 * the "Encrypted to: " prefix is decrypted in this process with RSAPrivateDecryption, reading the
 * same private key file, and must give back Test String.
 */
package com.dorratra.util.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;

/**
 * RSAPublicEncryption's main encrypts with keys/EM.public (X.509), and RSAPrivateDecryption turns it back
 * with keys/EM.private (PKCS#8).
 */
public class RSAEncryptionTest {

    @Test
    public void whatThePublicKeyEncryptsThePrivateKeyDecrypts() throws Exception {
        File dir = Files.createTempDirectory("rsa").toFile();
        File keys = new File(dir, "keys");
        keys.mkdir();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        Files.write(new File(keys, "EM.public").toPath(), pair.getPublic().getEncoded());
        Files.write(new File(keys, "EM.private").toPath(), pair.getPrivate().getEncoded());

        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The working directory is set to dir so that the main finds keys/EM.public relative to
        // it.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
                RSAPublicEncryption.class.getName()).directory(dir).redirectErrorStream(true).start();
        String out;
        try (InputStream in = p.getInputStream()) {
            out = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        // The child's output is the failure message, so a non-zero exit shows what the child
        // printed.
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.startsWith("Encrypted to: "));
        String encrypted = out.substring("Encrypted to: ".length());

        RSAPrivateDecryption decryptor = new RSAPrivateDecryption(new File(keys, "EM.private"));
        assertEquals("Test String", decryptor.decrypt(encrypted));
    }
}
