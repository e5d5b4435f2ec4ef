/*
 * Keeps TCP connections to one address and port for reuse: the constructor opens minPoolSize of
 * them at once, getSocket lends an idle one after probing it (or opens a new one), and
 * returnSocket takes it back and either keeps it idle or closes it. The idle list and the map of
 * lent entries are shared state, touched only inside synchronized methods on the pool object.
 * getSocket waits while the lent count equals maxPoolSize, and the notify in returnSocket wakes
 * one such waiter, so every borrowed entry must come back through returnSocket.
 */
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

/*
 *@note 连接池
 */
public class SocketPool
{
	
	/**
	 * Static, so all pools share one Configuration; the two settings below are parsed once per
	 * pool while its fields are set up, and a non-integer value makes parseInt throw
	 * NumberFormatException from the constructor.
	 */
	static Configuration configuration = new Configuration();

	private Logger log = Logger.getLogger(SocketPool.class);

	/**  最大连接数 */
	private int maxPoolSize =  Integer.parseInt(configuration.getValue("ikmsMaxPoolSize", "50"));
    /**连接测试超时时间*/
    private int testIkmsSocketTimeout = Integer.parseInt(configuration.getValue("testIkmsSocketTimeout", "2000"));  
	/**  已存在的连接数目 */
	private int currentPoolSize;
	/**  初始连接数目 */
	private int minPoolSize;
	/**超时时间*/
	private int timeout;
	/**已借出的连接*/
	private Map<Socket, SocketPoolEntry> usedSocketPool;
	/**空闲连接*/
	private LinkedList<SocketPoolEntry> socketPool;
	
	private InetAddress address;

	private int port;

	/**
	 * Wraps one socket plus two sets of streams created on first use: object streams and a line
	 * reader with a raw output stream. testActivity uses only the line reader and raw output.
	 */
	class SocketPoolEntry
	{
		private Socket socket;
		private long connectedTime;
		private int handedOutCount;
		private long handedOutSince;
		private boolean handedOut;
		
		private ObjectOutputStream out = null;
		private ObjectInputStream in = null;
		
		private BufferedReader read = null;  
		private OutputStream write = null;
		
		
		@Override
		public int hashCode()
		{
			
			return socket.hashCode();
		}

		/**
		 * Every field is null-checked, so streams that were never requested are skipped; an
		 * IOException from one close propagates and the remaining closes do not run.
		 */
		public void close() throws IOException
		{
			if(socket != null)
			{
				this.socket.close();
			}
			if(out != null)
			{
				out.close();
			}
			if(in != null)
			{
				in.close();
			}
			if(read != null)
			{
				read.close();
			}
			if(write != null)
			{
				write.close();
			}
		}

		/**
		 * The reader is created on the first call and cached, so every later read shares one
		 * buffer; synchronized keeps two threads from each building their own.
		 */
		public synchronized BufferedReader getRead() throws IOException  {
			if(this.read == null)
			{
				this.read = new BufferedReader(new InputStreamReader( socket.getInputStream()));  
			}
			return read;
		}

		/**
		 * @return the write
		 */
		public synchronized OutputStream getWrite() throws IOException  {
			if(this.write == null)
			{
				this.write = socket.getOutputStream();
			}
			return write;
		}

		/**
		 * @return the out
		 */
		public synchronized ObjectOutputStream getOut() throws IOException  {
			if(this.out == null)
			{
				// ObjectOutputStream writes its stream header to the socket as soon as it is
				// constructed, so the first call to getOut already sends bytes.
				this.out = new ObjectOutputStream(this.socket.getOutputStream());
			}
			return out;
		}

		/**
		 * @return the in
		 */
		public synchronized ObjectInputStream getIn() throws IOException  {
			if(this.in == null)
			{
				// ObjectInputStream reads the peer's stream header in its constructor, so the
				// first call to getIn blocks until that header arrives.
				this.in = new ObjectInputStream(this.socket.getInputStream());
			}
			return in;
		}

		public SocketPoolEntry(InetAddress address, int port, int timeout) throws Exception
		{
			try
			{
				this.socket = new Socket(address, port);
				// Linger on with zero seconds makes close reset the connection at once instead of
				// waiting to flush unsent data.
				this.socket.setSoLinger(true, 0);
				// Arguments rank short connection time first, with latency and bandwidth both at
				// 0.
				this.socket.setPerformancePreferences(1, 0, 0);
				
			}
			catch (SocketException e)
			{
				log.error("SocketPoolEntry SocketException:",e);
				throw e;
			}
			catch (Exception e)
			{
				log.error("SocketPoolEntry Exception:",e);
				throw e;
			}
			
			this.connectedTime = System.currentTimeMillis();
			this.handedOutCount = 0;
			// -1 marks an entry that has never been lent.
			this.handedOutSince = -1;
			this.handedOut = false;
		}

		public long getConnectedTime()
		{
			return connectedTime;
		}

		public void setConnectedTime(long connectedTime)
		{
			this.connectedTime = connectedTime;
		}

		public boolean isHandedOut()
		{
			return handedOut;
		}

		/**
		 * Count and timestamp change only when true is passed; passing false leaves handedOutSince
		 * at the time of the last lending.
		 */
		public void setHandedOut(boolean handedOut)
		{
			this.handedOut = handedOut;
			if (handedOut)
			{
				this.handedOutCount++;
				this.handedOutSince = System.currentTimeMillis();
			}
		}

		public int getHandedOutCount()
		{
			return this.handedOutCount;
		}

		public long getHandedOutSince()
		{
			return this.handedOutSince;
		}

		public Socket getSocket()
		{
			return socket;
		}

		public void setSocket(Socket socket)
		{
			this.socket = socket;
		}
	}

	/**
	 * @param address
	 * @param port
	 * @param timeout 
	 * @param poolSize 
	 */
	public SocketPool(InetAddress address, int port, int timeout, int poolSize) throws IOException
	{
		this.address = address;
		this.port = port;
		this.minPoolSize = poolSize;
		this.timeout = timeout;

		// A failed startup closes whatever idle sockets were already opened and then reaches the
		// caller as a RuntimeException, not as an IOException.
		try
		{
			initPool();
		}
		catch (IOException e)
		{
			log.error("keyservices connecting error IOException",e);
			disconnect();
			throw new RuntimeException("keyservices connecting error IOException");
		}
		catch (Exception e)
		{
			log.error("keyservices connecting error Exception",e);
			disconnect();
			throw new RuntimeException("keyservices connecting error Exception");
		}
	}
	
	public synchronized SocketPoolEntry getSocket()
	{
		// The loop re-checks after every wake-up. An interrupt is logged and the thread goes back
		// to waiting.
		while (usedSocketPool.size() == this.maxPoolSize)
		{
			log.error("Socket pool empty");
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				log.error("Interrupted while sleeping",e);
			}
		}
		SocketPoolEntry entry = null;

		// With no idle entries a fresh connection is opened, which still counts toward the
		// maxPoolSize limit once it is lent.
		if (socketPool.size() == 0)
		{
			try
			{
				entry = newPoolEntry();
			}
			catch (Exception e)
			{
				log.error("keyservices connecting error",e);
				throw new RuntimeException("keyservices connecting error.");
			}
		}
		else
		{
			entry = socketPool.poll();
			// A failed probe closes the old socket and lends a newly opened connection in its
			// place.
			if(!testActivity(entry))
			{
				try
				{
					entry.getSocket().close();
					entry = newPoolEntry();
				}
				catch (Exception e)
				{
					log.error("keyservices connecting error",e);
					throw new RuntimeException("keyservices connecting error.");
				}	
			}
			
		}

		Socket socket = entry.getSocket();
		entry.setHandedOut(true);
		usedSocketPool.put(socket, entry);
		log.info("Socket " + entry + " handed out from pool");
		log.info(socketPool.size()+" sockets are left in pool");
		return entry;
	}
	/**
	 * <p>Summary: 测试Activity状态.</p>  
	 */
	private boolean testActivity(SocketPoolEntry entry)
	{
		boolean result = false;
		if(entry == null)
		{
			return result;
		}
		
		// Sends this fixed command and reads one line back. The result is true only if the reply
		// equals the command exactly or equals the second literal, ignoring case. A null entry
		// returns false.
		String activityCmd = "100000023";
		String activityCmdResp = null;
		try
		{   
			// A read timeout set here stays on the socket after the probe; a silent peer makes
			// readLine throw after testIkmsSocketTimeout ms (2000 by default), and that is caught
			// as false.
			entry.getSocket().setSoTimeout(testIkmsSocketTimeout);
			BufferedReader read = entry.getRead();  
			OutputStream write = entry.getWrite();
			
			write.write(activityCmd.getBytes());
			write.flush();
			
			activityCmdResp = read.readLine();  
			if(activityCmd.equals(activityCmdResp) || "E80000004".equalsIgnoreCase(activityCmdResp))
			{
				result = true;
			}
			
			log.info("socket test result:"+result);
		}
		catch (IOException e)
		{
			result = false;
			log.error("testActivity:",e);
		}
		catch (Exception e)
		{
			result = false;
			log.error("testActivity:",e);
		}
		return result;
	}
	
	public synchronized void returnSocket(SocketPoolEntry entry)
	{
		if (entry != null)
		{
			entry.setHandedOut(false);
			usedSocketPool.remove(entry.getSocket());

			// The count is taken after the entry leaves the lent map. With minPoolSize 5, 2 others
			// lent and 2 idle, the count is 4, so the entry stays idle; with 4 idle it would be 6
			// and the entry is closed.
			int count = usedSocketPool.size() + socketPool.size();
			if (count >= this.minPoolSize)
			{
				try
				{
					entry.close();
				}
				catch (IOException e)
				{
					log.error("returnSocket IOException:",e);
				}
				catch (Exception e)
				{
					log.error("returnSocket Exception:",e);
				}
			}
			else
			{
				socketPool.add(entry);
			}
			// Called whether the entry was kept or closed, so one waiter in getSocket gets a
			// chance to proceed either way.
			notify();
			log.info("Socket returned: " + entry.getSocket() + ". " + socketPool.size() + " sockets in pool");
		}
		else
		{
			log
					.info("Attemted to return an unmanaged socket or a socket that has already been handed in: "
							+ entry);
		}

	}

	private void initPool() throws Exception
	{
		if (currentPoolSize != 0)
		{
			throw new IOException("pool already initialized");
		}
		socketPool = new LinkedList<SocketPoolEntry>();
		usedSocketPool = new HashMap<Socket, SocketPoolEntry>();
		this.currentPoolSize = 0;
		// Post-increment: with minPoolSize 3 the test sees 0, 1 and 2 and adds three entries, then
		// fails at 3, leaving currentPoolSize at 4.
		while (currentPoolSize++ < minPoolSize)
		{
			socketPool.add(newPoolEntry());
		}
		if (log.isInfoEnabled())
		{
			log.info("SocketPool initiated. Pool size=" + socketPool.size());
		}

	}

	private SocketPoolEntry newPoolEntry() throws Exception
	{
		log.info("new socket poolentry address:"+address+" port:"+port);
		return new SocketPoolEntry(address,port, timeout);
	}

	public synchronized void disconnect()
	{
		// Walks only the idle list; each close failure is logged and the loop moves on to the next
		// entry.
		for (SocketPoolEntry s : socketPool)
		{
			try
			{
				s.close();
			}
			catch (IOException e)
			{
				log.error("disconnect IOException:Error closing socket",e);
			}
			catch (Exception e)
			{
				log.error("disconnect Exception:Error closing socket",e);
			}
		}
	}

}
