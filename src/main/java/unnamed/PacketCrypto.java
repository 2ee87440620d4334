/*
 * A stateless singleton: each call builds its own Cipher, so callers on different threads share
 * nothing. The sealed form is the IV, then the ciphertext with a 16-byte tag, and decrypt reads
 * the IV back from the front of src. The key must be 16, 24 or 32 bytes for AES.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals and opens the proxy frames with the connection's secret: AES-GCM, a random 12-byte IV
 * before the sealed bytes.
 */
public class PacketCrypto {

    public static final int IV_SIZE = 12;
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final PacketCrypto INSTANCE = new PacketCrypto();

    public static PacketCrypto getInstance() {
        return INSTANCE;
    }

    public byte[] encrypt(byte[] plain, byte[] key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_SIZE];
        // A fresh random IV per message, as GCM under one key must never repeat an IV.
        ApkUtils.getThreadSecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // The 128-bit tag is appended, so the output is the plain length plus 16; a 12-byte
        // message becomes 28 bytes, 40 with the IV.
        byte[] sealed = cipher.doFinal(plain);
        byte[] out = new byte[IV_SIZE + sealed.length];
        System.arraycopy(iv, 0, out, 0, IV_SIZE);
        System.arraycopy(sealed, 0, out, IV_SIZE, sealed.length);
        return out;
    }

    /** Opens src up to its limit into dst, which is left flipped. */
    public void decrypt(ByteBuffer src, ByteBuffer dst, byte[] key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_SIZE];
        src.get(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // A wrong key or altered bytes fail the tag check and throw; dst needs room for src's
        // remaining bytes minus 16.
        cipher.doFinal(src, dst);
        // Flipped so dst reads from its start to the end of the opened bytes.
        dst.flip();
    }
}
