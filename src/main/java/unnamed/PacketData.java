/*
 * Holds a byte buffer and a length, both starting empty, plus two public status integers.
 */
package unnamed;

public final class PacketData {
    public static int ANSWERED = 0;
    public static int FAILED = 1;
    public byte[] data = new byte[0];
    public int length = 0;
}
