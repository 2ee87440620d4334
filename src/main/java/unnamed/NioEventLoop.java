/*
 * A single-threaded selector loop that connects sockets and relays bytes between them and local
 * sessions. run first drains commandQueue, merging each connection's requested interest ops and
 * registering or updating its key once. It then sends ready keys to onConnectable, onReadable or
 * flushWrites. Proxied connections carry length-prefixed encrypted frames, each addressed to one
 * session; other connections relay raw bytes for their first session only. Packets bound for the
 * local side go through PacketLoop into writeQueue. Too many empty selects in a row cause
 * rebuildSelector to swap in a fresh selector on the service.
 */
package unnamed;

import android.util.Log;

import com.drarobex.main.LchaService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;

public class NioEventLoop implements Runnable {

	/**
	 * Holds one decode buffer per thread, so decrypting each frame reuses memory instead of
	 * allocating.
	 */
	public static ThreadLocal BUFFERS = new ThreadLocal();
	public static final String LOG_TAG = "";
	/**
	 * Volatile so another thread can stop the loop; it is checked once per pass of run.
	 */
	public volatile boolean running = true;
	public final Queue commandQueue;
	public final BlockingQueue writeQueue;
	/**
	 * Counts consecutive selects that return zero; it is reset by any non-empty select or by a
	 * rebuild.
	 */
	public int idleCount = 0;
	public int idleLimit = 50;

	public LchaService service;

	public NioEventLoop(BlockingQueue writeQueue, Queue commandQueue, LchaService service) {
		this.writeQueue = writeQueue;
		this.commandQueue = commandQueue;
		this.service = service;
	}

	/**
	 * Allocates 67584 bytes on a thread's first call, then only clears the buffer afterwards.
	 * Anything the caller kept from an earlier call is overwritten by the next use.
	 */
	public final ByteBuffer getThreadBuffer() {
		ByteBuffer buffer = (ByteBuffer) BUFFERS.get();
		if (buffer == null) {
			buffer = ByteBuffer.allocate(67584);
			BUFFERS.set(buffer);
		} else {
			buffer.clear();
		}
		return buffer;
	}

	public final Selector selector() {
		return service.getSelector();
	}

	public static void closeSession(Connection connection, BlockingQueue writeQueue) {
		finishSession(true, connection, writeQueue);
	}

	/**
	 * For proxied connections, a close counts as a failure; when AppContext.failedConnections
	 * reaches 3, the node is checked asynchronously. The counter returns to 0 on a successful
	 * connect or a read of more than zero bytes. Proxied connections reset every TCP session,
	 * others only the first session, and both paths end in connection.close().
	 */
	public static void finishSession(boolean close, Connection connection, BlockingQueue writeQueue) {

		if (connection.proxied) {
			Logger.log(LOG_TAG, StringDecoder.decode("", ""));
			if (close) {
				if (AppContext.failedConnections.incrementAndGet() >= 3) {
					NodeManager.getInstance().checkNodeAsync(connection.id);
				}
			}
			// With close false, as used for bad frames, finished stays false and no failure is
			// counted.
			connection.finished = close;
			if (connection.sessions != null && connection.sessions.size() != 0) {
				for (int i = 0; i < connection.sessions.size(); i++) {
					HostCache host = connection.sessions.get(i);
					if (host.tcp) {
						ByteBuffer payload = BufferPool.obtain();
						PacketLoop.sendReset(writeQueue, host, payload);
					}
				}
			}
		} else {
			if (connection.sessions != null && connection.sessions.size() > 0) {
				HostCache host = connection.sessions.get(0);
				if (host.tcp) {
					ByteBuffer payload = BufferPool.obtain();
					PacketLoop.sendReset(writeQueue, host, payload);
				}
			}
		}
		connection.close();
	}

	/**
	 * Once isReady reports the connect finished, every session moves to SYN_SENT and each TCP
	 * session gets a flag 0x12 packet queued. Any exception closes the whole connection.
	 */
	public void onConnectable(SelectionKey key, Iterator iterator) {

		Connection connection = (Connection) key.attachment();
		Logger.log(StringDecoder.decode("", ""), connection.id + StringDecoder.decode("", ""));
		try {
			if (connection.isReady()) {

				if (connection.proxied) {
					AppContext.failedConnections.set(0);
				}

				for (HostCache host : connection.sessions) {
					host.state = HostCache.SessionState.SYN_SENT;
					if (DebugFlags.verbose && host.tcp) {
						Logger.log(LOG_TAG, host.host + StringDecoder.decode("", "") + host.localPort + StringDecoder.decode("", ""));
					}
					if (DebugFlags.tracing && !host.tcp) {
						Logger.log(LOG_TAG, host.host + StringDecoder.decode("", "") + host.localPort + StringDecoder.decode("", ""));
					}
					if (host.tcp) {
						ByteBuffer payload = BufferPool.obtain();
						PacketLoop.queueSend(writeQueue, host, (byte) 0x12, payload, 0);
					}

				}

				connection.touch(Clock.now());
				// Replaces connect interest with write and read interest.
				connection.key.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
			}
		} catch (Exception e) {
			e.printStackTrace();
			closeSession(connection, writeQueue);
		}
	}

	/**
	 * Does nothing if the connection is finished, not ready, not connected or output-shut. If
	 * encoding fails it returns with no state change. Otherwise it queues the frame with NO_SEQ,
	 * so flushWrites sends no acknowledgment for it. It then records the expected next state: type
	 * 3 gives CLOSED, 1 gives ACK_WAIT, 2 gives RESET.
	 */
	public static void sendControl(Connection connection, SelectionKey key, short sessionId, byte type) {

		if (connection.finished || !connection.ready || !connection.isConnected() || connection.getSocket().isOutputShutdown()) {
			return;
		}
		if (DebugFlags.verbose || DebugFlags.tracing) {
			Logger.log(LOG_TAG, connection.id + StringDecoder.decode("", "") + sessionId + StringDecoder.decode("", "") + type);
		}

		ByteBuffer buffer = null;
		PacketEncoder encoder = new PacketEncoder();
		encoder.sessionId = sessionId;
		encoder.type = type;
		encoder.key = connection.getSessionKey();

		try {
			buffer = encoder.encode();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		connection.send(buffer, Connection.NO_SEQ, null);
		key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);

		HostCache host = connection.findSession(sessionId);
		if (host != null) {
			if (type == 3) {
				host.pendingState = HostCache.SessionState.CLOSED;
			} else if (type == 1) {
				host.pendingState = HostCache.SessionState.ACK_WAIT;
			} else if (type == 2) {
				host.pendingState = HostCache.SessionState.RESET;
			}
		}

		// connection.key can differ from the passed key, for example after rebuildSelector, so
		// write interest is added there too.
		SelectionKey selectionKey = connection.key;
		if (selectionKey != null && selectionKey.isValid()) {
			connection.key.interestOps(connection.key.interestOps() | SelectionKey.OP_WRITE);
		}
	}

	public void onReadable(SelectionKey key) {

		final Connection connection = (Connection) key.attachment();
		if (connection.cancelled) {
			return;
		}

		final ByteBuffer readBuffer;
		// The proxied buffer belongs to the connection, so a partial frame survives until the next
		// read.
		if (connection.proxied) {
			readBuffer = connection.getReadBuffer();
		} else {
			// Leaves room for headers in front of the payload, e.g. IPv4 with TCP gives 20+20=40
			// and IPv6 with UDP gives 40+8=48.
			readBuffer = BufferPool.obtain();
			int payloadPosition = ((connection.sessions.get(0).ipHeader.ipv6) ? 20 * 2 : 20) + ((connection.sessions.get(0).tcp) ? 20 : 8);
			readBuffer.position(payloadPosition);
		}

		SocketChannel channel = connection.channel;

		int read = 0;
		try {
			read = channel.read(readBuffer);
			connection.touch(Clock.now());
			if (DebugFlags.verbose) {
				Logger.log(LOG_TAG, StringDecoder.decode("", "") + read);
			}
			if (read > 0 && connection.proxied) {
				AppContext.failedConnections.set(0);
			}
		} catch (Throwable e) {
			key.cancel();
			e.printStackTrace();
			if (connection.proxied) {
				closeSession(connection, writeQueue);
			} else {
				PacketLoop.sendReset(writeQueue, connection.sessions.get(0), readBuffer);
			}
			return;
		}
		// On end of stream, CLOSE_WAIT becomes CLOSING and ESTABLISHED becomes CLOSED. Any other
		// state just releases the buffer. The queued flag is 0x11 if the session is now CLOSED and
		// 0x01 otherwise, reusing readBuffer as an empty payload.
		if (read == -1) {
			key.cancel();
			if (!connection.proxied) {
				HostCache host = connection.sessions.get(0);
				host.waiting = false;

				if (host.state == HostCache.SessionState.CLOSE_WAIT) {
					if (DebugFlags.verbose) {
						Logger.log(LOG_TAG, host.host + StringDecoder.decode("", "") + host.localPort + StringDecoder.decode("", ""));
					}
					host.state = HostCache.SessionState.CLOSING;
				} else if (host.state == HostCache.SessionState.ESTABLISHED) {
					if (DebugFlags.verbose) {
						Logger.log(LOG_TAG, host.host + StringDecoder.decode("", "") + host.localPort + StringDecoder.decode("", ""));
					}
					host.state = HostCache.SessionState.CLOSED;
				} else {
					BufferPool.release(readBuffer);
					return;
				}

				int flags = (host.state == HostCache.SessionState.CLOSED) ? 0x11 : 0x01;

				PacketLoop.queueSend(writeQueue, host, (byte) flags, readBuffer, 0);
			} else {
				if (DebugFlags.verbose) {
					Logger.log(LOG_TAG, StringDecoder.decode("", ""));
				}
				connection.finished = true;

				closeSession(connection, writeQueue);
			}
			return;
		}

		// Each frame is a 4-byte length followed by an encrypted body. Example: with 10 bytes
		// buffered and length 20, remaining is 6 < 20, so reset returns to the mark and the length
		// is read again after the next read.
		if (connection.proxied) {

			(readBuffer).flip();

			// Each frame starts with a 4-byte length
			while (readBuffer.remaining() >= 4) {
				readBuffer.mark();
				int length = readBuffer.getInt();
				int remaining = readBuffer.remaining();
				// An oversized length ends the connection without counting a failure; a negative
				// length reaches its own check because remaining < length is then false.
				if (length > 70000) {
					readBuffer.clear();
					finishSession(false, connection, writeQueue);
					return;
				}
				// Need more data
				if (remaining < length) {
					readBuffer.reset();
					break;
				}
				if (length < 0) {
					Logger.log(LOG_TAG, StringDecoder.decode("", ""));
					readBuffer.reset();
					finishSession(false, connection, writeQueue);
					return;
				}
				// Setup and read packet
				{
					// The limit is narrowed to this frame so decrypt reads only its bytes, then
					// restored so the next frame is visible.
					int oldLimit = readBuffer.limit();
					readBuffer.limit(readBuffer.position() + length);
					ByteBuffer decodedBuffer = getThreadBuffer();
					try {
						PacketCrypto.getInstance().decrypt(readBuffer, decodedBuffer, connection.getSessionKey());
					} catch (Exception e1) {
						Logger.error(e1);
						readBuffer.clear();
						finishSession(false, connection, writeQueue);
						// break leaves the frame loop and goes to the buffer handling after it.
						break;
					}

					readBuffer.limit(oldLimit);

					// A decoded frame is a short session id, a type byte, then a payload.
					final short sessionId = decodedBuffer.getShort();
					byte type = decodedBuffer.get();

					final HostCache host = connection.findSession(sessionId);

					// For an unknown session, data frames (type 2) are answered with a type 2
					// control; any other type is dropped.
					if (host == null) {
						if (type == 2) {
							// Force connection to reset
							sendControl(connection, key, sessionId, (byte) 2);
						}
						continue;
					}
					// Copies the payload into pooled buffers, after room for headers.
					if (type == 2) {
						// Send or queue
						int headerSize = (host.ipHeader.ipv6 ? 20 * 2 : 20) + (host.tcp ? 20 : 8);
						ByteBuffer clone = null;
						int cloneLength = decodedBuffer.remaining();
						int cloneOriginalLimit = decodedBuffer.limit();

						if ((DebugFlags.verbose && host.tcp) || (DebugFlags.tracing && !host.tcp)) {
							Logger.log(LOG_TAG, host.host + StringDecoder.decode("", "") + sessionId + StringDecoder.decode("", "") + cloneLength + StringDecoder.decode("", "")
									   + !host.tcp);
						}

						int CHUNK_SIZE = 1400;
						if (cloneLength > CHUNK_SIZE) {
							// Splits into 1400-byte chunks. For 3000 bytes, i=1400 and 2800 give
							// 1400 each, and i=4200 gives 3000%1400=200. For exactly 2800 the loop
							// stops at i=4200, so no zero-length chunk is made.
							for (int i = CHUNK_SIZE; i < cloneLength + CHUNK_SIZE; i += CHUNK_SIZE) {
								// Compute size
								int bytesSent = (i > cloneLength) ? (cloneLength % CHUNK_SIZE) : CHUNK_SIZE;
								// Create buffer
								clone = BufferPool.obtain();
								// leave space for headers
								clone.position(headerSize);
								int chunkEnd = decodedBuffer.position() + bytesSent;
								decodedBuffer.limit(chunkEnd);
								clone.put(decodedBuffer);
								decodedBuffer.position(chunkEnd);
								decodedBuffer.limit(cloneOriginalLimit);
								// Enqueue
								if (host.tcp) {
									// TCP chunks go with flag 0x18 and their length, UDP chunks go
									// raw.
									PacketLoop.queueSend(writeQueue, host, (byte) 0x18, clone, bytesSent);
								} else {
									PacketLoop.enqueueRaw(writeQueue, host, clone, bytesSent);
								}

							}
						} else {
							// Create buffer
							clone = BufferPool.obtain();
							// leave space for headers
							clone.position(headerSize);

							clone.put(decodedBuffer);
							if (host.tcp) {
								PacketLoop.queueSend(writeQueue, host, (byte) 0x18, clone, cloneLength);
							} else {
								PacketLoop.enqueueRaw(writeQueue, host, clone, cloneLength);
							}
						}
						if (!host.tcp) {
							// UDP sessions to port 53 are closed once the reply is sent
							if (host.remotePort == 53) {
								HostCache.release(host);
								host.owner.remove(host);
							}
						}

					} else if (type == 3) {
						byte controlType = decodedBuffer.get();
						if ((DebugFlags.verbose && host.tcp) || (DebugFlags.tracing && !host.tcp)) {
							Logger.log(LOG_TAG, host.host + StringDecoder.decode("", "") + sessionId + StringDecoder.decode("", "") + !host.tcp
									   + StringDecoder.decode("", "") + host.state + StringDecoder.decode("", "") + controlType);
						}

						host.waiting = false;

						// Controls of type 1 are accepted only if nothing is pending or ACK_WAIT
						// is expected. TCP marks the session ESTABLISHED and, if the local side
						// already reached CLOSE_WAIT, moves it to CLOSING with a 0x01 packet. UDP
						// answers with control 3 and schedules the session.
						if (controlType == 1 && (host.pendingState == null || host.pendingState == HostCache.SessionState.ACK_WAIT)) {
							if (host.tcp) {

								host.pendingState = HostCache.SessionState.ESTABLISHED;
								if (host.state == HostCache.SessionState.CLOSE_WAIT) {
									if (DebugFlags.verbose) {
										Logger.log(LOG_TAG, host.host + StringDecoder.decode("", "") + host.localPort + StringDecoder.decode("", ""));
									}

									host.state = HostCache.SessionState.CLOSING;
									ByteBuffer payload = BufferPool.obtain();
									PacketLoop.queueSend(writeQueue, host, (byte) 0x01, payload, 0);
								}
							} else {
								if (DebugFlags.tracing) {
									Logger.log(LOG_TAG, host.host + StringDecoder.decode("", "") + host.localPort + StringDecoder.decode("", ""));
								}

								sendControl(connection, key, sessionId, (byte) 3);
								host.dirty = true;
								ChannelScheduler.getInstance().schedule(host);
							}
						}
						// A close is honoured only after an open was requested or confirmed; TCP
						// takes the CLOSED state and queues 0x11.
						if (controlType == 3 && (host.pendingState == HostCache.SessionState.ACK_WAIT || host.pendingState == HostCache.SessionState.ESTABLISHED)) {
							host.pendingState = HostCache.SessionState.CLOSED;
							host.dirty = true;
							if (host.tcp) {
								if (DebugFlags.verbose) {
									Logger.log(LOG_TAG, host.host + StringDecoder.decode("", "") + host.localPort + StringDecoder.decode("", ""));
								}

								host.state = host.pendingState;
								PacketLoop.queueSend(writeQueue, host, (byte) 0x11, BufferPool.obtain(), 0);
							} else {
								host.dirty = true;
								ChannelScheduler.getInstance().schedule(host);
							}
						}

						// A reset applies whatever the pending state; TCP also queues 0x04 before
						// the session is scheduled.
						if (controlType == 2) {
							host.pendingState = HostCache.SessionState.RESET;
							host.dirty = true;
							if (host.tcp) {
								PacketLoop.queueSend(writeQueue, host, (byte) 0x04, BufferPool.obtain(), 0);
							}
							host.dirty = true;
							ChannelScheduler.getInstance().schedule(host);
						}
					}
				}
			}
			// When every byte is consumed the connection resets its read state; otherwise compact
			// moves the partial frame to the buffer start so the next read appends to it.
			if (connection.proxied && readBuffer.remaining() == 0) {
				connection.resetReadState();
			} else {
				readBuffer.compact();
			}
		} else {
			// Only TCP sessions forward the bytes just read, with flag 0x18; the payload already
			// sits after the header room.
			HostCache host = connection.sessions.get(0);
			if (host.tcp) {
				PacketLoop.queueSend(writeQueue, host, (byte) 0x18, readBuffer, read);
			}
		}
	}

	/**
	 * Builds a new selector and moves each valid key that has non-zero interest on a live channel,
	 * cancelling the old keys. Keys of cancelled or closed connections are only cancelled. It then
	 * closes the old selector, runs selectNow on the new one, installs it on the service and
	 * pauses 10 ms.
	 */
	public final void rebuildSelector() {
		Logger.log(LOG_TAG, StringDecoder.decode("", ""));
		final Selector new_selector;
		Selector current_selector = selector();
		if (current_selector == null) {
			return;
		}
		try {
			new_selector = Selector.open();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		for (SelectionKey key : current_selector.keys()) {
			Connection connection = (Connection) key.attachment();
			try {

				// Skips channels that already have a key on the new selector.
				if (key.isValid() && key.channel().keyFor(new_selector) == null) {
					final int interestOps = key.interestOps();
					key.cancel();
					if (interestOps != 0 && !connection.cancelled && (connection.channel.isConnectionPending() || connection.isConnected() && connection.getSocket().isConnected()
							&& (!connection.getSocket().isClosed())) && connection.channel.isOpen()) {
						connection.key = connection.register(new_selector, interestOps, connection);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		try {
			current_selector.close();
		} catch (Throwable ignore) {
			ignore.printStackTrace();
		}
		try {
			new_selector.selectNow();
		} catch (IOException e) {
			e.printStackTrace();
		}
		service.setSelector(new_selector);
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Returns true when the connection's queue is empty, fully drained, or the connection has
	 * ended. It returns false when the socket takes no more bytes mid-buffer; the request then
	 * stays at the head and resumes from the buffer's position on the next writable event.
	 */
	public boolean flushWrites(boolean controlBlock, SelectionKey key, Iterator keys) {
		Connection connection = (Connection) key.attachment();
		Queue pending = connection.getWriteQueue();
		if (pending.isEmpty()) {
			return true;
		}
		// With output shut down, the connection is marked finished: proxied connections close, TCP
		// sessions get 0x11 and UDP sessions close. Returning true lets run drop write interest.
		if (connection.getSocket().isOutputShutdown()) {
			if (DebugFlags.verbose) {
				Logger.log(LOG_TAG, StringDecoder.decode("", ""));
			}
			connection.finished = true;
			if (connection.proxied) {
				closeSession(connection, this.writeQueue);
			} else {
				HostCache host = connection.sessions.get(0);
				if (host != null) {
					if (host.tcp) {
						ByteBuffer payload = BufferPool.obtain();
						PacketLoop.queueSend(this.writeQueue, host, (byte) 0x11, payload, 0);
					} else {
						host.close();
					}
				}
			}
			return true;
		}
		for (; ; ) {
			WriteRequest writeRequest = (WriteRequest) pending.peek();
			if (writeRequest == null) {
				if (DebugFlags.verbose || DebugFlags.tracing) {
					Logger.log(LOG_TAG, StringDecoder.decode("", ""));
				}

				// Ready for more data
				return true;
			}
			ByteBuffer buffer = writeRequest.buffer;

			int length = buffer.remaining();

			try {
				while (buffer.hasRemaining()) {
					if (connection.write(buffer) <= 0) {
						if (DebugFlags.verbose) {
							Log.i(LOG_TAG, StringDecoder.decode("", ""));
						}

						int left = buffer.remaining();

						if (DebugFlags.verbose) {
							Logger.log(LOG_TAG, StringDecoder.decode("", "") + (length - left));
						}

						// Chunk not complete return
						return false;
					}
				}

				// Removed and released only after the whole buffer is written.
				pending.poll();
				BufferPool.release(writeRequest.buffer);
				connection.touch(Clock.now());

				if (DebugFlags.verbose) {
					HostCache host = writeRequest.host;
					Logger.debug((host != null) ? host.host : StringDecoder.decode("", "") + length);

				}
				// Writes that carry a sequence set the session's ackNumber and queue a 0x10 packet
				// locally; NO_SEQ writes skip this.
				long sequence = writeRequest.sequence;
				if (sequence != Connection.NO_SEQ) {
					HostCache host = writeRequest.host;
					host.ackNumber = sequence;
					PacketLoop.queueSend(this.writeQueue, host, (byte) 0x10, BufferPool.obtain(), 0);
				}
			} catch (IOException e) {
				e.printStackTrace();
				closeSession(connection, this.writeQueue);
				return true;
			}
		}
	}

	@Override
	public void run() {
		Log.d(LOG_TAG, StringDecoder.decode("", ""));
		while (running) {
			try {
				// Commands are drained after select returns, even when it returns 0.
				int select = selector().select();
				// Merges the events of all commands per connection, so each key is registered or
				// updated once per pass. Each command is still handled immediately.
				Map<Connection, Integer> interests = new HashMap<Connection, Integer>();
				Command command;
				for (; ; ) {
					command = (Command) commandQueue.poll();
					if (command == null) {
						break;
					}
					Integer ops = interests.get(command.session.connection);
					if (ops == null) {
						ops = 0;
					}
					ops |= command.events;
					interests.put(command.session.connection, ops);
					Command.Handler.handle(command);
				}
				if (interests.size() > 0) {
					for (Connection connection : interests.keySet()) {
						Integer ops = interests.get(connection);
						if (connection != null) {
							try {
								if (!connection.cancelled) {
									// Without a key the connection is registered with the merged
									// ops. A valid key only gains missing bits, e.g. interest 1
									// (read) with ops 4 (write) gives 1&4 != 4, so it becomes 5.
									// An invalid key is cancelled and registered again.
									if (connection.key == null) {
										connection.key = connection.register(selector(), ops, connection);
										continue;
									}
									if ((connection.key).isValid()) {
										if ((connection.key.interestOps() & ops) != ops) {
											connection.key.interestOps(connection.key.interestOps() | ops);
										}
									} else {
										(connection.key).cancel();
										connection.key = connection.register(selector(), ops, connection);
									}
								}
							} catch (IOException e) {
								Logger.debug(StringDecoder.decode("", "") + ops);
								closeSession(connection, writeQueue);
								Log.d(LOG_TAG, StringDecoder.decode("", ""), e);
							}
						}
					}
				}
				if (select == 0) {
					if (DebugFlags.verbose) {

					}
					// With idleLimit 50, the 51st empty select in a row triggers the rebuild.
					idleCount++;
					selector().selectedKeys().clear();
					// Too many empty selects in a row: replace the selector
					if (idleCount > idleLimit) {
						rebuildSelector();
						idleCount = 0;
					}
					continue;
				} else {
					idleCount = 0;
				}

				// Each key is removed from the selected set before handling, and only one of
				// connect, read or write is handled per pass. A key that is both readable and
				// writable is therefore written on a later pass.
				Iterator keys = selector().selectedKeys().iterator();
				while (keys.hasNext() && !Thread.interrupted()) {
					SelectionKey key = (SelectionKey) keys.next();

					keys.remove();
					if (!key.isValid()) {
						continue;
					}
					if (key.isConnectable()) {
						onConnectable(key, keys);
						continue;
					}

					if (key.isReadable()) {
						onReadable(key);
						continue;

					}

					if (key.isWritable()) {
						if (DebugFlags.verbose) {
							Logger.debug(StringDecoder.decode("", "") + ((Connection) key.attachment()).id);
						}
						boolean flush = flushWrites(false, key, keys);
						// Write interest stays set while a flush is incomplete, so the remaining
						// bytes are retried.
						if (flush && key.isValid() && key.channel().isOpen()) {
							key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
						}
						continue;
					}
				}

			} catch (Throwable t) {
				// Any error in a pass is printed and the loop goes on while running is true.
				t.printStackTrace();
			}
		}
	}
}
