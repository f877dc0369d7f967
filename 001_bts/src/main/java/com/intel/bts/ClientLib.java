/*
 * Runs a client for a console server on localhost, matching each reply to a waiting caller by
 * strict arrival order. sendCommand, sendBinary and waitRaw queue a Response holding a future, and
 * sendRaw only writes. One receive thread, started by connect(), reads the socket and decodes
 * bytes by the current mode: text lines, framed binary replies, or raw chunks. A text "return"
 * switches the mode to the one its command asked for, so the bytes after it are read in that
 * format. connect() must run before any send, and the first receive-thread error is kept in a
 * shared reference that futures, waitForResponses and close rethrow.
 */
package com.intel.bts;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClientLib {

	private final int serverPort;
	private SocketChannel sock;
	
	/**
	 * respHeader collects the 8-byte big-endian header of each binary reply: a channel int, then a
	 * length/flags int.
	 */
	public ClientLib(int serverPort) {
		this.serverPort = serverPort;
		respHeader = ByteBuffer.allocate(8);
		respHeader.order(ByteOrder.BIG_ENDIAN);
	}
	
	/**
	 * The newline ends the command line for the server, and the reply leaves the mode at TEXT.
	 */
	public Future<String> sendCommand(String cmnd) throws IOException {
		return sendCommand(cmnd + "\n", Mode.TEXT);
	}

	public Future<String> sendCommand(String cmnd, Mode goMode)
			throws IOException {
		// A zero-length command gets a 3000 ms deadline and any other a 20000 ms one. Through the
		// one-argument overload the string holds at least "\n", so it gets 20000.
		int timeout = cmnd.length() == 0 ? 3000 : 20000;
		SimpleFuture<String> resp = new TextResponseFuture(timeout);
		// The waiter is queued before the bytes go out, so the receive thread finds it even if the
		// reply comes back at once.
		synchronized (responses) {
			this.responses.add(new Response(resp, goMode));
		}
		writeString(cmnd);
		return resp;
	}
	
	void writeString(String cmnd) throws IOException {
		// getBytes uses the platform default charset.
		byte[] bytes = cmnd.getBytes();
		ByteBuffer out = ByteBuffer.allocate(bytes.length);
		out.put(bytes);
		out.flip();
		// Once the receive thread runs, the channel is non-blocking and a write may take only part.
		while (out.hasRemaining()) {
			this.sock.write(out);
		}
	}
	
	/**
	 * Frame layout: int 1, then int length covering the id word plus the payload, then cmndId in
	 * the upper 16 bits. For example, cmndId 3 with 10 payload bytes gives 00000001 0000000E
	 * 00030000 and then the payload, 22 bytes in all. The command buffer's bytes are consumed.
	 */
	public Future<ByteBuffer> sendBinary(int cmndId, ByteBuffer command) throws IOException {
		SimpleFuture<ByteBuffer> resp = new TimedSimpleFuture<>(ByteBuffer.class, 60000);
		synchronized (responses) {
			this.responses.add(new Response(resp, Mode.BINARY));
		}
		ByteBuffer frame = ByteBuffer.allocate(12 + command.remaining());
		frame.order(ByteOrder.BIG_ENDIAN);
		frame.putInt(0x01);
		frame.putInt(4 + command.remaining());
		frame.putInt(cmndId << 16);
		frame.put(command);
		frame.flip();
		while (frame.hasRemaining()) {
			this.sock.write(frame);
		}
		return resp;
	}
	
	/**
	 * Queues no waiter. Pair it with waitRaw to receive the answer.
	 */
	public void sendRaw(ByteBuffer data) throws IOException {
		while (data.hasRemaining()) {
			this.sock.write(data);
		}
	}
	
	/**
	 * Completed by the next chunk read while the mode is RAW.
	 */
	public Future<ByteBuffer> waitRaw() {
		SimpleFuture<ByteBuffer> resp = new TimedSimpleFuture<>(ByteBuffer.class, 60000);
		synchronized (responses) {
			this.responses.add(new Response(resp, Mode.RAW));
		}
		return resp;
	}
	
	public void connect() throws IOException {
		this.sock = SocketChannel.open(new InetSocketAddress("localhost", serverPort));
		this.sock.finishConnect();

		// Daemon, so the receive thread does not keep the JVM alive on exit.
		receiveThread = new Thread("System Console Client Receive Thread") {
			public void run() {
				try {
					doReceiveThread();
				}catch (IOException e) {
					// This is raised once close() has closed the socket, and it ends the thread
					// quietly.
					if(e instanceof ClosedChannelException){
						return;
					}
					// The dialog waits for the user; the exit status then reports the failure.
					MsgBox.warnDialog("Warning","Failed to connect to the board. It could be caused by phisical connection issue or System-Console Server is closed.\r\nPlease check the connection and restart GUI.");
					System.exit(1);
				}catch (Exception e) {
				    e.getStackTrace();
					// Only the first error is kept. TimedSimpleFuture.push, waitForResponses and
					// close pick it up.
					atomicReference.compareAndSet(null, e);
				}
			}
		};
		receiveThread.setDaemon(true);
		receiveThread.start();
	}

	public void close() throws Exception {
		// A pending receive-thread error is thrown first, and the socket is closed only when none
		// is pending.
		Exception e = atomicReference.get();
		if (e != null) {
			throw e;
		}
        if (sock != null) {
    		sock.close();
        }
	}
	
	public boolean isConnected() {
	    return this.sock != null && this.sock.isConnected();
	}

	private void doReceiveThread() throws Exception {
		ByteBuffer buff = ByteBuffer.allocate(4096);
		
		Selector selector = Selector.open();
		// Non-blocking mode is needed before the channel can be registered with the selector.
		this.sock.configureBlocking(false);
		sock.register(selector, SelectionKey.OP_READ);
		while (sock.isConnected()) {
			int readyChannels = selector.select();
			if (readyChannels == 0)
				continue;
			Set<SelectionKey> selected = selector.selectedKeys();
			// Each key is removed from the selected set so the next select does not report it
			// again.
			while(!selected.isEmpty()) {
				SelectionKey sk = selected.iterator().next();
				selected.remove(sk);
				 SelectableChannel channel = sk.channel();
				 if (channel != sock)
					 continue;
				 buff.clear();
				 // -1: the server closed the connection. The thread ends, and commands waiting for a
				 // reply fail by their timeout.
				 if (this.sock.read(buff) < 0) {
					 return;
				 }
				 buff.flip();
				 
				// One read may hold several replies, or part of one. Unfinished lines and frames
				// are carried across reads in partialResponse, respHeader and partialBinary.
				while (buff.hasRemaining()) {
					if (mode == Mode.TEXT) {
						// Each byte becomes one char, so only ASCII decodes as itself. unquote
						// rejects the rest.
						char c = (char) buff.get();
						if (c == '\r') continue;
						if (c != '\n') {
							partialResponse.append(c);
							continue;
						}
						String resp = partialResponse.toString();
						partialResponse.setLength(0);
						// The "tcl>" prompt and blank lines are skipped.
						if (resp.equals("tcl>") || resp.length() == 0) continue;
						Response response;
						synchronized (responses) {
							response = responses.isEmpty() ? null : responses.get(0);
						}
						// fail throws, which ends the receive thread and stores the error.
						if (response == null) {
							fail("Received \"" + resp + "\" but nothing expected");
						}
						SimpleFuture<String> future = response.getResp(String.class);
						// "# " lines become warnings on the head waiter and leave it pending. The
						// cast requires that this waiter came from sendCommand.
						if (resp.startsWith("# ")) {
							TextResponseFuture trf = (TextResponseFuture) future;
							trf.warnings.add(resp.substring(2));
							continue;
						}
						if (resp.startsWith("puts ") && resp.endsWith("\"")) {
							// The trailing quote is stripped before matching. For example, puts
							// stderr "oops" gives stderr=true and line "oops", kept without
							// unquoting.
							Matcher matcher = Pattern.compile("puts\\s+(stdout|stderr)?\\s*\\\"(.*)").matcher(resp.substring(0, resp.length()-1));
							if (matcher.matches()) {
								boolean stderr = "stderr".equals(matcher.group(1));
								String line = matcher.group(2);
								TextResponseFuture trf = (TextResponseFuture) future;
								trf.lines.add(new OutputLine(stderr, line));
								continue;
							}
						}
						// 8 is the length of the return prefix with its quote, and 7 for error.
						// Both outcomes pop the head waiter, but only a return changes the mode.
						if (resp.startsWith("return \"") && resp.endsWith("\"")) {
							future.set(unquote(resp.substring(8, resp.length() - 1)));
							mode = response.goMode;
						} else if (resp.startsWith("error \"") && resp.endsWith("\"")) {
							future.setException(new Exception(unquote(resp.substring(7, resp.length() - 1))));
						} else {
							fail("Received \"" + resp + "\" which is not an expected command");
						}
						synchronized (responses) {
							responses.remove(0);
						}
					} else if (mode == Mode.BINARY) {
						// Stage one fills the header, and stage two fills a payload buffer of the
						// announced length. The limit is narrowed so put copies only what dest can
						// take, and the remaining bytes stay for the next pass.
						ByteBuffer dest = partialBinary != null ? partialBinary : respHeader;
						int oldLimit = buff.limit();
						int n = Math.min(buff.remaining(), dest.remaining());
						buff.limit(buff.position() + n);
						dest.put(buff);
						buff.limit(oldLimit);
						
						if (!dest.hasRemaining()) {
							dest.flip();
							if (partialBinary == null) {
								// The channel must be 1, and the top 8 bits of the second int
								// (flags) must be 0. The low 24 bits give the length, so
								// 0x0000000E means a 14-byte body.
								int chan = respHeader.getInt();
								if (1 != chan) {
									fail(null);
								}
								int lenFlags = respHeader.getInt();
								int len = lenFlags & 0xFFFFFF;
								int flags = (lenFlags >> 24) & 0xFF;
								if (0 != flags) {
									fail(null);
								}
								partialBinary = ByteBuffer.allocate(len);
							} else {
								Response response;
								synchronized (responses) {
									response = responses.isEmpty() ? null : responses.get(0);
								}
								if (response == null) {
									this.fail("Received " + partialBinary.remaining() + " byte frame but nothing expected");
								}
								SimpleFuture<ByteBuffer> future = response.getResp(ByteBuffer.class);
								// Skips the id word that the length also counts, so the future
								// receives the buffer positioned at the payload.
								partialBinary.getInt();
								future.set(partialBinary);
								synchronized (responses) {
									responses.remove(0);
								}
								partialBinary = null;
								// Resetting the header buffer readies the decoder for the next
								// frame.
								respHeader.clear();
							}
						}
					} else if (mode == Mode.RAW) {
						Response response;
						synchronized (responses) {
							response = responses.isEmpty() ? null : responses.get(0);
						}
						if (response == null) {
							fail("Received " + buff.remaining() + " byte frame but nothing expected");
						}
						SimpleFuture<ByteBuffer> future = response.getResp(ByteBuffer.class);
						// No framing applies: everything left in this read goes to the head
						// waiter.
						ByteBuffer data = ByteBuffer.allocate(buff.remaining());
						data.put(buff);
						data.flip();
						future.set(data);
						synchronized (responses) {
							responses.remove(0);
						}
					}
				}
			}
		}
	}
	
	private String unquote(String input) throws Exception {
		StringBuilder sb = new StringBuilder(input.length());
		int quotes = 0;
		int i = 0;
		while(i < input.length()) {
			char c = input.charAt(i++);
			if (c == '\\') {
				int start = i;
				char result = 0;
				c = input.charAt(i++);
				if (c == 'n') {
					result = '\n';
				} else if (c == 'r') {
					result = '\r';
				} else if (c == 'u') {
					int j = 0, cc = 0;
					for (; j < 4; j++) {
						int k = hexChar(input.charAt(i));
						if (k < 0) break;
						cc = (cc << 4) | k;
						i++;
					}
					if (j <= 0) {
						fail("\\u not followed by hex character: " + input);
					}
					result = (char) cc;
				} else {
					if (!(c == '{' || c == '}' || c == '\\' || c == '"' || c == '[' || c == '$')) {
						fail(String.format("Unexpected escape \\%c", c));
					}
					result = c;
				}
				if (quotes == 0) {
					sb.append(result);
				} else {
					sb.append(input, start, i);
				}
			} else if (c == '{' || c == '}' || c == '"' || c == '[' || c == '$') {
				fail(String.format("Special character \\%c was not escaped", c));
			} else if (c >= 0x20 && c < 0x7f) {
				sb.append(c);
			} else {
				fail(String.format("Unexpected character 0x%02X '%c'", (int) c, c));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns 0–15 for a hex digit, -1 otherwise.
	 */
	private static int hexChar(char c) {
		if (c >= '0' && c <= '9') {
			return c - '0';
		}
		if (c >= 'A' && c <= 'F') {
			return c - 'A' + 10;
		}
		if (c >= 'a' && c <= 'f') {
			return c - 'a' + 10;
		}
		return -1;
	}

	/**
	 * Polls every 100 ms for up to 60 s until the queue is empty. A stored receive-thread error
	 * ends the wait early and is thrown and cleared; otherwise a timeout is thrown.
	 */
	public void waitForResponses() throws Exception {
		long timeout = System.currentTimeMillis() + 60000;
		while (true) {
			if (System.currentTimeMillis() - timeout >= 0) {
				break;
			}
			if (atomicReference.get() != null) {
				break;
			}
			if (responses.isEmpty()) {
				return;
			}
			Thread.sleep(100);
		}
		if (atomicReference.get() != null) {
			throw atomicReference.getAndSet(null);
		}
		fail("Timed out waiting for response");
	}
	
	/**
	 * Always throws, so no code after a fail call runs. A null message gives an exception with no
	 * message.
	 */
	public void fail(String message) throws Exception {
		if (message == null) {
			throw new Exception();
		}
		throw new Exception(message);
	}
	
	/**
	 * Gathers the puts output and "# " warnings that arrive before the final return or error.
	 * isInterim checks for the "Multi-line command" warning prefix.
	 */
	public class TextResponseFuture extends TimedSimpleFuture<String> {
		
		final List<OutputLine> lines = new ArrayList<>();
		final List<String> warnings = new ArrayList<>();
		
		public TextResponseFuture(int timeout) {
			super(String.class, timeout);
		}
		
		public boolean isInterim() {
			return containsWarning("Multi-line command");
		}
		
		public boolean containsWarning(String prefix) {
			for (String warn : warnings) {
				if (warn.startsWith(prefix))
					return true;
			}
			return false;
		}
		
		/**
		 * @throws Exception if the response is not complete yet
		 */
		List<OutputLine> getLines() throws Exception {
			if (!isDone()) {
				ClientLib.this.fail(null);
			}
			return Collections.unmodifiableList(lines);
		}
	}
	
	public class OutputLine {
		private final boolean stderr;
		private final String line;
		
		OutputLine(boolean stderr, String line) {
			this.stderr = stderr;
			this.line = line;
		}
		
		public boolean isStderr() {
			return stderr;
		}
		
		public String getLine() {
			return line;
		}
	}
	
	/**
	 * The deadline is fixed at construction. push turns a stored receive-thread error, or a passed
	 * deadline, into this future's exception.
	 */
	public class TimedSimpleFuture<T> extends SimpleFuture<T> {
		private final long failAfter;
		
		public TimedSimpleFuture(Class<T> clazz, int timeout) {
			failAfter = System.currentTimeMillis() + timeout;
		}
		
		@Override
		protected long getPushInterval() {
			return TimeUnit.MILLISECONDS.toNanos(100);
		}
		
		@Override
		protected void push() {
			if (atomicReference.get() != null) {
				// getAndSet(null) hands the error to one future and clears it.
				setException(new Exception(atomicReference.getAndSet(null)));
			}
			if (System.currentTimeMillis() - failAfter > 0) {
				setException(new Exception("Test timed out"));
			}
		}
	}

	/**
	 * goMode is the mode the receive thread switches to after a successful text return.
	 */
	static class Response {
		final SimpleFuture<?> resp;
		final Mode goMode;

		Response(SimpleFuture<?> resp, Mode goMode) {
			this.resp = resp;
			this.goMode = goMode;
		}
		
		<T> SimpleFuture<T> getResp(Class<T> clazz) {
		    @SuppressWarnings("unchecked")
		    SimpleFuture<T> resp = (SimpleFuture<T>)this.resp;
		    return resp;
		}
	}
	
    public enum Mode { TEXT, BINARY, RAW }

	/**
	 * Holds the text of a line not yet ended by '\n'.
	 */
	private final StringBuilder partialResponse = new StringBuilder();
	private final ByteBuffer respHeader;
	/**
	 * Null while a header is being read, and set to the body buffer once a header is complete.
	 */
	private ByteBuffer partialBinary;
	/**
	 * FIFO of waiters, locked on itself by senders and the receive thread.
	 */
	private final List<Response> responses = new LinkedList<>();
	private Thread receiveThread;
	private Mode mode = Mode.TEXT;
	private final AtomicReference<Exception> atomicReference = new AtomicReference<>();

}
