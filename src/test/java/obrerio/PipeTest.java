/*
 * Tests the obrerio.pipe command-line program end to end by starting it in a separate JVM for each
 * call, with the temporary folder as its working directory and its stdout and stderr captured to
 * files there. Each test writes the same pseudo-random 100000-byte input, runs pipe with flags and
 * endpoints (files, standard streams, HTTP URLs, listening or connecting sockets), then checks the
 * exit code and compares the bytes produced. Network peers, such as a local HTTP server or client
 * and server sockets, run on a shared cached thread pool so they can exchange data with the child
 * process while run blocks waiting for it.
 */
package obrerio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class PipeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Peers must run on other threads because run blocks in waitFor until the child process ends.
	 */
	ExecutorService peer = Executors.newCachedThreadPool();
	byte[] data = new byte[100000];

	{

		// Seed 1 gives the same 100000 bytes on every run, so any mismatch can be reproduced.
		new Random(1).nextBytes(data);
	}

	/** Runs obrerio.pipe in its own JVM in the temporary folder; stdout and stderr go to files there. */
	int run(String stdin, String... args) throws Exception {

		// The classpath is made absolute here because the child process runs in the temporary
		// folder, where the relative path target/classes would not resolve.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", new File("target/classes").getAbsolutePath(), "obrerio.pipe"));
		cmd.addAll(Arrays.asList(args));
		// Redirecting to a File truncates it, so after each run the stdout and stderr files hold
		// only that run's output.
		ProcessBuilder builder = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectOutput(file("stdout")).redirectError(file("stderr"));
		if (stdin != null) builder.redirectInput(file(stdin));
		Process process = builder.start();
		// After 30 seconds the child is killed before the test fails, so a hung pipe does not
		// outlive the test.
		if (!process.waitFor(30, TimeUnit.SECONDS)) {

			process.destroyForcibly();
			fail("pipe " + Arrays.asList(args) + " did not end");
		}
		return process.exitValue();
	}

	File file(String name) {

		return new File(tmp.getRoot(), name);
	}

	byte[] read(String name) throws Exception {

		return Files.readAllBytes(file(name).toPath());
	}

	String text(String name) throws Exception {

		return new String(read(name), "UTF-8");
	}

	void write(String name, byte[] bytes) throws Exception {

		Files.write(file(name).toPath(), bytes);
	}

	static int freePort() throws Exception {

		// Binding port 0 lets the OS pick a free loopback port. The socket is closed on return so
		// that pipe can bind the port itself.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {

			return socket.getLocalPort();
		}
	}

	static Socket connect(int port) throws Exception {

		// The peer may try before pipe is listening, so it retries. The exception is rethrown at
		// tries 201, which makes 202 attempts with 201 pauses of 50 ms, about ten seconds in all.
		for (int tries = 0; ; tries++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (Exception e) {
				if (tries > 200) throw e;
				Thread.sleep(50);
			}
		}
	}

	@Test
	public void copiesFileToSeveralFiles() throws Exception {

		write("in", data);
		assertEquals(0, run(null, "-b", "4", "-B", "3", "in", "out1", "out2"));
		assertArrayEquals(data, read("out1"));
		assertArrayEquals(data, read("out2"));
	}

	@Test
	public void readsStdin() throws Exception {

		write("in", data);
		assertEquals(0, run("in", "-i", "out0", "out1"));
		assertArrayEquals(data, read("out0"));
		assertArrayEquals(data, read("out1"));
	}

	@Test
	public void keepsExistingOutputUnlessForcedOrAppended() throws Exception {

		write("in", "new".getBytes());
		write("out", "old".getBytes());
		// An existing output is left untouched and the run exits with 1. With -f the file is
		// replaced, and with -a the new data is appended, giving "newnew".
		assertEquals(1, run(null, "in", "out"));
		assertEquals("old", text("out"));
		assertTrue(text("stderr").contains("file 'out' exists"));
		assertEquals(0, run(null, "-f", "in", "out"));
		assertEquals("new", text("out"));
		assertEquals(0, run(null, "-a", "in", "out"));
		assertEquals("newnew", text("out"));
	}

	@Test
	public void printsToStdoutAndStderr() throws Exception {

		write("in", data);
		assertEquals(0, run(null, "in"));
		assertArrayEquals(data, read("stdout"));
		assertEquals(0, run(null, "-e", "in"));
		assertArrayEquals(data, read("stderr"));
		// With -e the data goes only to stderr, so the stdout file rewritten by this run is empty.
		assertEquals(0, read("stdout").length);
		assertEquals(0, run(null, "-o", "in", "out"));
		assertArrayEquals(data, read("stdout"));
		assertArrayEquals(data, read("out"));
	}

	@Test
	public void readsAndPostsHttp() throws Exception {

		write("in", data);
		final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			bodies.put(exchange.getRequestMethod() + exchange.getRequestURI().getPath(), body);
			// A length of -1 tells HttpServer that no response body follows, so only GET returns
			// data. Request bodies are keyed by method plus path, for example "POST/a".
			exchange.sendResponseHeaders(200, "GET".equals(exchange.getRequestMethod()) ? data.length : -1);
			if ("GET".equals(exchange.getRequestMethod())) exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.setExecutor(peer);
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			assertEquals(0, run(null, url + "/x", "got"));
			assertArrayEquals(data, read("got"));
			assertEquals(0, run(null, "in", url + "/a", url + "/b"));
			assertArrayEquals(data, bodies.get("POST/a"));
			assertArrayEquals(data, bodies.get("POST/b"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void readsFromListeningSocket() throws Exception {

		final int port = freePort();
		Future<?> client = peer.submit(() -> {
			try (Socket socket = connect(port)) {
				socket.getOutputStream().write(data);
			}
			return null;
		});
		// "sock::" with no host makes pipe listen on the port. The client's retry loop covers the
		// time pipe takes to start.
		assertEquals(0, run(null, "sock::" + port, "out1", "out2"));
		client.get();
		assertArrayEquals(data, read("out1"));
		assertArrayEquals(data, read("out2"));

		final int reset = freePort();
		peer.submit(() -> {
			Socket socket = connect(reset);
			socket.getOutputStream().write(data);
			Thread.sleep(1000);
			// A linger time of 0 makes close send a reset instead of a normal end of stream. The
			// test expects exit code 1 while both files still hold all bytes sent during the
			// one-second pause before the reset.
			socket.setSoLinger(true, 0);
			socket.close();
			return null;
		});
		assertEquals(1, run(null, "sock::" + reset, "cut1", "cut2"));
		assertArrayEquals(data, read("cut1"));
		assertArrayEquals(data, read("cut2"));
	}

	@Test
	public void writesToSockets() throws Exception {

		write("in", data);
		final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Future<byte[]> received = peer.submit(() -> listener.accept().getInputStream().readAllBytes());
		assertEquals(0, run(null, "in", "sock:127.0.0.1:" + listener.getLocalPort()));
		assertArrayEquals(data, received.get(10, TimeUnit.SECONDS));
		listener.close();

		final int port = freePort();
		Future<byte[]> client = peer.submit(() -> connect(port).getInputStream().readAllBytes());
		// Here the listening socket is an output, and pipe sends stdin both to the connecting
		// client and to "out".
		assertEquals(0, run("in", "-i", "sock::" + port, "out"));
		assertArrayEquals(data, client.get(10, TimeUnit.SECONDS));
		assertArrayEquals(data, read("out"));
	}

	@Test
	public void showsCompletedLine() throws Exception {

		write("in", data);
		for (int k = 0; k < 5; k++) {

			assertEquals(0, run(null, "-s", "in", "out" + k));
			// 100000 / 1024 = 97.65625, which is shown as 97.65 KB. The (?s) flag lets .* match
			// across earlier lines, and the rate field only has to be non-empty and end in /s. A
			// new output name is used on each pass because an existing file would be refused.
			assertTrue(text("stdout").matches("(?s).*Completed 100%\t97.65 KB\t[^\n]+/s\n"));
		}
		assertEquals(0, run(null, "-o", "-s", "in", "out"));
		assertArrayEquals(data, read("stdout"));
		// With -o the data takes up stdout, so the summary line is expected on stderr instead.
		assertTrue(text("stderr").contains("Completed 100%\t97.65 KB\t"));
	}

	@Test
	public void reportsErrors() throws Exception {

		write("in", data);
		// -f is needed because /dev/full already exists. Writes to it fail, yet without -x the
		// failure is only reported and "out" is still completed with exit 0. The same run with -x
		// exits with 1.
		assertEquals(0, run(null, "-f", "-b", "4", "in", "/dev/full", "out"));
		assertTrue(text("stderr").contains("/dev/full error:"));
		assertArrayEquals(data, read("out"));
		assertEquals(1, run(null, "-x", "-f", "-b", "4", "in", "/dev/full", "out"));
		// Naming one output twice is rejected, and the message names the second occurrence.
		assertEquals(1, run(null, "in", "twice", "twice"));
		assertTrue(text("stderr").contains("exists 2 parameter's file:twice"));
	}

	@Test
	public void printsHelp() throws Exception {

		assertEquals(0, run(null, "-h"));
		assertTrue(text("stdout").contains("cat 123|pipe -i    sock::999 outfile1"));
		// With no arguments at all, pipe prints usage text and exits with 0.
		assertEquals(0, run(null));
		assertTrue(text("stdout").contains("java -jar pipe.jar infile outfile1"));
	}
}
