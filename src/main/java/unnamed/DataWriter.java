package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the binary record layout of the scan entries (see AccessPoint.binaryWrite).
 */
public final class DataWriter {
    public DataOutputStream out;

    public DataWriter(DataOutputStream out) {
        this.out = out;
    }

    /**
     * The double's bytes in reverse order, as BinaryRecordReader.readDouble reads them back.
     */
    public final void writeEncodedDouble(double d) throws IOException {
        out.write(ByteConversions.reverseBytes(ByteConversions.doubleToBytes(d)));
    }

    public final void writeRawByte(byte b) throws IOException {
        out.writeByte(b);
    }
}
