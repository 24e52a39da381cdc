package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class BinaryRecordReader extends ByteConversions {
	
	private DataInputStream stream = null;

	public BinaryRecordReader(DataInputStream stream) {
		this.stream = stream;
	}

	/**
	 * readDouble returns the next number from the stream as 8-byte double.
	 * @throws IOException
	 */
	public final double readDouble() throws IOException {
		byte[] result = new byte[8];
		stream.readFully(result);
		// The bytes are reversed before conversion; without this the same record yields a
		// different value.
		result = reverseBytes(result); //needed!
		return bytesToDouble(result);
	}

	private int readInt() throws IOException {
		byte[] b = intToBytes(stream.readInt());
		// Turns the big-endian int from readInt into its byte-reversed value.
		b = reverseBytes(b);
		return bytesToInt(b);
	}
}
