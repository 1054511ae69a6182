/*
 * Starts real servers through WS.init, each on its own free port, and drives them with the JDK
 * WebSocket client or raw sockets on 127.0.0.1. Events records every callback as a line in log and
 * rebuilds each message from its pieces until the null call. It then hands the message to a
 * replaceable reply that tests swap to redirect, close or broadcast. Client gathers whole text
 * frames, and a CLOSED marker on close or error, in got. Both sides wait at most 5 s per step.
 */
package com.ws;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

/*
 * 通过 WS.init 启动真实服务，用 JDK 的 WebSocket 客户端或原始 socket 在 127.0.0.1 上测试
 * */
public class WSTest {
	static final HttpClient HTTP = HttpClient.newHttpClient();
	/**
	 * Queued in got on close or error, so a test can check the close in order with messages.
	 */
	static final String CLOSED = "<closed>";
	/**
	 * Handshake key line for raw requests; the /nokey request omits it to be refused.
	 */
	static final String KEY = "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n";

	interface Reply {
		void on(String key, byte[] msg) throws Throwable;
	}

	/* 测试事件：路径即 key（/null 拒绝），收齐一条消息后交给 reply，默认写回 */
	static class Events implements WSEvent {
		final int port = freePort();
		final BlockingQueue<String> log = new LinkedBlockingQueue<>();
		/**
		 * Pieces of the message in progress, per session key; removed at the end call so the next
		 * message starts empty.
		 */
		final Map<String, ByteArrayOutputStream> parts = new ConcurrentHashMap<>();
		/**
		 * Largest piece seen; longMessagesArriveWhole expects it to equal the configured 256.
		 */
		volatile int maxPiece;
		volatile Reply reply = (key, msg) -> WS.write(port, key, msg, msg.length);

		Events(Config config) throws IOException {
			WS.init(port, config, this);
		}

		public String onOpen(String path, String param) {
			log.add("open " + path + " " + param);
			// Returning null refuses the handshake; the test expects an exception naming the null
			// from onOpen.
			return path.equals("/null") ? null : path;
		}

		public void onMessage(byte[] datas, int len, String key) throws Throwable {
			// Created before the null check, so an end call with no pieces yields an empty
			// message.
			ByteArrayOutputStream msg = parts.computeIfAbsent(key, k -> new ByteArrayOutputStream());
			if (datas != null) {
				msg.write(datas, 0, len);
				maxPiece = Math.max(maxPiece, len);
				return;
			}
			parts.remove(key);
			// Logs the end call's len beside the assembled size; the tests expect them equal, as
			// in "message /split 5 5".
			log.add("message " + key + " " + len + " " + msg.size());
			reply.on(key, msg.toByteArray());
		}

		public void onClose(String key) {
			log.add("close " + key);
		}

		public void onException(Throwable e, String key) {
			log.add("exception " + key + " " + e);
		}

		String await(String prefix) throws InterruptedException {
			// Lines that don't match prefix are consumed and lost, so awaits must follow event
			// order.
			for (String s; (s = log.poll(5, SECONDS)) != null;)
				if (s.startsWith(prefix))
					return s;
			throw new AssertionError("no " + prefix);
		}
	}

	static class Client implements WebSocket.Listener {
		final BlockingQueue<String> got = new LinkedBlockingQueue<>();
		final StringBuilder text = new StringBuilder();
		final WebSocket ws;

		Client(int port, String path) throws Exception {
			// The default Listener.onOpen requests one message; onText requests each next one.
			ws = HTTP.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + path), this).get(5, SECONDS);
		}

		public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
			text.append(data);
			if (last) {
				got.add(text.toString());
				text.setLength(0);
			}
			// Without request(1) the JDK client delivers no further frames.
			w.request(1);
			return null;
		}

		public CompletionStage<?> onClose(WebSocket w, int code, String reason) {
			got.add(CLOSED);
			return null;
		}

		public void onError(WebSocket w, Throwable e) {
			got.add(CLOSED);
		}

		//以一个二进制帧发送（JDK 客户端会把长文本拆成多帧）
		void post(String msg) throws Exception {
			ws.sendBinary(ByteBuffer.wrap(msg.getBytes()), true).get(5, SECONDS);
		}

		String send(String msg) throws Exception {
			post(msg);
			// The echo is read through onText, so the server must answer binary input with text
			// frames.
			return next();
		}

		String next() throws InterruptedException {
			String s = got.poll(5, SECONDS);
			assertNotNull("nothing came", s);
			return s;
		}
	}

	static int freePort() {
		// Port 0 lets the OS choose; the socket is closed so WS.init can bind the port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	//原始 socket：发送握手请求（可附带其后的字节）
	static Socket raw(int port, String path, String rest) throws IOException {
		Socket s = new Socket("127.0.0.1", port);
		// A stalled read throws SocketTimeoutException, which assertClosed doesn't catch, so the
		// test fails instead of hanging.
		s.setSoTimeout(5000);
		// The header block is left open; rest adds the key line, the blank line and any frame
		// bytes.
		String head = "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n";
		// ISO-8859-1 turns each char below 256 into one byte, so escapes in rest reach the server
		// as raw bytes.
		s.getOutputStream().write((head + rest).getBytes("ISO-8859-1"));
		return s;
	}

	//读到连接被服务端关闭为止，超时则失败
	static void assertClosed(Socket socket) throws IOException {
		// End of stream or a reset both count as closed by the server.
		try (Socket s = socket) {
			while (s.getInputStream().read() != -1);
		} catch (SocketException reset) {}
	}

	static String text(int size) {
		StringBuilder b = new StringBuilder(size);
		for (int i = 0; i < size; i++)
			b.append((char)('a' + i * 7 % 26));
		return b.toString();
	}

	@Test
	public void handshakeHandsPathAndQueryAndEchoes() throws Exception {
		Events events = new Events(null);
		Client client = new Client(events.port, "/chat?room=1");
		assertEquals("open /chat room=1", events.await("open"));
		assertEquals("hello", client.send("hello"));
		new Client(events.port, "/plain");
		assertEquals("open /plain null", events.await("open"));
	}

	@Test
	public void sessionsKeepReceiving() throws Exception {
		Events events = new Events(null);
		// Twenty sessions each make 100 round trips in parallel, and no exception may be logged.
		ExecutorService pool = Executors.newFixedThreadPool(20);
		List<Future<?>> runs = new ArrayList<>();
		for (int c = 0; c < 20; c++) {
			String path = "/c" + c;
			runs.add(pool.submit(() -> {
				Client client = new Client(events.port, path);
				for (int i = 0; i < 100; i++)
					assertEquals(path + i, client.send(path + i));
				return null;
			}));
		}
		for (Future<?> run : runs)
			run.get(60, SECONDS);
		pool.shutdown();
		assertFalse(events.log.toString().contains("exception"));
	}

	@Test
	public void clientCloseEndsSession() throws Exception {
		Events events = new Events(null);
		Client client = new Client(events.port, "/bye");
		assertEquals("x", client.send("x"));
		client.ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, SECONDS);
		// The close is logged as an exception for the session before onClose, and the key is then
		// free to reuse.
		events.await("exception /bye");
		assertEquals("close /bye", events.await("close"));
		assertEquals("again", new Client(events.port, "/bye").send("again"));
	}

	@Test
	public void refusalsCloseTheConnection() throws Exception {
		Events events = new Events(null);
		Client taken = new Client(events.port, "/taken");
		assertEquals("x", taken.send("x"));
		assertClosed(raw(events.port, "/null", KEY + "\r\n"));
		assertTrue(events.await("exception").contains("onOpen返回NULL"));
		// An open session's key can't be taken by a second connection.
		assertClosed(raw(events.port, "/taken", KEY + "\r\n"));
		assertTrue(events.await("exception").contains("连接会话已存在"));
		assertClosed(raw(events.port, "/nokey", "\r\n"));
		events.await("exception");
		// Refused handshakes leave the running session working.
		assertEquals("y", taken.send("y"));
	}

	@Test
	public void stalledFrameTimesOut() throws Exception {
		// Arguments are IO_SIZE 256, READ_TIMEOUT 1000 ms and SESSION_SUM 10.
		Events events = new Events(new Config((short)256, 1000, 10));
		//帧头之后不再发送掩码
		assertClosed(raw(events.port, "/slow", KEY + "\r\n\u0081\u0085"));
		assertTrue(events.await("exception /slow").contains("Timeout"));
		//帧头分两次到达：掩码为 0，内容为 "hello"
		Socket split = raw(events.port, "/split", KEY + "\r\n\u0081");
		// 300 ms is under the 1000 ms timeout, so the split header must be joined, not timed out.
		Thread.sleep(300);
		split.getOutputStream().write("\u0085\0\0\0\0hello".getBytes("ISO-8859-1"));
		assertEquals("message /split 5 5", events.await("message"));
	}

	@Test
	public void longMessagesArriveWhole() throws Exception {
		Events events = new Events(new Config((short)256, 2000, 10));
		Client client = new Client(events.port, "/long"), other = new Client(events.port, "/other");
		for (int size : new int[] {3000, 70000}) {
			String msg = text(size);
			// Posted first so both sessions receive at the same time.
			other.post(msg.toUpperCase());  //两个会话同时接收
			assertTrue("echo of " + size + " differs", msg.equals(client.send(msg)));
			assertEquals("message /long " + size + " " + size, events.await("message /long"));
			assertTrue("concurrent echo differs", msg.toUpperCase().equals(other.next()));
		}
		// No piece exceeds IO_SIZE, and long messages fill it.
		assertEquals(256, events.maxPiece);
	}

	@Test
	public void writeSendsOnlyLenBytes() throws Exception {
		Events events = new Events(null);
		// Only the first 8 of the 18 bytes must be sent.
		events.reply = (key, msg) -> WS.write(events.port, key, "0123456789abcdefgh".getBytes(), 8);
		assertEquals("01234567", new Client(events.port, "/len").send("x"));
	}

	@Test
	public void longWriteReachesIdleClient() throws Exception {
		Events events = new Events(new Config((short)256, 2000, 10));
		Client idle = new Client(events.port, "/idle");
		assertEquals("x", idle.send("x"));
		// Every message is written to /idle, so 70000 chars from /sender must reach an idle
		// session whole.
		events.reply = (key, msg) -> WS.write(events.port, "/idle", msg, msg.length);
		String msg = text(70000);
		new Client(events.port, "/sender").post(msg);
		assertTrue("idle client got another message", msg.equals(idle.next()));
	}

	@Test
	public void sessionLimit() throws Exception {
		Events events = new Events(new Config((short)256, 2000, 10));
		for (int i = 0; i < 10; i++)
			assertEquals("x", new Client(events.port, "/" + i).send("x"));
		// The eleventh session exceeds SESSION_SUM 10 and is refused.
		assertClosed(raw(events.port, "/10", KEY + "\r\n"));
		assertTrue(events.await("exception").contains("上限"));
		//关闭的会话不再计数
		WS.close(events.port, "/0");
		assertEquals("x", new Client(events.port, "/10").send("x"));
	}

	@Test
	public void closeRemovesSession() throws Exception {
		Events events = new Events(null);
		Client a = new Client(events.port, "/a"), b = new Client(events.port, "/b"), c = new Client(events.port, "/c");
		for (Client client : Arrays.asList(a, b, c))
			assertEquals("x", client.send("x"));
		//消息内容为要关闭的 key，关闭后广播给本端口
		events.reply = (key, msg) -> {
			WS.close(events.port, new String(msg));
			// With no key, the write goes to every session on the port.
			WS.write(events.port, msg, msg.length);
		};
		assertEquals("/b", a.send("/b"));
		assertEquals(CLOSED, b.next());
		assertEquals("/b", c.next());
		Client b2 = new Client(events.port, "/b");
		assertEquals("/none", b2.send("/none"));
		assertEquals("/none", a.next());
		//在自己的 onMessage 中关闭自己
		c.post("/c");
		// The earlier /none broadcast is still queued for c; after it c gets only CLOSED, not its
		// own /c.
		assertEquals("/none", c.next());
		assertEquals(CLOSED, c.next());
		// Closing itself inside its own onMessage logs an exception for /c, but it must not be a
		// NullPointerException.
		assertFalse(events.await("exception /c").contains("NullPointer"));
		assertEquals("/c", b2.next());
	}

	@Test
	public void broadcastsReachTheirPorts() throws Exception {
		Events one = new Events(null), two = new Events(null);
		Client a = new Client(one.port, "/a"), b = new Client(one.port, "/b"), c = new Client(two.port, "/c");
		for (Client client : Arrays.asList(a, b, c))
			assertEquals("x", client.send("x"));
		one.reply = (key, msg) -> WS.write(one.port, msg, msg.length);
		// With neither port nor key, the write reaches sessions on every port, including c itself.
		two.reply = (key, msg) -> WS.write(msg, msg.length);
		assertEquals("port", a.send("port"));
		assertEquals("port", b.next());
		assertEquals("all", c.send("all"));
		assertEquals("all", a.next());
		assertEquals("all", b.next());
	}

	@Test
	public void configFallsBackBelowMinimum() {
		// Values below the minimums 128, 1000 and 10 fall back to 1024, 10000 and 1000; the
		// minimums themselves are kept.
		Config low = new Config((short)127, 999, 9), least = new Config((short)128, 1000, 10);
		assertEquals(Arrays.asList(1024, 10000, 1000), Arrays.asList((int)low.IO_SIZE, low.READ_TIMEOUT, low.SESSION_SUM));
		assertEquals(Arrays.asList(128, 1000, 10), Arrays.asList((int)least.IO_SIZE, least.READ_TIMEOUT, least.SESSION_SUM));
	}
}
