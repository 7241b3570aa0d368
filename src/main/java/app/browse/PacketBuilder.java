/*
 * Reads and writes fields of a little-endian packet at fixed byte offsets, using absolute puts and
 * gets so the buffer position never moves. The no-argument constructor makes a zeroed 64-byte
 * buffer, and the array constructor wraps the first 24 bytes of a given array. Accessors need
 * buffer assigned, which the int constructor does not do. setName and setPassword write 256 bytes
 * from offsets 0 and 256, so they need a limit of at least 256 and 512.
 */
package app.browse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PacketBuilder {
	/**
	 * Field layout: size at 0, type at 2, sequence at 4, protocol at 12, client address at 16,
	 * payload size at 20, screen timeout at 24, quality at 28, object timeout at 32, marker at 60
	 * and checksum at 62.
	 */
	public ByteBuffer buffer;

	public PacketBuilder(final byte[] buffer) {
		// wrap keeps the whole array as backing but sets the limit to 24, and absolute access is
		// checked against the limit, so only offsets below 24 are usable, which still covers
		// getPayloadSize at 20.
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
		return buffer.getInt(20);
	}

	public final void setClientAddress(final int address) {
		buffer.putInt(16, address);
	}

	public final void setType(final byte type) {
		buffer.put(2, type);
	}

	public final void setName(final byte[] bytes) {
		for (int i = 0; i < 256; i += 1) {
			// Bytes past the input are zero-filled and input beyond 256 bytes is cut off, so the
			// field is fixed width with no length prefix.
			if (i < bytes.length) {
				buffer.put(i, bytes[i]);
			} else {
				buffer.put(i, (byte) 0);
			}
		}
	}

	public final void setScreenTimeout(final int timeout) {
		buffer.putInt(24, timeout);
	}

	public final void setObjectTimeout(final int timeout) {
		buffer.putInt(32, timeout);
	}

	public final void setPassword(final byte[] bytes) {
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

	public final void setQuality(final byte quality) {
		buffer.put(28, quality);
	}

	public final void setCrcFlag() {
		// The last four bytes hold this CRC marker and the checksum.
		buffer.putShort(60, (short) 0x8001);
	}

	public final void setChecksum(final short checksum) {
		buffer.putShort(62, checksum);
	}

	public final void setProtocol(final int protocol) {
		buffer.putInt(12, protocol);
	}

	public final void setSize(final short size) {
		buffer.putShort(0, size);
	}

	/**
	 * Returns the limit as a short: 64 for the allocated buffer, 24 for a wrapped one.
	 */
	public final short getCapacity() {
		return (short) buffer.limit();
	}
}
