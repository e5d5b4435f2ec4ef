package com.garbebex.kms.kmsi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Keeps idle sockets in socketPool and handed-out ones in usedSocketPool; all pool changes go
 * through synchronized methods so both collections stay consistent.
 */
public class SocketPool {
	private Logger log = Logger.getLogger(SocketPool.class);

	private InetAddress address;
	private int port;
	private int minPoolSize; // initial pool size
	private int maxPoolSize = 10; // maximum pool size.
	private int currentPoolSize;
	private int timeout;

	// Sockets currently handed out, keyed by socket
	private Map<Socket, SocketPoolEntry> usedSocketPool;

	// Socket pool
	private LinkedList<SocketPoolEntry> socketPool;

	public SocketPool(InetAddress address, int port, int timeout, int poolSize)
			throws IOException {

		this.address = address;
		this.port = port;
		this.minPoolSize = poolSize;
		this.timeout = timeout;

		try {
			initPool(); // init my socket pool.

		} catch (IOException e) {
			log.error("keyservices connecting error", e);
			disconnect();
			throw e;
		}
	}

	public synchronized SocketPoolEntry getSocket() {
		// If I'm using the max number of sockets right now, wait for one to be
		// returned
		while (usedSocketPool.size() == maxPoolSize) {
			System.out.println("Socket pool empty");
			try {
				wait();
			} catch (InterruptedException e) {
				// Do nothing
			}
		}

		SocketPoolEntry entry = null;

		// If I don't have any poolSocketEntries, create one.
		if (socketPool.size() == 0) {
			try {
				entry = newPoolEntry();
			} catch (Exception e) {
				log.error("keyservices connecting error", e);
				throw new RuntimeException("keyservices connecting error.");
			}

		} else {// pool-Sockets exist
			entry = socketPool.poll();

			// A pooled socket is probed before reuse; if the probe fails it is closed and replaced
			// by a fresh connection, and a failed reconnect surfaces as RuntimeException.
			if (!testActivity(entry)) // if pooledConnection is invalid, destroy it
			{
				try {
					entry.getSocket().close();
					// init a new pooledConnection
					entry = newPoolEntry();
				} catch (Exception e) {
					log.error("keyservices connecting error", e);
					throw new RuntimeException("keyservices connecting error.");
				}
			}
		}

		Socket socket = entry.getSocket();

		// Mark the entry as handed out, increment the handout count
		entry.setHandedOut(true);
		// Keyed by the Socket itself, so returnSocket must pass the same entry whose socket was
		// handed out.
		usedSocketPool.put(socket, entry);

		System.out.println("Socket " + entry + " handed out from pool");
		System.out.println(socketPool.size() + " sockets are left in pool");

		return entry;
	}

	/**
	 * Sends a fixed probe and accepts either an echo of it or the listed reply; any IOException,
	 * including the 30 second read timeout, counts as inactive.
	 */
	private boolean testActivity(SocketPoolEntry entry) {
		boolean result = false;

		if (entry == null)
			return result;

		String activityCmd = "100000023";
		String activityCmdResp = null;
		int timeOut = 30 * 1000;// ms

		try {
			// set the socket timeout-30seconds.
			entry.getSocket().setSoTimeout(timeOut);

			BufferedReader read = entry.getRead();
			OutputStream write = entry.getWrite();

			write.write(activityCmd.getBytes());
			write.flush();
			// readLine needs a line terminator from the peer; without one the read blocks until
			// the timeout.
			activityCmdResp = read.readLine();

			if (activityCmd.equals(activityCmdResp)
					|| "E80000004".equalsIgnoreCase(activityCmdResp)) {
				result = true;
			}
		} catch (IOException e) {
			result = false;
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * A null entry is only logged; the pool is left unchanged and no waiter is notified.
	 */
	public synchronized void returnSocket(SocketPoolEntry entry) {
		if (entry != null) {

			entry.setHandedOut(false);
			usedSocketPool.remove(entry.getSocket());

			// Close the socket if the pool already holds enough, otherwise
			// return it to the pool for later use
			int count = usedSocketPool.size() + socketPool.size();
			// Idle sockets are kept only while used plus idle stays below minPoolSize, so extra
			// sockets opened under load are closed on return rather than kept.
			if (count >= minPoolSize) {
				try {
					entry.getSocket().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				socketPool.add(entry);
			}

			// Notify my waiting threads that a new socket is available.
			notify();

			System.out.println("Socket returned: " + entry.getSocket() + ". "
					+ socketPool.size() + " sockets in pool");
		} else {
			// entry is null
			System.out
					.println("Attemted to return an unmanaged socket or a socket that has already been handed in: "
							+ entry);
		}
	}

	/**
	 * Runs once from the constructor; if any connect fails the IOException propagates and the
	 * constructor closes the sockets already opened and rethrows it, so no pool is created.
	 */
	private void initPool() throws IOException {
		if (currentPoolSize != 0) {
			throw new IOException("pool already initialized");
		}
		// Create the socket pool
		socketPool = new LinkedList<SocketPoolEntry>();
		usedSocketPool = new HashMap<Socket, SocketPoolEntry>();

		currentPoolSize = 0;
		// Post-increment makes the loop run exactly minPoolSize times, e.g. minPoolSize 3 opens 3
		// sockets; zero opens none.
		while (currentPoolSize++ < minPoolSize) {
			socketPool.add(newPoolEntry());
		}
	}

	private SocketPoolEntry newPoolEntry() throws IOException {
		return new SocketPoolEntry(address, port, timeout);
	}

	private void writeCallbackInfo(Socket s) {
		try {
			ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes idle sockets only; sockets currently handed out are left open.
	 */
	public synchronized void disconnect() {
		for (SocketPoolEntry s : socketPool) {
			try {
				s.getSocket().close();
			} catch (IOException e) {
				System.out.println("Error closing socket");
			}
		}
	}

	/**
	 * SocketPoolEntry define
	 * 
	 */
	class SocketPoolEntry {
		// The actual socket that this poolEntry corresponds to
		private Socket socket;

		// The time millis when this entry was connected
		private long connectedTime;

		// The number of times this socket was handed out
		private int handedOutCount;

		// The last time millis when this socket was handed out
		private long handedOutSince;

		// Whether this socket is currently handed out
		private boolean handedOut;

		private ObjectOutputStream out = null;
		private ObjectInputStream in = null;

		private BufferedReader read = null;
		private OutputStream write = null;

		/**
		 * Hash follows the socket, so an entry hashes the same as its Socket.
		 */
		@Override
		public int hashCode() {
			return socket.hashCode();
		}

		/**
		 * Streams are created lazily and cached per entry, so every caller on this socket shares
		 * the same reader and writer and any buffered input.
		 */
		public synchronized BufferedReader getRead() throws IOException {
			if (read == null) {
				read = new BufferedReader(new InputStreamReader(
						socket.getInputStream()));
			}

			return read;
		}

		public synchronized OutputStream getWrite() throws IOException {
			if (write == null) {
				write = socket.getOutputStream();
			}

			return write;
		}

		public synchronized ObjectOutputStream getOut() throws IOException {
			if (out == null) {
				out = new ObjectOutputStream(socket.getOutputStream());
			}

			return out;
		}

		public synchronized ObjectInputStream getIn() throws IOException {
			if (in == null) {
				in = new ObjectInputStream(socket.getInputStream());
			}

			return in;
		}

		public SocketPoolEntry(InetAddress address, int port, int timeout)
				throws IOException {

			socket = new Socket(address, port);
			try {
				// Linger on with zero timeout makes close reset the connection instead of a
				// graceful shutdown.
				socket.setSoLinger(true, 0);
				socket.setPerformancePreferences(1, 0, 0);
			} catch (SocketException e) {
				e.printStackTrace();
			}

			connectedTime = System.currentTimeMillis();
			handedOutCount = 0;
			// -1 marks an entry never handed out.
			handedOutSince = -1;
			handedOut = false;

		}

		public long getConnectedTime() {
			return connectedTime;
		}

		public void setConnectedTime(long connectedTime) {
			this.connectedTime = connectedTime;
		}

		public boolean isHandedOut() {
			return handedOut;
		}

		/**
		 * Only the transition to true counts a handout and stamps the time; setting false leaves
		 * both values.
		 */
		public void setHandedOut(boolean handedOut) {
			this.handedOut = handedOut;
			if (handedOut) {
				handedOutCount++;
				handedOutSince = System.currentTimeMillis();
			}
		}

		public int getHandedOutCount() {
			return handedOutCount;
		}

		public long getHandedOutSince() {
			return handedOutSince;
		}

		public Socket getSocket() {
			return socket;
		}

		public void setSocket(Socket socket) {
			this.socket = socket;
		}
	}
}
