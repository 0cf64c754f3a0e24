import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Wrapper around byte-oriented stream I/O providing convenience methods for
 * common data types. Can be used for both reading and writing (but not
 * both at once).
 */
public final class StreamBuffer {

	/** Whether this instance is a reader (true) or writer (false). */
	private boolean reading;

	/** Input stream for reading, null if writing. */
	DataInputStream input;

	/** Output stream for writing, null if reading. */
	private DataOutputStream output;

	/** Underlying byte buffer for the reader case. */
	private byte[] data;

	/** Length of the region within {@link #data}. */
	private int size;

	/** Base offset within {@link #data}. */
	private int offset;

	/** Accumulates output bytes for the writer case. */
	private ByteArrayOutputStream buffer;

	private StreamBuffer() {
	}

	/**
	 * Creates a reader over the given byte array region.
	 */
	public static StreamBuffer openReader(final byte[] data, final int offset, final int size) {
		StreamBuffer reader;
		(reader = new StreamBuffer()).input = new DataInputStream(new ByteArrayInputStream(data, offset, size));
		reader.data = data;
		reader.size = size;
		reader.offset = offset;
		reader.reading = true;
		return reader;
	}

	/**
	 * Creates a writer that accumulates output internally.
	 */
	public static StreamBuffer openWriter() {
		StreamBuffer writer;
		(writer = new StreamBuffer()).buffer = new ByteArrayOutputStream();
		writer.output = new DataOutputStream(writer.buffer);
		writer.reading = false;
		return writer;
	}

	/**
	 * Returns the total size.
	 */
	public final int size() {
		// A reader reports its region length, not the length of the whole source array.
		return this.reading ? this.size : this.buffer.size();
	}

	/**
	 * Reads a boolean value, returning false on I/O error. End of stream is rethrown.
	 */
	public final boolean readBoolean() {
		boolean value = false;
		try {
			value = this.input.readBoolean();
		} catch (EOFException ex) {
			// EOFException leaves unchecked, so callers can detect a truncated stream while other
			// read errors still return 0.
			throw rethrow(ex);
		} catch (IOException ex) {
		}
		return value;
	}

	/**
	 * Reads a signed byte, returning 0 on I/O error. End of stream is rethrown.
	 */
	public final byte readByte() {
		byte value = 0;
		try {
			value = this.input.readByte();
		} catch (EOFException ex) {
			// Same rule as readBoolean: only end of stream escapes.
			throw rethrow(ex);
		} catch (IOException ex) {
		}
		return value;
	}

	/**
	 * Reads an unsigned byte, returning 0 on I/O error. End of stream is rethrown.
	 */
	public final int readUnsignedByte() {
		int value = 0;
		try {
			value = this.input.readUnsignedByte();
		} catch (EOFException ex) {
			throw rethrow(ex);
		} catch (IOException ex) {
		}
		return value;
	}

	/**
	 * Reads a signed short, returning 0 on I/O error. End of stream is rethrown.
	 */
	public final short readShort() {
		short value = 0;
		try {
			value = this.input.readShort();
		} catch (EOFException ex) {
			throw rethrow(ex);
		} catch (IOException ex) {
		}
		return value;
	}

	/**
	 * Reads a signed int, returning 0 on I/O error. End of stream is rethrown.
	 */
	public final int readInt() {
		int value = 0;
		try {
			value = this.input.readInt();
		} catch (EOFException ex) {
			throw rethrow(ex);
		} catch (IOException ex) {
		}
		return value;
	}

	/**
	 * Writes a boolean value. On I/O error or if reading, the write is dropped.
	 */
	public final void writeBoolean(final boolean value) {
		if (!this.reading) {
			try {
				this.output.writeBoolean(value);
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Writes a byte value. On I/O error or if reading, the write is dropped.
	 */
	public final void writeByte(final int value) {
		if (!this.reading) {
			try {
				this.output.writeByte(value);
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Writes a 32-bit integer. On I/O error or if reading, the write is dropped.
	 */
	public final void writeInt(final int value) {
		if (!this.reading) {
			try {
				this.output.writeInt(value);
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Returns the bytes of the read region or the accumulated written bytes.
	 * A reader spanning the whole source array returns that array itself.
	 */
	public final byte[] toByteArray() {
		if (this.reading) {
			// The shared array is returned without a copy, so writes to the result change the
			// source.
			if (this.offset == 0 && this.size == this.data.length) {
				return this.data;
			}
			final byte[] data;
			// Otherwise, for example, offset 4 and size 10 copy bytes 4..13 into a new 10-byte
			// array.
			System.arraycopy(this.data, this.offset, data = new byte[this.size], 0, this.size);
			return data;
		} else {
			return this.buffer.toByteArray();
		}
	}

	/** Throws the given exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

}
