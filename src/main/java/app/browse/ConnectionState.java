/*
 * Holds per-connection state shared between threads. Screen number, channel, offsets and ratio
 * each have their own lock object, and the accessors present synchronize on the lock of their
 * field, so a locked read sees the last locked write. Start header and worker state are final and
 * built in the constructor. Error code, start body, panel address and the first-attempt flag are
 * plain public fields with no locking.
 */
package app.browse;

import java.nio.channels.SocketChannel;

public final class ConnectionState {
	
	/**
	 * Separate locks let one field be written without blocking readers of another.
	 */
	public final Object screenNumberLock;
	public final Object channelLock;
	public final Object offsetXLock;
	public final Object offsetYLock;
	public final Object ratioLock;
	/**
	 * Starts at 0, and startBody starts null, as neither is set in the constructor.
	 */
	public short errorCode;
	public PacketBuilder startBody;
	public int panelAddress;
	public boolean firstAttempt;
	public short screenNumber;
	public double ratio;
	/**
	 * Built by the no-argument PacketBuilder constructor, so it starts as a zeroed 64-byte
	 * little-endian buffer.
	 */
	public final PacketBuilder startHeader;
	public SocketChannel channel;
	public int offsetX;
	public int offsetY;
	public final SyncState workerState;
	
    public ConnectionState() {
		workerState = new SyncState();
		screenNumberLock = new Object();
		channelLock = new Object();
		startHeader = new PacketBuilder();
		offsetXLock = new Object();
		offsetYLock = new Object();
		ratioLock = new Object();
	}
	
	public final int getOffsetY() {
		synchronized (offsetYLock) {
			return this.offsetY;
		}
	}
	public final double getRatio() {
		synchronized (ratioLock) {
			return this.ratio;
		}
	}
	public final short getScreenNumber() {
		synchronized (screenNumberLock) {
			return this.screenNumber;
		}
	}
	/**
	 * No lock, since workerState is final and set in the constructor.
	 */
	public final SyncState getWorkerState() {return workerState;}
	public final SocketChannel getChannel() {
		synchronized (channelLock) {
			return this.channel;
		}
	}
	
	public final void setOffsetY(int offsetY) {
		synchronized (offsetYLock) {
			this.offsetY = offsetY;
		}
	}
	public final void setRatio(double ratio) {
		synchronized (ratioLock) {
			this.ratio = ratio;
		}
	}
	/**
	 * offsetX has a setter but no locked getter.
	 */
	public final void setOffsetX(int offsetX) {
		synchronized (offsetXLock) {
			this.offsetX = offsetX;
		}
	}
	public final void setChannel(SocketChannel channel) {
		synchronized (channelLock) {
			this.channel = channel;
		}
	}
}
