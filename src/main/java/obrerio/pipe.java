/*
 * Copies one byte stream to several destinations at once. parseArgs turns the command line into a
 * map of single-letter flags and numbered positional values. main then picks the input: stdin with
 * -i, otherwise the first positional, which can be a listening socket, an http(s) URL or a file.
 * It opens the remaining positionals as outputs (files, HTTP uploads, listening or connecting
 * sockets), adding stdout or stderr when asked. Each chunk read into a 10 KB buffer is written to
 * every open output; a failing output is dropped and the chunk is resent to the outputs after it.
 * Finally everything is closed and the process exits with status 0 or 1.
 */
package obrerio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class pipe {

	/**
	 * Maps a flag letter to bit flags; parseArgs tests the HAS_VALUE bit to decide whether the
	 * next plain argument is that flag's value.
	 */
	static Map<String, Integer> vParams = new HashMap<String, Integer>();
	static int HAS_VALUE = 1;
	static int REQUIRE_VALUE = 2;
	static int MANDATORY = 4;

	static {

		vParams.put("b", HAS_VALUE | REQUIRE_VALUE); // output buffer
		vParams.put("B", HAS_VALUE | REQUIRE_VALUE); // input buffer
	}

	@SuppressWarnings("deprecation")
	public static void main(String[] args) throws Exception {

		long total = 0;
		Map<String, String> params = parseArgs(args, false);
		ServerSocket serverSocket = null;
		Map<String, OutputStream> outputs = new HashMap<String, OutputStream>();
		// A given size is parsed as a double and truncated, at least 1, so "-b 2.5e3" gives 2500
		// and "-b 0" gives 1. The default is min(1 MiB, 100 MiB / max(2, argument count)): with 3
		// arguments that is 1 MiB, and with 150 arguments it is 699050 bytes.
		int outBuffer = params.containsKey("b") ? Math.max(1, Double.valueOf(params.get("b").trim()).intValue()) : Math.min(1 * 1024 * 1024, 100 * 1024 * 1024 / Math.max(2, args.length));
		int inBuffer = params.containsKey("B") ? Math.max(1, Double.valueOf(params.get("B").trim()).intValue()) : (1024 * 10);
		int errorFlag = 0;

		if (params.containsKey("h") || params.containsKey("help") || (args == null || args.length == 0)) {

			System.out.println("Redirect out put to multi stream (file or url or stdout..) ");
			System.out.println("x: exit when error");
			System.out.println("i: read from stdin");
			System.out.println("o: print stdout");
			System.out.println("e: print to stder");
			System.out.println("b: output buffer (byte)");
			System.out.println("B: input buffer (byte)");
			System.out.println("t: url raw data write");
			System.out.println("s: show percent");
			System.out.println("f: overwrite file if exists");
			System.out.println("a: append when file exists");
			System.out.println("java -jar pipe.jar infile outfile1 outfile2 outfile3");
			System.out.println("---or---");
			System.out.println("alias pipe='java -jar path_to_pipe.jar'");
			System.out.println("pipe infile outfile1 outfile2 outfile3");
			System.out.println("pipe infile url url url");
			System.out.println("cat 123|pipe -i    outfile0 outfile1 outfile2 outfile3");
			System.out.println("cat 123|pipe -i -s outfile0 outfile1 outfile2 outfile3");
			System.out.println("cat 123|pipe -i    sock::999 outfile1 outfile2 outfile3");
			System.out.println("cat 123|pipe -i    infile0 sock:outhost:999 outfile2 outfile3");
			System.out.println("Debug:" + params);
			System.exit(0);
		}

		InputStream input;

		// With -i, positional "0" is an output rather than the input.
		if (params.containsKey("i")) { // -i params

			input = new BufferedInputStream(System.in, inBuffer);
		} else {

			String source = params.get("0");

			// "sock::PORT" listens on PORT and blocks in accept until one client connects, whose
			// stream becomes the input.
			if (source.matches("sock::\\d+")) {

				int port = Integer.parseInt(source.replaceAll("sock::(\\d+)", "$1"));
				serverSocket = new ServerSocket(port);
				input = serverSocket.accept().getInputStream();
			} else if (source.matches("https?:\\/\\/.+")) {

				// URL input leaves total at 0, so progress lines show no percentage.
				input = new URL(source).openStream();
			} else {

				input = new BufferedInputStream(new FileInputStream(new File(params.get("0"))), inBuffer);

				{

					File file = new File(params.get("0"));

					if (file.exists()) {

						// The file length is the 100% mark for the progress percentage.
						total = file.length();
					}
				}
			}
		}
		int outputConflicts = 0;

		{ // start & define output

			// Ring of five one-second windows: speeds holds bytes per window and times holds each
			// window's start, giving a rolling transfer rate.
			int[] speeds = new int[5];
			long[] times = new long[5];
			int pos = 0;

			if (params.containsKey("e")) { // -e params

				outputs.put("-e", new BufferedOutputStream(System.err, 1024 * 10));
			}

			// Opens outputs for positional keys in order. Each recognised kind ends with continue,
			// so the break below is reached only at the first missing index or after a failure
			// under -x; indexes past 999 are never read.
			for (int i = 0; i < 1000; i++) {

				try {
					if (params.containsKey("" + i)) { // outputfile params "0, 1, 2..."

						// Without -i, index 0 was already opened as the input, so it is not opened
						// again here.
						if (!params.containsKey("i") && i == 0) {

							if (params.containsValue("" + (i + 1)) && !params.containsValue("e")) { // default -o

								params.put("o", "");
							}

							continue;
						}

						// Case is ignored here, while the input check uses the lowercase pattern
						// only.
						if (params.get("" + i).toLowerCase().matches("https?://.+")) {

							final URLConnection connection = new URL(params.get("" + i)).openConnection();
							connection.setDoOutput(true);
							((HttpURLConnection) connection).setChunkedStreamingMode(outBuffer);

							outputs.put(params.get("" + i), new BufferedOutputStream(connection.getOutputStream(), outBuffer));
							// Outputs are closed before System.exit, so this exit hook runs after
							// the request body is complete. It then reads up to 10 KB of the
							// server's reply and ignores any error.
							Runtime.getRuntime().addShutdownHook(new Thread() { // prevent response's block
								public void run() {

									try {
										connection.getInputStream().read(new byte[1024 * 10]);
									} catch (Exception e) {
									}
								}
							});
							continue;
						} else if (params.get("" + i).matches("sock::\\d+")) {

							// Blocks until a client connects to this port; the output is sent to
							// that client.
							serverSocket = new ServerSocket(Integer.parseInt(params.get("" + i).replaceAll("sock::(\\d+)", "$1")));
							outputs.put(params.get("" + i), new BufferedOutputStream(serverSocket.accept().getOutputStream(), outBuffer));
							continue;
						} else if (params.get("" + i).matches("sock:.+:\\d+")) {

							// "sock:HOST:PORT" connects out; the greedy group keeps every colon
							// but the last in the host.
							OutputStream socketOut = new Socket(params.get("" + i).replaceAll("sock:(.+):(\\d+)", "$1"), Integer.parseInt(params.get("" + i).replaceAll("sock:(.+):(\\d+)", "$2"))).getOutputStream();

							outputs.put(params.get("" + i), new BufferedOutputStream(socketOut, outBuffer));
							continue;
						} else {

							// Without -a or -f, an existing file is skipped rather than opened and
							// is counted as a conflict.
							if (!params.containsKey("a") && !params.containsKey("f") && new File(params.get("" + i)).exists()) {


								if (new File(params.get("" + i)).exists() && !params.containsKey("e")) {

									System.err.println("\u001B[31mfile '" + params.get("" + i) + "' exists !!" + (char) 27 + "[0m");
									outputConflicts++;
								}
								continue;
							} else {

								// The append flag is true whenever -a is present; with only -f the
								// file is truncated.
								outputs.put(params.get("" + i), new BufferedOutputStream(new FileOutputStream(params.get("" + i), params.containsKey("a")), outBuffer));
								continue;
							}
						}
					}
				} catch (Exception e) {
					// The error text is not printed under -e, since stderr then carries the data.
					if (!params.containsKey("e")) System.err.println("\u001B[31m" + params.get("" + i) + " error:" + e.getMessage() + (char) 27 + "[0m");
					if (params.containsKey("x")) {

						errorFlag = 1;
					} else {

						continue;
					}
				}
				break;
			}

			{ 	// working
				// Stdout is used when -o is set or nothing else opened. If nothing opened only
				// because files already existed, the program exits with status 1 before copying.
				if (params.containsKey("o") || outputs.isEmpty()) {

					if (outputs.isEmpty() && outputConflicts > 0) System.exit(1);
					// Marking "o" makes later progress lines go to stderr instead of the data
					// stream.
					params.put("o", "");
					outputs.put("-o", new BufferedOutputStream(System.out, 1024));
				}

				byte[] buffer = new byte[1024 * 10];
				int readLen = 0;
				double written = 0;
				long logStart = System.currentTimeMillis();
				int chunkBytes = 0;
				String lastKey = null;
				int errIndex = -1;
				int skipFrom = -1;

				// copy of the outputs so a failing one can be dropped while writing
				ArrayList<Map.Entry<String, OutputStream>> entries = new ArrayList<Map.Entry<String, OutputStream>>(outputs.entrySet());

				long time = System.currentTimeMillis();

				for (int x = 0; x < speeds.length; x++) {

					times[x] = time;
				}

				boolean showProgress = params.containsKey("s");
				boolean toStdout = params.containsKey("o");
				boolean toStderr = params.containsKey("e");

				while (readLen != -1) {
					try {
						// A positive readLen here means the last chunk failed midway and is
						// written again before any new read.
						while (readLen > 0 || (readLen = input.read(buffer)) != -1) {

							long loopTime = System.currentTimeMillis();

							for (int i = 0; i < entries.size(); i++) {

								// Outputs before skipFrom already received this chunk. For
								// example, with entries A, B, C and B failing, B is removed and
								// skipFrom becomes 1, so the retry skips A and writes only to C.
								if (i < skipFrom) continue;
								errIndex = i;
								Map.Entry<String, OutputStream> entry = entries.get(i);
								lastKey = entry.getKey();
								entry.getValue().write(buffer, 0, readLen);
							}
							skipFrom = -1;
							errIndex = -1;
							chunkBytes += readLen;
							written += readLen;
							readLen = 0;

							if (showProgress) { // params % speed

								// prev is the slot holding the start time of the oldest of the
								// last five windows. At pos 5 it is 1, so the five summed slots
								// are divided by roughly five seconds.
								int prev = pos - 4;
								prev = (prev < 0 ? 0 : prev) % 5;
								long now = System.currentTimeMillis();
								long elapsed = now - times[prev];

								if ((now - times[pos % 5]) > 1000) {

									speeds[pos++ % 5] = chunkBytes;
									times[pos % 5] = loopTime;
									chunkBytes = 0;

									if (!toStdout) {

										// The percentage is written*10000/total truncated, then
										// divided by 100 in whole numbers: 5,500 of 20,000 bytes
										// gives 27%. Progress goes to stdout unless stdout carries
										// data, else to stderr unless stderr does.
										System.out.println((total == 0 ? "" : ((long) (written * 10000.0 / total) / 100) + "%\t") + size(written, "")
												+ "\t"
												+ "\t" + size((speeds[0] + speeds[1] + speeds[2] + speeds[3] + speeds[4]) / (elapsed / 1000.0), "/s")
										);
									} else if (!toStderr) {

										System.err.println((total == 0 ? "" : ((long) (written * 10000.0 / total) / 100) + "%\t") + size(written, "")
												+ "\t"
												+ "\t" + size((speeds[0] + speeds[1] + speeds[2] + speeds[3] + speeds[4]) / (elapsed / 1000.0), "/s")
										);
									}
								}
							}
						}
					} catch (Exception e) {

						e.printStackTrace();

						// errIndex is -1 when the read failed rather than a write, which ends the
						// copy below.
						if (errIndex >= 0) {

							outputs.remove(lastKey);
							entries.remove(errIndex);
							skipFrom = errIndex;
						}
						if (!params.containsKey("e")) System.err.println("\u001B[31m" + lastKey + " error:" + e.getMessage() + (char) 27 + "[0m");

						if (params.containsKey("x") || errIndex < 0 || outputs.isEmpty() || entries.isEmpty()) {

							errorFlag = 1;
							break;
						}
					}
				}

				if (showProgress) {

					if (!params.containsKey("o")) {

						// The final rate is an average over the whole run; Math.max avoids
						// dividing by zero.
						System.out.println("Completed 100%\t" + size(written, "") + "\t" + size(written / (Math.max(1, System.currentTimeMillis() - logStart) / 1000.0), "/s"));
					} else if (!params.containsKey("e")) {

						System.err.println("Completed 100%\t" + size(written, "") + "\t" + size(written / (Math.max(1, System.currentTimeMillis() - logStart) / 1000.0), "/s"));
					}
				}
			}
		}

		try {

			if (serverSocket != null) serverSocket.close();
		} catch (Exception ex) {
		}

		for (Map.Entry<String, OutputStream> entry : outputs.entrySet()) {
			try {
				// Closing flushes the buffered bytes still held for each output.
				entry.getValue().close();
			} catch (Exception ex) {
			}
		}

		try {

			if (input != null) input.close();
		} catch (Exception ex) {
		}

		// Exit status is 1 after a failure under -x, a read error or losing every output,
		// otherwise 0.
		System.exit(errorFlag);
	}

	private static String size(double value, String unit) {

		String[] units = new String[]{" Byte", " KB", " MB", " GB", " TB"};
		int u = 0;

		// Values from 1000 upward are divided by 1024: 1,500,000 gives 1464.8, then 1.43, so "1.43
		// MB"; 1000 bytes shows as "0.97 KB".
		while (value / 1000.0 >= 1) {

			value /= 1024.0;
			u++;
		}

		return (int) (value * 100) / 100.0 + units[u] + unit;
	}

	private static Map<String, String> parseArgs(String[] args, boolean allowDupValue) throws Exception {

		HashMap<String, String> result = new HashMap<String, String>();
		int nameless = 0;

		String preParam = null;

		for (String argv : args) {

			// Every argument starting with "-", "--name" included, is split here into single
			// letters set to "", so "-is" sets "i" and "s", and "--help" sets "h".
			if (argv.startsWith("-")) { // param with '-'

				if (preParam != null) {
					result.put(preParam, "");
				}
				preParam = null;

				for (char c : argv.substring(1).toCharArray()) {

					result.put(c + "", "");

					if (vParams.get(c + "") != null && (vParams.get(c + "") & HAS_VALUE) > 0) { // need value
						// The flag waits for the next plain argument: "-b 4096" stores "b" as
						// "4096".
						preParam = c + "";
					}
				}
			} else if (argv.startsWith("--")) {	// param with '--'

				int idx = argv.indexOf("=");

				if (idx > 0) {

					result.put(argv.substring(0, idx), argv.substring(1 + idx));
				} else {

					result.put(argv.substring(0, idx), "");
				}
				if (preParam != null) {

					for (char c : preParam.toCharArray()) {

						result.put(c + "", "");
					}
				}
				preParam = null;

			} else {	// other

				if (preParam != null) {

					result.put(preParam, argv);

					for (char c : preParam.toCharArray()) {

						result.put(c + "", vParams.get(c + "") != null && (vParams.get(c + "") & HAS_VALUE) > 0 ? argv : "");
					}

				} else { // parameter's file ?

					// The same path given twice, or a positional equal to a flag's value, ends the
					// program with status 1.
					if (!allowDupValue && result.values().contains(argv)) { // dup with 2 params

						System.err.println("\u001B[31mexists 2 parameter's file:" + argv + "!!!");
						System.exit(1);
					} else {

						// Positionals get keys "0", "1", "2"... in command-line order.
						result.put(nameless++ + "", argv);
					}
				}
				preParam = null;

			}
		}

		return result;
	}
}
