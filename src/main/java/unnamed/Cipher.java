package unnamed;

/**
 * The platform cipher (DesCipher): a hash and a reversible transform.
 */
public interface Cipher {
    byte[] encrypt(byte[] data);

    byte[] decrypt(byte[] data);

    byte[] digest(byte[] data);
}
