package app.browse;

import java.nio.channels.SocketChannel;

/**
 * Each field has its own lock, so reads and writes of one field never block another.
 */
public final class ConnectionState {
	
	public final Object flagsLock;
	public final Object channelLock;
	public final Object limitLock;
	public final Object countLock;
	public final Object ratioLock;
	public short mode;
	public PacketBuilder outBuffer;
	public int port;
	public boolean connected;
	public short flags;
	public double ratio;
	public final PacketBuilder buffer;
	public SocketChannel channel;
	public int limit;
	public int count;
	public final SyncState packetQueue;
	
    public ConnectionState() {
		packetQueue = new SyncState();
		flagsLock = new Object();
		channelLock = new Object();
		buffer = new PacketBuilder();
		limitLock = new Object();
		countLock = new Object();
		ratioLock = new Object();
	}
	
	public final int getCount() {
		synchronized (countLock) {
			return this.count;
		}
	}
	public final double getRatio() {
		synchronized (ratioLock) {
			return this.ratio;
		}
	}
	public final short getFlags() {
		synchronized (flagsLock) {
			return this.flags;
		}
	}
	/**
	 * No lock, since packetQueue is final and set in the constructor.
	 */
	public final SyncState getQueue() {return packetQueue;}
	public final SocketChannel getChannel() {
		synchronized (channelLock) {
			return this.channel;
		}
	}
	
	public final void setCount(int count) {
		synchronized (countLock) {
			this.count = count;
		}
	}
	public final void setRatio(double ratio) {
		synchronized (ratioLock) {
			this.ratio = ratio;
		}
	}
	/**
	 * limit has a setter but no locked getter.
	 */
	public final void setLimit(int limit) {
		synchronized (limitLock) {
			this.limit = limit;
		}
	}
	public final void setChannel(SocketChannel channel) {
		synchronized (channelLock) {
			this.channel = channel;
		}
	}
}
