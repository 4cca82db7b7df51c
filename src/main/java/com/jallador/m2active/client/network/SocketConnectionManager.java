/*
 * Multiplexes many named service channels over one socket: callers queue open, send and close
 * tasks, and the first task after a drop also queues a reconnect. Once connected, `run` loops on
 * its own thread reading frames of a length, a channel id and a body; channel 0 carries control
 * messages that bind, close or reject services, and other channels feed the listener's buffers.
 * Connections are tracked in two tables, one by service name and one by numeric id, both guarded
 * by synchronizing on `connectionsByService`. State is 0 unconfigured, 1 disconnected, 2 connected
 * and 3 connecting; `lock` guards the moves into connecting.
 */
package com.jallador.m2active.client.network;

import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.controls.PopupAlert;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.platform.SocketFactory;
import com.jallador.m2active.client.runtime.BaseOperation;
import com.jallador.m2active.client.runtime.TaskScheduler;

import a.a.a.a.b_2;
import a.a.a.a.c;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class SocketConnectionManager extends BaseOperation implements Runnable
{
	/**
	 * Set by `register` and lazily by `getInstance`; `disconnect` clears it while connected, so
	 * the next `getInstance` builds a fresh manager.
	 */
	private static SocketConnectionManager instance;
	/**
	 * Zero means not yet loaded; `openConnection` then reads it from VersionInfo once.
	 */
	public static int buildNumber = 0;
	String host;
	int port;
	private com.jallador.m2active.client.platform.Connection connection;
	private DataOutputStream output;
	private DataInputStream input;
	/**
	 * Service name to Connection; an entry is added before the server assigns an id.
	 */
	private Hashtable connectionsByService = new Hashtable();
	/**
	 * Channel id to Connection, filled only when a control message of code 0 arrives.
	 */
	private Hashtable connectionsById = new Hashtable();
	/**
	 * Volatile because the reader thread, the task queue and callers all test it without holding
	 * `lock`.
	 */
	private volatile byte state = 0;
	Object lock = new Object();
	/**
	 * Raw bytes from a control message of code 3; null until one arrives.
	 */
	private byte[] clientAddress = null;
	/**
	 * Both counters include the 8 header bytes of each frame.
	 */
	private volatile int bytesSent = 0;
	private volatile int bytesReceived = 0;
	private String connectMessage = "No internet connection. Or are you out of 3G and WIFI range?";
	private String connectMessageTitle = "Connection error";
	private String connectMessageButton = "Keep trying...";
	private b_2 delegate = null;
	private TaskQueue taskQueue = new TaskQueue();

	/**
	 * The delegate is still null here, so neither state change below reaches a delegate.
	 */
	private SocketConnectionManager()
	{
		super("SocketConnectionManager");
		this.setState((byte)0);
		// Moves to state 1 when a server name and port are configured, and throws if Config is
		// missing.
		this.loadServerConfig();
	}

	/**
	 * Creates the shared instance eagerly and exposes the delegate and popup texts as settable
	 * properties.
	 */
	public static void register()
	{
		registerClass("SocketConnectionManager", SocketConnectionManager.class);
		registerLocalProperty("delegate");
		registerLocalProperty("connectMessage");
		registerLocalProperty("connectMessageTitle");
		registerLocalProperty("connectMessageButton");
		instance = new SocketConnectionManager();
		commitStaticClass(instance);
	}

	public static synchronized SocketConnectionManager getInstance()
	{
		if (instance == null) {
			instance = new SocketConnectionManager();
		}

		return instance;
	}

	/**
	 * Only records the target and marks the manager disconnected; the socket opens when the first
	 * task triggers `startConnecting`.
	 */
	public void connect(String host, int port)
	{
		this.host = host;
		this.port = port;
		this.setState((byte)1);
	}

	/**
	 * Throws when the root or its Config entry is null; when either server value is null it
	 * returns without connecting, leaving the state unconfigured.
	 */
	private void loadServerConfig()
	{
		c engine = BaseOperation.vm;
		b_2 root = engine.c();

		if (root != null) {
			b_2 config = (b_2)engine.a((Object)root, (Object)"Config");

			if (config != null) {
				String serverName = (String)engine.a((Object)config, (Object)"smuxserver");
				Double serverPort = (Double)engine.a((Object)config, (Object)"smuxport");

				if ((serverName != null) && (serverPort != null)) {
					this.connect(serverName, serverPort.intValue());
				}

				return;
			}
		}

		throw new RuntimeException("Network not configured!");
	}

	/**
	 * Throws if VersionInfo is missing; a null buildNumber value makes the unboxing fail.
	 */
	private void loadVersionInfo()
	{
		c engine = BaseOperation.vm;
		b_2 root = engine.c();

		if (root != null) {
			b_2 versionInfo = (b_2)engine.a((Object)root, (Object)"VersionInfo");

			if (versionInfo != null) {
				this.setBuildNumber(((Double)engine.a((Object)versionInfo, (Object)"buildNumber")).intValue());
				return;
			}
		}

		throw new RuntimeException("VersionInfo not configured!");
	}

	public void setBuildNumber(int number)
	{
		buildNumber = number;
		System.out.println("Application build #" + number);
	}

	/**
	 * Queues the request, which registers the listener when it runs; the listener learns the
	 * outcome through onOpened, onUnavailable or onClosed.
	 */
	public void openConnection(String service, String projectName, ConnectionListener2 listener)
	{
		if (buildNumber == 0) {
			this.loadVersionInfo();
		}

		this.enqueue(new OpenConnectionTask(service, projectName, listener));
	}

	public void closeConnection(String service)
	{
		this.enqueue(new CloseTask(service));
	}

	public void sendData(String service, byte[] payload)
	{
		this.enqueue(new SendDataTask(service, payload));
	}

	/**
	 * `startConnecting` runs first, so when a reconnect is needed it is enqueued ahead of the
	 * caller's task.
	 */
	private void enqueue(Task task)
	{
		this.startConnecting();
		this.taskQueue.enqueue(task);
	}

	/**
	 * Returns at once when connected or already connecting, so at most one reconnect chain is
	 * started per outage.
	 */
	private void startConnecting()
	{
		synchronized (this.lock) {
			if ((this.state == 2) || (this.state == 3)) {
				return;
			}

			this.setState((byte)3);
			this.taskQueue.enqueue(new ReconnectTask());
			// The popup shows only if the state is still not connected when the notifier runs and
			// no delegate is set.
			TaskScheduler.getInstance().postDelayed(new SocketConnectionManager.ErrorNotifier(), 2000000L);
		}
	}

	/**
	 * Reads frames until the state leaves 2 or the stream fails. Each frame is a length int, then
	 * a channel id int, then `length` body bytes; any read failure, end of stream, negative length
	 * or channel id of -1 goes through `onDisconnected`.
	 */
	@Override
	public void run()
	{
		while (this.state == 2) {
			try {
				int length = this.input.readInt();

				if (length < 0) {
					this.onDisconnected();
					return;
				}

				this.bytesReceived += length + 8;
				int channelId = this.input.readInt();

				if (channelId == -1) {
					this.onDisconnected();
					return;
				}

				if (channelId == 0) {
					// Channel 0 carries control messages of the multiplexer
					ByteArrayOutputStream message = new ByteArrayOutputStream(length > 1024 ? 1024 : length);
					// Reads at most 1024 bytes at a time; for a length of 3000 the reads ask for
					// 1024, 1024 and 952 bytes when each read fills its request.
					byte[] chunkBuffer = new byte[length > 1024 ? 1024 : length];
					int offset = 0;

					while (offset < length) {
						int chunk = length - offset;

						if (chunk > chunkBuffer.length) {
							chunk = chunkBuffer.length;
						}

						int bytesRead = this.input.read(chunkBuffer, 0, chunk);

						if (bytesRead == -1) {
							this.onDisconnected();
							return;
						}

						message.write(chunkBuffer, 0, bytesRead);
						offset += bytesRead;
					}

					this.handleMessage(message.toByteArray());
				} else {
					// Channel ids only reach this table after the open reply has been handled, so
					// data for a channel that is still pending is discarded by the branch below.
					SocketConnectionManager.Connection conn = (SocketConnectionManager.Connection)this.connectionsById.get(new Integer(channelId));

					if (conn != null) {
						int received = 0;

						while (received < length) {
							MessageBuffer buffer;

							try {
								// The listener is asked for a buffer on every pass with the whole
								// frame length, so it may hand back the same buffer until that
								// buffer is full.
								buffer = conn.listener.allocateBuffer(length);
							} catch (Error err) {
								System.out.println("Er1: " + conn.listener.getClass().getName());
								err.printStackTrace();
								buffer = null;
							}

							byte[] data;

							try {
								data = buffer.getData();
							} catch (Error err) {
								data = null;
								System.out.println("Er2: " + err);
							}

							int chunk = length - received;

							// Never reads past the buffer's free space; the rest of the frame is
							// read into the next buffer the listener returns.
							if (buffer.remaining() < chunk) {
								chunk = buffer.remaining();
							}

							int bytesRead;

							try {
								bytesRead = this.input.read(data, buffer.getReadCount(), chunk);
							} catch (Error err) {
								bytesRead = -1;
								System.out.println("Er3: " + err);
							}

							if (bytesRead == -1) {
								this.onDisconnected();
								return;
							}

							buffer.advance(bytesRead);
							received += bytesRead;

							try {
								// onData fires only when a buffer fills, and listener errors are
								// logged so that they cannot end the read loop.
								if (buffer.isFull()) {
									conn.listener.onData(conn.service);
								}
							} catch (Throwable t) {
								System.out.println("throwable in listener " + t.getClass().getName());
								t.printStackTrace();
							}

							Thread.yield();
						}
					} else {
						// Unknown channel: read and discard the payload
						byte[] discard = new byte[length > 1024 ? 1024 : length];
						int skipped = 0;

						while (skipped < length) {
							int chunk = length - skipped;

							if (chunk > discard.length) {
								chunk = discard.length;
							}

							int bytesRead = this.input.read(discard, 0, chunk);

							if (bytesRead == -1) {
								this.onDisconnected();
								return;
							}

							skipped += bytesRead;
						}
					}
				}
			} catch (IOException ex) {
				this.onDisconnected();
				return;
			} catch (Throwable t) {
				System.out.println("Throwable in SocketConnectionManager run " + t.getClass().getName());
				t.printStackTrace();
				this.onDisconnected();
				return;
			}
		}

		// Reached only when another thread changed the state, so the streams are dropped without
		// closing them here.
		this.input = null;
		this.output = null;
		this.connection = null;
	}

	/**
	 * The first byte is the control code, and the layout of the rest depends on that code.
	 */
	private void handleMessage(byte[] data) throws IOException
	{
		DataInputStream dis = new DataInputStream(
				new ByteArrayInputStream(data));
		int code = dis.read();
		String service;
		SocketConnectionManager.Connection connection;

		switch (code) {
			// The server assigns the channel id for a requested service and the listener is told
			// that the service has opened.
			case 0:
				int id = dis.readInt();

				service = dis.readUTF();
				
				synchronized(connectionsByService)
				{
					connection = (SocketConnectionManager.Connection)this.connectionsByService.get(service);
					if (connection != null) {
						connection.id = id;
						this.connectionsById.put(new Integer(id), connection);
						connection.listener.onOpened(service);
					}
				}

				return;
			// A close removes the service entry only if it still points at this id, because the
			// same service may already have been reopened under a new Connection.
			case 1:
				int closedId = dis.readInt();
				
				synchronized(connectionsByService) {
					connection = (SocketConnectionManager.Connection)this.connectionsById.get(new Integer(closedId));

					if (connection != null) {
						connection.listener.onClosed(connection.service);
						
						// Service might point to another connection already
						SocketConnectionManager.Connection forService = (SocketConnectionManager.Connection)this.connectionsByService.get(connection.service);
						
						// Only if this is the connection for the service we
						// remove it (an unavailable service has no entry left)
						if (forService != null && forService.id == closedId)
							this.connectionsByService.remove(connection.service);

						this.connectionsById.remove(new Integer(closedId));
					}
				}

				// An optional trailing int equal to 1 flags an overflow, which is only logged.
				if ((dis.available() >= 4) && (1 == dis.readInt())) {
					System.err.println("SMUX overflow");
				}

				return;
			// The first string is read and ignored; the second names the rejected service, whose
			// entry is dropped without any id entry being touched.
			case 2:
				dis.readUTF();
				service = dis.readUTF();
				
				synchronized(connectionsByService) {
					connection = (SocketConnectionManager.Connection)this.connectionsByService
							.get(service);
	
					if (connection != null) {
						connection.listener.onUnavailable(connection.service);
						this.connectionsByService.remove(connection.service);
					}
				}

				return;
			// Takes all remaining bytes as the client address.
			case 3:
				byte[] address = new byte[dis.available()];

				dis.read(address);
				this.clientAddress = address;
				return;
			case 4:
				return;
			default:
				System.out.println("Unknown messages: " + code);
		}
	}

	/**
	 * Stops the task queue and, only while connected, closes the streams and socket without
	 * notifying listeners or reconnecting.
	 */
	public synchronized void disconnect()
	{
		synchronized (this.lock) {
			this.taskQueue.stop();

			if (this.state == 2) {
				this.setState((byte)1);

				if (this.input != null) {
					try {
						this.input.close();
					} catch (IOException ignored) {
						;
					}
				}

				if (this.output != null) {
					try {
						this.output.close();
					} catch (IOException ignored) {
						;
					}
				}

				try {
					this.connection.close();
				} catch (IOException ignored) {
					;
				}

				// Applies only when connected; in any other state the instance is kept even though
				// the queue has stopped.
				instance = null;
			}
		}
	}

	/**
	 * Runs only when connected, so calls from several exit paths of the reader loop clean up once.
	 */
	private synchronized void onDisconnected()
	{
		synchronized (this.lock) {
			if (this.state == 2) {
				this.setState((byte)1);

				if (this.input != null) {
					try {
						this.input.close();
					} catch (IOException ignored) {
						;
					}
				}

				if (this.output != null) {
					try {
						this.output.close();
					} catch (IOException ignored) {
						;
					}
				}

				try {
					this.connection.close();
				} catch (IOException ignored) {
					;
				}

				System.out.println("Disconnected from multiplexer!");
				
				// Listeners hear onClosed but stay in the tables until the reset reconnect removes
				// them.
				synchronized(connectionsByService) {
					Enumeration enm = this.connectionsByService.elements();

					while (enm.hasMoreElements()) {
						SocketConnectionManager.Connection next = (SocketConnectionManager.Connection)enm.nextElement();

						if (next != null) {
							next.listener.onClosed(next.service);
						}
					}
				}

				// The state was just set to 1, so this normally holds and starts a reconnect that
				// first clears the tables and later calls onConnected on the old listeners.
				if ((this.state != 2) && (this.state != 3)) {
					this.setState((byte)3);
					this.taskQueue.enqueue(new ReconnectTask(true));
					TaskScheduler.getInstance().postDelayed(new SocketConnectionManager.ErrorNotifier(), 10000L);
				}
			}
		}
	}

	public byte[] getClientAddress()
	{
		return this.clientAddress;
	}

	protected String stateName(byte state)
	{
		return state == 0 ? "UNCONFIGURED" :
		state == 1 ? "DISCONNECTED" :
		state == 2 ? "CONNECTED" :
		state == 3 ? "CONNECTING" :
		"UNKNOWN";
	}

	/**
	 * Compares names by reference, so only the same String instance, such as an interned literal,
	 * matches.
	 */
	@Override
	protected Object localGet(String name)
	{
		return "connected" == name ? (this.state == 2 ? Boolean.TRUE : Boolean.FALSE) :
		"state" == name ? this.stateName(this.state) :
		null;
	}

	/**
	 * Same reference comparison as `localGet`; returns false for names it does not own.
	 */
	@Override
	protected boolean localSet(String name, String value)
	{
		boolean success;

		if ("connectMessage" == name) {
			this.connectMessage = value;
			success = true;
		} else if ("connectMessageTitle" == name) {
			this.connectMessageTitle = value;
			success = true;
		} else if ("connectMessageButton" == name) {
			this.connectMessageButton = value;
			success = true;
		} else {
			success = false;
		}

		return success;
	}

	@Override
	protected boolean localSet(String name, Object value)
	{
		boolean success;

		if ("delegate" == name) {
			this.delegate = (b_2)value;
			success = true;
		} else {
			success = false;
		}

		return success;
	}

	/**
	 * Every transition is reported to the delegate on the main thread as a state name such as
	 * CONNECTING.
	 */
	private void setState(byte state)
	{
		this.state = state;

		if (this.delegate != null) {
			this.runMethodOnMainThread(this.delegate, "socketStateChange", this.stateName(state));
		}
	}

	/**
	 * Writes one data frame for the service's current channel id; when the manager is not
	 * connected the payload is dropped without writing anything.
	 */
	private class SendDataTask extends Task
	{
		private boolean done = false;
		long createdAt = System.currentTimeMillis();
		String service;
		byte[] payload;

		public SendDataTask(String service, byte[] bytes)
		{
			this.service = service;
			this.payload = bytes;
		}

		@Override
		public void execute()
		{
			if (SocketConnectionManager.this.state == 2) {
				try {
					SocketConnectionManager.Connection conn = (SocketConnectionManager.Connection)connectionsByService
							.get(this.service);

					if (conn == null) {
						System.out.println("Sending data to connection that doesn\'t exist anymore!");
						return;
					}

					// Length counts the 4-byte channel id plus the payload: a 10-byte payload
					// gives 14, and the sent count grows by 18.
					int length = this.payload.length + 4;

					output.writeInt(length);
					output.writeInt(conn.id);
					output.write(this.payload);
					output.flush();
					bytesSent += length + 4;
					// Releases the payload once it is written.
					this.payload = null;
					this.service = null;
				} catch (IOException ex) {
					System.out.println("Error: " + ex.getMessage());
					ex.printStackTrace();
					return;
				} finally {
					// Marks completion and wakes any thread waiting on this task, whether the
					// write succeeded or failed.
					synchronized (this) {
						this.done = true;
						this.notifyAll();
					}
				}

			}
		}
	}

	/**
	 * Sends a close control frame for the service and drops it from both tables.
	 */
	private class CloseTask extends Task
	{
		private String service;

		public CloseTask(String service)
		{
			this.service = service;
		}

		@Override
		public void execute()
		{
			System.out.println("========================> Close connection for service " + this.service);

			if (SocketConnectionManager.this.state == 2) {
				synchronized (connectionsByService) {
					SocketConnectionManager.Connection conn = (SocketConnectionManager.Connection)connectionsByService
							.get(this.service);

					if (conn == null) {
						System.out.println("Closing connection that\'s not connected!");
						return;
					}

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);

					try {
						// The length 9 covers the channel id 0, the code byte 1 and the 4-byte
						// channel id.
						dos.writeInt(9);
						dos.writeInt(0);
						dos.write(1);
						dos.writeInt(conn.id);
						dos.flush();
						output.write(baos.toByteArray());
						output.flush();
					} catch (IOException ex) {
						System.out.println("Error: " + ex.getMessage());
						ex.printStackTrace();
					} finally {
						// Runs even when the write failed, so the caller's listener always hears
						// onClosed and the entries are removed locally.
						conn.listener.onClosed(conn.service);
						connectionsByService.remove(conn.service);
						connectionsById.remove(new Integer(conn.id));
					}
				}
			} else {
				System.out.println("Closing connection while not connected!");
			}

		}
	}

	/**
	 * Registers the listener under the service with id -1 and, when connected, asks the server to
	 * open the channel.
	 */
	private class OpenConnectionTask extends Task
	{
		private String service;
		private String projectName;
		private ConnectionListener2 listener;

		public OpenConnectionTask(String service, String projectName, ConnectionListener2 listener)
		{
			this.service = service;
			this.projectName = projectName;
			this.listener = listener;
		}

		@Override
		public void execute()
		{
			System.out.println("=========================> Requested new connection for service " + this.service);
			
			synchronized(connectionsByService) {
				// Replaces any earlier Connection for the same service, so a later close of the
				// old id leaves this entry in place.
				connectionsByService.put(this.service, new SocketConnectionManager.Connection(-1, this.listener, this.service));
				if (state == 2) {
					byte[] projectBytes = this.projectName.getBytes();
					byte[] serviceBytes = this.service.getBytes();
					// The 9 bytes are the channel id, the code byte and two 2-byte string lengths;
					// a project "ab" and service "chat" give 15.
					int length = projectBytes.length + serviceBytes.length + 9;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					
					if(output != null) {
		
						try {
							dos.writeInt(length);
							dos.writeInt(0);
							dos.write(0);
							dos.writeShort(projectBytes.length);
							dos.write(projectBytes);
							dos.writeShort(serviceBytes.length);
							dos.write(serviceBytes);
							output.write(baos.toByteArray());
							output.flush();
						} catch (IOException ex) {
							System.out.println("Error: " + ex.getMessage());
							ex.printStackTrace();
							return;
						}
					} else {
						// The entry stays registered even though no request was sent.
						setState((byte)1);
					}
					
				} else {
					// When not connected, every registered listener is told its service is
					// unavailable, not only the new one.
					Enumeration enm = connectionsByService.elements();
		
					while (enm.hasMoreElements()) {
						SocketConnectionManager.Connection next = (SocketConnectionManager.Connection)enm.nextElement();
		
						if (next != null) {
							next.listener.onUnavailable(next.service);
						}
					}
				}
			}
		}
	}

	/**
	 * Opens the socket, retrying every 2.5 seconds while it fails; in reset mode it first gathers
	 * all listeners and empties both tables, then calls onConnected on them once a retry succeeds.
	 */
	private class ReconnectTask extends Task
	{
		private boolean reset;
		private ObjectList listeners;

		public ReconnectTask()
		{
		}

		public ReconnectTask(boolean reset)
		{
			this.reset = reset;
		}

		@Override
		public void execute()
		{
			// Does nothing when an earlier task in the queue has already connected.
			if (SocketConnectionManager.this.state != 2) {
				// A retry carries the listeners gathered by the reset before it
				ObjectList listeners = this.listeners;

				if (this.reset) {
					synchronized (connectionsByService) {
						listeners = new ObjectList();
						Enumeration enm = connectionsByService.elements();
		
						while (enm.hasMoreElements()) {
							SocketConnectionManager.Connection next = (SocketConnectionManager.Connection)enm.nextElement();
		
							if (next != null) {
								listeners.appendElement(next.listener);
							}
						}
		
						connectionsByService.clear();
						connectionsById.clear();
					}
				}

				// On success the state is 2 and the reader thread has started by the time this
				// returns.
				this.connectSocket(SocketConnectionManager.this.host, SocketConnectionManager.this.port);

				// Each retry is a new task queued behind any tasks waiting in the queue, which run
				// against a state that is not connected.
				if (SocketConnectionManager.this.state != 2) {
					try {
						Thread.sleep(2500L);
					} catch (InterruptedException ignored) {
						;
					}

					ReconnectTask retry = new ReconnectTask();
					retry.listeners = listeners;
					SocketConnectionManager.this.taskQueue.enqueue(retry);
				}

				// A plain first connect has no collected listeners, so no onConnected calls are
				// made.
				if ((SocketConnectionManager.this.state == 2) && (listeners != null)) {
					Enumeration enm = listeners.elements();

					while (enm.hasMoreElements()) {
						ConnectionListener2 next = (ConnectionListener2)enm.nextElement();
						next.onConnected();
					}
				}

			}
		}

		/**
		 * Any failure is only logged and leaves the state unchanged, so the caller's retry loop
		 * continues.
		 */
		private void connectSocket(String host, int port)
		{
			try {
				SocketFactory factory = Platform.getInstance().getSocketFactory();

				connection = factory.open(host, port);
				output = connection.openDataOutputStream();
				input = connection.openDataInputStream();
				// A hello frame of length 5: channel id 0 and control code 3.
				output.writeInt(5);
				output.writeInt(0);
				output.write(3);
				System.out.println("Got streams, starting thread");
				// The state must be 2 before the thread starts, because `run` loops only while it
				// is connected.
				setState((byte)2);
				(new Thread(SocketConnectionManager.this)).start();
				System.out.println("Connected to multiplexer");
			} catch (Exception ex) {
				System.out.println("Ex: " + ex.getClass().getName() + ", " + ex.getMessage());
			}

		}
	}

	/**
	 * The id is -1 until the server's open reply assigns one.
	 */
	public static class Connection
	{
		int id;
		ConnectionListener2 listener;
		String service;

		private Connection(int id, ConnectionListener2 listener, String service)
		{
			this.id = id;
			this.listener = listener;
			this.service = service;
		}
	}

	/**
	 * Shows the configured popup when still not connected and no delegate is present to handle
	 * state changes.
	 */
	private class ErrorNotifier implements Runnable
	{
		@Override
		public void run()
		{
			if ((state != 2) && (delegate == null)) {
				PopupAlert alert = new PopupAlert();

				alert.addButton(connectMessageButton, false);
				alert.setTitle(connectMessageTitle);
				alert.setMessage(connectMessage);
				alert.show();
			}

		}
	}
}
