package unnamed;

import org.bouncycastle.util.encoders.Base64;

/**
 * Text form of binary upload data.
 */
public final class ByteCodec {
    /**
     * Base64 of len bytes of data from offset.
     */
    public static String copyRange(byte[] data, int offset, int len) {
        return new String(Base64.encode(data, offset, len));
    }
}
