package com.valtarix.mobietalkie.act;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valtarix.mobietalkie.Robo;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.HttpUtil;

/** Test support for the voice tests: another phone speaking the frame protocol (protocol.md §1.2, §2.1) to the server. */
final class VoicePhone implements AutoCloseable {
	final Socket socket;
	/**
	 * Guarded by its own lock: the reader thread adds and next() removes.
	 */
	final List<byte[]> frames = new ArrayList<byte[]>();
	private final DatagramSocket udp;
	String name = "";
	String country = "";
	int anonId;

	VoicePhone() throws IOException {
		// 727 is also ClientSession.serverPort, which the trickle test restores.
		socket = new Socket("127.0.0.1", 727);
		// Frames are small; Nagle's delay would hold them back.
		socket.setTcpNoDelay(true);
		udp = new DatagramSocket();
		Thread reader = new Thread(() -> {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					// Header: type in byte 0, body length big-endian in bytes 1-2. For example
					// 0x01 0xE0 is a 480-byte body, 485 bytes in all.
					byte[] head = new byte[5];
					in.readFully(head);
					byte[] f = new byte[5 + ((head[1] & 0xff) << 8 | (head[2] & 0xff))];
					System.arraycopy(head, 0, f, 0, 5);
					in.readFully(f, 5, f.length - 5);
					synchronized (frames) {
						frames.add(f);
					}
				}
			} catch (IOException e) {
				// closed
			}
		});
		// Daemon, so a phone that is never closed does not keep the JVM running.
		reader.setDaemon(true);
		reader.start();
	}

	/** A phone whose connection the server ties to the user by login.do, as it does for the app. */
	static VoicePhone login(String user, String password) throws IOException {
		// The socket is opened before login.do is posted, so the connection exists when the server
		// ties it to the user.
		VoicePhone phone = new VoicePhone();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("address", "login.do");
		params.put("username", user);
		params.put("password", password);
		params.put("version", "1.0");
		String reply = HttpUtil.postForm(params);
		assertTrue(reply, reply != null && reply.contains("success"));
		phone.name = user;
		return phone;
	}

	/**
	 * The body is zero-filled after the name, which starts at byte 5 and must fit in bodyLen or
	 * the copy throws.
	 */
	static byte[] frame(int type, int bodyLen, String name) {
		byte[] f = new byte[5 + bodyLen];
		f[0] = (byte) type;
		f[1] = (byte) (bodyLen >> 8);
		f[2] = (byte) bodyLen;
		byte[] b = name.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(b, 0, f, 5, b.length);
		return f;
	}

	/**
	 * Names are zero-terminated and read up to 30 bytes.
	 */
	static String name(byte[] f, int off) {
		int n = 0;
		while (n < 30 && f[off + n] != 0)
			n++;
		return new String(f, off, n, StandardCharsets.UTF_8);
	}

	void send(byte[] f) throws IOException {
		socket.getOutputStream().write(f);
		socket.getOutputStream().flush();
	}

	/** The next frame of that type (earlier frames are dropped), waiting while the app's screens run; null after millis. */
	byte[] next(int type, long millis) {
		byte[][] found = new byte[1][];
		Robo.settle(() -> {
			synchronized (frames) {
				for (int i = 0; i < frames.size(); i++)
					if (frames.get(i)[0] == (byte) type) {
						found[0] = frames.get(i);
						frames.subList(0, i + 1).clear();
						return true;
					}
				return false;
			}
		}, millis);
		return found[0];
	}

	byte[] expect(int type) {
		byte[] f = next(type, 5000);
		assertNotNull("no frame " + type + " reached " + (name.isEmpty() ? "the anonymous phone" : name), f);
		return f;
	}

	/** Anonymous random mode: asks for an id, then joins the channel of that language. */
	void joinRandom(int language) throws IOException {
		// An empty name marks the anonymous phone.
		send(frame(90, 43, ""));
		byte[] id = expect(49);
		// The id is little-endian in body bytes 0-3.
		anonId = (id[5] & 0xff) | (id[6] & 0xff) << 8 | (id[7] & 0xff) << 16 | (id[8] & 0xff) << 24;
		join("", language);
	}

	void join(String owner, int language) throws IOException {
		byte[] f = frame(87, 31, owner);
		// Language is the last body byte, after the 30-byte name field.
		f[35] = (byte) language;
		send(f);
		expect(88);
	}

	/** Asks for the floor as the talk button does, with its country; true when granted. */
	boolean talk() throws IOException {
		byte[] f = frame(93, 92, name);
		// Copies country.length() bytes, which equals the byte length only for ASCII codes such as
		// "BR".
		System.arraycopy(country.getBytes(StandardCharsets.UTF_8), 0, f, 35, country.length());
		send(f);
		return next(94, 5000) != null;
	}

	/** Sends frames of 30 ms of a 440 Hz tone by UDP, as the app's recorder does. */
	void speak(int count) throws IOException {
		for (int k = 0; k < count; k++) {
			// Body layout: name from byte 6, anonId little-endian at 40-43, PCM from 44. 480 bytes
			// are 240 samples, 30 ms at 8 kHz; 44 + 480 = 5 + 519.
			byte[] d = frame(97, 519, "");
			byte[] b = name.getBytes(StandardCharsets.UTF_8);
			System.arraycopy(b, 0, d, 6, b.length);
			for (int i = 0; i < 4; i++)
				d[40 + i] = (byte) (anonId >> (8 * i));
			// Starting at k*240 keeps the tone continuous from one frame to the next.
			tone(d, 44, 480, k * 240);
			udp.send(new DatagramPacket(d, d.length, InetAddress.getByName("127.0.0.1"), 727));
		}
	}

	/** len bytes of 16-bit little-endian PCM of a 440 Hz tone at 8 kHz, from sample number first. */
	static void tone(byte[] d, int off, int len, int first) {
		for (int i = 0; i < len / 2; i++) {
			// Amplitude 8000 gives a level() of about 8000*2/pi, roughly 5093, well above the
			// tests' 1000 threshold.
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (first + i) / 8000.0));
			d[off + 2 * i] = (byte) s;
			d[off + 2 * i + 1] = (byte) (s >> 8);
		}
	}

	/** Mean absolute value of 16-bit little-endian PCM. */
	static double level(byte[] pcm) {
		double sum = 0;
		for (int i = 0; i + 1 < pcm.length; i += 2)
			sum += Math.abs((short) ((pcm[i] & 0xff) | pcm[i + 1] << 8));
		// A trailing odd byte is ignored; an empty array gives 0/0, which is NaN.
		return sum / (pcm.length / 2);
	}

	private static SecurityManager previous;

	/** ClientSession's reconnect path ends in System.exit: refused while a voice test class runs, so a slip fails a test, not the JVM. */
	static void refuseExit() {
		// Keeps the current manager so allowExit puts it back.
		previous = System.getSecurityManager();
		System.setSecurityManager(new Robo.ExitGuard());
	}

	static void allowExit() {
		System.setSecurityManager(previous);
	}

	@Override
	public void close() throws IOException {
		socket.close();
		udp.close();
	}
}
