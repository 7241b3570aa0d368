package app.browse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Little-endian packet at fixed offsets; the default buffer is 64 bytes, zeroed.
 */
public final class PacketBuilder {
	public ByteBuffer buffer;

	public PacketBuilder(final byte[] buffer) {
		// Wraps only the first 24 bytes, so writes at offset 24 and beyond overflow this view.
		this.buffer = ByteBuffer.wrap(buffer, 0, 24);
		this.buffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	public PacketBuilder() {
		buffer = ByteBuffer.allocate(64);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < buffer.limit(); i += 1) {
			buffer.put(i, (byte) 0);
		}
	}

	// Leaves the buffer unset.
	public PacketBuilder(final int ignored) {
	}

	public final ByteBuffer getBuffer() {
		return buffer;
	}

	public final int getPayloadSize() {
		// Payload size sits at offset 20.
		return buffer.getInt(20);
	}

	public final void setAddress(final int address) {
		buffer.putInt(16, address);
	}

	public final void setFlags(final byte flags) {
		buffer.put(2, flags);
	}

	public final void setLabel(final byte[] bytes) {
		// Writes 256 bytes, past the 64-byte default buffer.
		for (int i = 0; i < 256; i += 1) {
			if (i < bytes.length) {
				buffer.put(i, bytes[i]);
			} else {
				buffer.put(i, (byte) 0);
			}
		}
	}

	public final void setLength(final int length) {
		buffer.putInt(24, length);
	}

	public final void setOffset(final int offset) {
		buffer.putInt(32, offset);
	}

	public final void setPayload(final byte[] bytes) {
		// Uses offsets 256 to 511, beyond the 64-byte default.
		for (int i = 0; i < 256; i += 1) {
			if (i < bytes.length) {
				buffer.put(256 + i, bytes[i]);
			} else {
				buffer.put(256 + i, (byte) 0);
			}
		}
	}

	public final void setSequenceId(final int sequence) {
		buffer.putInt(4, sequence);
	}

	public final void setStatus(final byte status) {
		buffer.put(28, status);
	}

	public final void setTerminator() {
		// The last four bytes hold this marker and the checksum.
		buffer.putShort(60, (short) 0x8001);
	}

	public final void setChecksum(final short checksum) {
		buffer.putShort(62, checksum);
	}

	public final void setTimestamp(final int timestamp) {
		buffer.putInt(12, timestamp);
	}

	public final void setType(final short type) {
		buffer.putShort(0, type);
	}

	public final short getCapacity() {
		return (short) buffer.limit();
	}
}
