/*
 * Stand-in for the key service that IKms talks to: the real key server cannot be had here. It
 * listens on the loopback address, reads the frames that IKms writes and computes every answer from
 * them with the JDK (DESede, MessageDigest, SecureRandom, BigInteger). README.md says what it serves.
 */
package com.garbebex.kms.stub;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KmsStub implements Closeable {

	static final String BAD_FIELD = "E8000000A";
	static final String NOT_SERVED = "E80000004";
	static final String NO_KEY = "E80000005";

	private static final String PROBE = "100000023";

	/** id -> hex value of a DES key, or {n, e, d} of an RSA key. */
	private final Map<String, Object> keys = new ConcurrentHashMap<String, Object>();
	private final Set<String> panSessions = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private final Set<Socket> connections = Collections.synchronizedSet(new HashSet<Socket>());
	private final SecureRandom random = new SecureRandom();
	private final byte[] lmk;
	private final ServerSocket server;
	private Thread acceptor;

	/** Binds the loopback address; port 0 takes a free one. */
	public KmsStub(int port) throws IOException {
		Properties seed = new Properties();
		InputStream in = KmsStub.class.getResourceAsStream("/keys.properties");
		try {
			seed.load(in);
		} finally {
			in.close();
		}
		lmk = bytes(seed.getProperty("LMK"));
		for (String id : seed.stringPropertyNames()) {
			if (!"LMK".equals(id)) {
				keys.put(id, desValue(seed.getProperty(id)));
			}
		}
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	public static void main(String[] args) throws IOException {
		KmsStub stub = new KmsStub(args.length > 0 ? Integer.parseInt(args[0]) : 5050);
		System.out.println("key service stand-in listening on 127.0.0.1:" + stub.getPort());
		stub.serve();
	}

	/** Starts a stand-in that serves from a daemon thread, as the tests use it. */
	public static KmsStub start(int port) throws IOException {
		final KmsStub stub = new KmsStub(port);
		Thread acceptor = stub.acceptor = new Thread(new Runnable() {
			public void run() {
				stub.serve();
			}
		}, "kms-stub-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		return stub;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Accepts until closed, one thread a connection. */
	public void serve() {
		while (!server.isClosed()) {
			final Socket socket;
			try {
				socket = server.accept();
			} catch (IOException e) {
				return;
			}
			connections.add(socket);
			Thread t = new Thread(new Runnable() {
				public void run() {
					talk(socket);
				}
			}, "kms-stub-conn");
			t.setDaemon(true);
			t.start();
		}
	}

	/** Stops listening and closes every connection; the port is free again on return. */
	public void close() throws IOException {
		server.close();
		try {
			if (acceptor != null) {
				// the listening socket is released only once the accepting thread has left accept
				acceptor.join();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (connections) {
			for (Socket s : connections) {
				s.close();
			}
		}
	}

	private void talk(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String head;
			while ((head = read(in, 9)) != null) {
				if (!head.matches("1\\d{8}")) {
					out.write((BAD_FIELD + "\n").getBytes(StandardCharsets.US_ASCII));
					break;
				}
				String body = read(in, Integer.parseInt(head.substring(1, 5)));
				if (body == null) {
					break;
				}
				out.write((answer(head.substring(5), body) + "\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		} catch (IOException e) {
			// the client closed or reset the connection
		} finally {
			connections.remove(socket);
			try {
				socket.close();
			} catch (IOException e) {
				// already gone
			}
		}
	}

	/** Exactly n characters, or null when the stream ends first. */
	private static String read(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		for (int off = 0; off < n;) {
			int r = in.read(b, off, n - off);
			if (r < 0) {
				return null;
			}
			off += r;
		}
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	String answer(String code, String body) {
		if ("0023".equals(code) && body.isEmpty()) {
			return PROBE;
		}
		try {
			String payload = command(code, new Fields(body));
			if (payload.length() > 9999) {
				throw new Failure(BAD_FIELD);
			}
			return "A" + String.format("%04d", payload.length()) + payload;
		} catch (Failure f) {
			return f.code;
		}
	}

	private String command(String code, Fields f) {
		int c = Integer.parseInt(code);
		switch (c) {
		case 0: { // decrypt: key, mech, len data, rest = IV
			Object key = key(f.field());
			String mech = f.take(2);
			byte[] data = f.hexField();
			return decrypt(key, mech, data, f.rest());
		}
		case 1: { // decryptEncrypt: key, mech, key, mech, len data, rest = IVs
			Object dk = key(f.field());
			String dm = f.take(2);
			Object ek = key(f.field());
			String em = f.take(2);
			byte[] data = f.hexField();
			String ivs = f.rest();
			String div = cbc(dm) && ivs.length() >= 16 ? ivs.substring(0, 16) : "";
			return transcrypt(dk, dm, div, ek, em, ivs.substring(div.length()), data);
		}
		case 2: { // deriveKey: key, mech, len data
			Object key = key(f.field());
			String mech = f.take(2);
			return derive(key, mech, f.hexField(), "");
		}
		case 3: { // digest: mech, len data
			String mech = f.take(2);
			return digest(mech, f.hexField());
		}
		case 4: { // encrypt: key, mech, len data, rest = IV
			Object key = key(f.field());
			String mech = f.take(2);
			byte[] data = f.hexField();
			return encrypt(key, mech, data, f.rest());
		}
		case 7: { // generateRandom: 4-digit count
			byte[] r = new byte[f.number(4)];
			random.nextBytes(r);
			return hex(r);
		}
		case 8: { // sign: key, mech, len data, rest = IV
			Object key = key(f.field());
			String mech = f.take(2);
			return mac(key, mech, f.hexField(), f.rest());
		}
		case 11: { // verify: key, mech, len data, len signature, rest = IV
			Object key = key(f.field());
			String mech = f.take(2);
			byte[] data = f.hexField();
			String signature = f.field();
			return mac(key, mech, data, f.rest()).equalsIgnoreCase(signature) ? "1" : "0";
		}
		case 12: { // wrap: key, mech, key to wrap, rest = IV
			Object kek = key(f.field());
			String mech = f.take(2);
			return wrap(kek, mech, key(f.field()), f.rest());
		}
		case 13: // getkey: key
			return underLmk(desKey(key(f.field())));
		case 14: { // generateKey: id, rest = value
			String id = f.field();
			String value = desValue(f.rest());
			keys.put(id, value);
			return checkValue(value);
		}
		case 15: { // generatersa: len bits, rest = names joined by |
			int bits = number(f.field());
			if (bits < 64 || bits > 4096) {
				throw new Failure(BAD_FIELD);
			}
			BigInteger[] rsa = generateRsa(bits);
			for (String name : f.rest().split("\\|")) {
				keys.put(name, rsa);
			}
			return publicKey(rsa);
		}
		case 16: // querypublickey: id
			return publicKey(rsaKey(stored(f.field())));
		case 17: { // destroyKey: id, 1-char key type
			String id = f.field();
			f.take(1);
			if (keys.remove(id) == null) {
				throw new Failure(NO_KEY);
			}
			return "";
		}
		case 18: { // importrsa: id, rest = n|e|d|p|q|dp|dq|qinv
			String id = f.field();
			String[] parts = f.rest().split("\\|");
			if (parts.length < 3) {
				throw new Failure(BAD_FIELD);
			}
			keys.put(id, new BigInteger[] { big(parts[0]), big(parts[1]), big(parts[2]) });
			return "";
		}
		case 19: { // generateCompKey: id, rest = components joined by |
			String id = f.field();
			String value = xor(f.rest());
			keys.put(id, value);
			return checkValue(value);
		}
		case 20: { // modifykey: id (must exist), len value
			String id = f.field();
			stored(id);
			keys.put(id, desValue(f.field()));
			return "";
		}
		case 21: { // modifyCompkey: id (must exist), len components joined by |
			String id = f.field();
			stored(id);
			keys.put(id, xor(f.field()));
			return "";
		}
		case 24: { // LMK translate: mode, type, length, key, [IV], mode, type, length, key, [IV], len data
			String dm = modeMech(f.take(3));
			Object dk = key(f.field());
			String div = cbc(dm) ? f.take(16) : "";
			String em = modeMech(f.take(3));
			Object ek = key(f.field());
			String eiv = cbc(em) ? f.take(16) : "";
			return transcrypt(dk, dm, div, ek, em, eiv, f.hexField());
		}
		case 25: { // deriveKeyLmk: mode, type, length, len data, key (master), rest = IV
			f.take(3);
			byte[] data = f.hexField();
			Object master = key(f.field());
			return underLmk(derive(master, "05", data, ""));
		}
		case 26: { // wrapToLmk: mode, type, length, key (kek), type, length, len key under the kek, [IV]
			String mech = modeMech(f.take(3));
			Object kek = key(f.field());
			f.take(2);
			byte[] wrapped = f.hexField();
			return underLmk(desValue(hex(crypt(kek, mech, wrapped, cbc(mech) ? f.take(16) : "", false))));
		}
		case 27: { // edk: flag, key, len data
			f.take(1);
			Object key = key(f.field());
			return encrypt(key, "05", f.hexField(), "");
		}
		case 28: { // inputKey: 3-char type, key (zmk), len key under the zmk
			f.take(3);
			Object zmk = key(f.field());
			return underLmk(desValue(hex(crypt(zmk, "05", f.hexField(), "", false))));
		}
		case 31: // connectByPan: len pan
			panSessions.add(f.field());
			return "";
		case 32: // disconnByPan: len pan
			if (!panSessions.remove(f.field())) {
				throw new Failure(NOT_SERVED);
			}
			return "";
		case 33: { // encryptConnByPan: key, mech, len data, len iv, len pan
			Object key = key(f.field());
			String mech = f.panMech(2);
			byte[] data = f.hexField();
			String iv = f.session(panSessions);
			return encrypt(key, mech, data, iv);
		}
		case 34: // decryptConnByPan: flag, key, mech, len data, len iv, len pan
		case 35: // deriveKeyConnByPan: flag, key, mech, len data, len iv, len pan
		case 38: { // macConnByPan: flag, key, mech (1 char), len data, len iv, len pan
			f.panFlag();
			Object key = key(f.field());
			String mech = f.panMech(c == 38 ? 1 : 2);
			byte[] data = f.hexField();
			String iv = f.session(panSessions);
			return c == 34 ? decrypt(key, mech, data, iv) : c == 35 ? derive(key, mech, data, iv) : mac(key, mech, data, iv);
		}
		case 36: { // wrapKeyConnByPan: flag, key (kek), mech, key to wrap, len iv, len pan
			f.panFlag();
			Object kek = key(f.field());
			String mech = f.panMech(2);
			Object keyToWrap = key(f.field());
			return wrap(kek, mech, keyToWrap, f.session(panSessions));
		}
		case 37: { // decryptEncryptConnByPan: key, mech, key, mech, len data, len div, len eiv, len pan
			Object dk = key(f.field());
			String dm = f.panMech(2);
			Object ek = key(f.field());
			String em = f.panMech(2);
			byte[] data = f.hexField();
			String div = f.field();
			String eiv = f.session(panSessions);
			return transcrypt(dk, dm, div, ek, em, eiv, data);
		}
		default:
			throw new Failure(NOT_SERVED);
		}
	}

	// ---- keys

	/** A key field: a stored id, else a key under the LMK (32 hex), else no such key. */
	private Object key(String text) {
		Object value = keys.get(text);
		if (value != null) {
			return value;
		}
		if (text.matches("[0-9A-Fa-f]{32}")) {
			return hex(des(lmk, false, false, bytes(text), null));
		}
		throw new Failure(NO_KEY);
	}

	private Object stored(String id) {
		Object value = keys.get(id);
		if (value == null) {
			throw new Failure(NO_KEY);
		}
		return value;
	}

	private static byte[] desKey(Object key) {
		if (!(key instanceof String)) {
			throw new Failure(NOT_SERVED);
		}
		return bytes((String) key);
	}

	private static BigInteger[] rsaKey(Object key) {
		if (!(key instanceof BigInteger[])) {
			throw new Failure(NOT_SERVED);
		}
		return (BigInteger[]) key;
	}

	/** A DES key value: 16 hex (single DES) or 32 hex (double length), upper case. */
	private static String desValue(String hex) {
		if (!hex.matches("[0-9A-Fa-f]{16}|[0-9A-Fa-f]{32}")) {
			throw new Failure(BAD_FIELD);
		}
		return hex.toUpperCase();
	}

	/** The XOR of the components joined by |. */
	private static String xor(String components) {
		String[] parts = components.split("\\|");
		byte[] sum = bytes(desValue(parts[0]));
		for (int i = 1; i < parts.length; i++) {
			byte[] part = bytes(desValue(parts[i]));
			if (part.length != sum.length) {
				throw new Failure(BAD_FIELD);
			}
			for (int j = 0; j < sum.length; j++) {
				sum[j] ^= part[j];
			}
		}
		return hex(sum);
	}

	private static String checkValue(String value) {
		return hex(des(bytes(value), true, false, new byte[8], null)).substring(0, 6);
	}

	private String underLmk(byte[] value) {
		return hex(des(lmk, true, false, value, null));
	}

	private String underLmk(String value) {
		return underLmk(bytes(value));
	}

	private BigInteger[] generateRsa(int bits) {
		BigInteger e = BigInteger.valueOf(65537);
		while (true) {
			BigInteger p = BigInteger.probablePrime(bits / 2, random);
			BigInteger q = BigInteger.probablePrime(bits - bits / 2, random);
			BigInteger n = p.multiply(q);
			BigInteger phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
			if (n.bitLength() == bits && phi.gcd(e).equals(BigInteger.ONE)) {
				return new BigInteger[] { n, e, e.modInverse(phi) };
			}
		}
	}

	private static String publicKey(BigInteger[] rsa) {
		return evenHex(rsa[0]) + "|" + evenHex(rsa[1]);
	}

	// ---- mechanisms

	private static boolean rsaMech(String mech) {
		return "14".equals(mech) || "83".equals(mech);
	}

	/** "02" CBC, "05" ECB; any other mechanism is not served for a DES operation. */
	private static boolean cbc(String mech) {
		if ("02".equals(mech)) {
			return true;
		}
		if ("05".equals(mech)) {
			return false;
		}
		throw new Failure(NOT_SERVED);
	}

	/** The 001 modes: 3, 4 and 5 are CBC with an IV, others ECB. The type and length digits are carried only. */
	private static String modeMech(String modeTypeLength) {
		return "345".indexOf(modeTypeLength.charAt(0)) >= 0 ? "02" : "05";
	}

	/** The 16 hex characters that follow the fields, zero when there are none. */
	private static byte[] iv(String text) {
		if (text.isEmpty()) {
			return new byte[8];
		}
		if (text.length() < 16) {
			throw new Failure(BAD_FIELD);
		}
		return bytes(text.substring(0, 16));
	}

	/** DES ECB or CBC; encrypting pads data that is not whole blocks with 80 then 00s. */
	private static byte[] crypt(Object key, String mech, byte[] data, String iv, boolean encrypt) {
		boolean cbc = cbc(mech);
		if (encrypt) {
			if (data.length % 8 != 0) {
				data = pad(data);
			}
		} else if (data.length % 8 != 0) {
			throw new Failure(BAD_FIELD);
		}
		return des(desKey(key), encrypt, cbc, data, cbc ? iv(iv) : null);
	}

	private static String encrypt(Object key, String mech, byte[] data, String iv) {
		if (rsaMech(mech)) {
			BigInteger[] rsa = rsaKey(key);
			String c = new BigInteger(1, data).modPow(rsa[1], rsa[0]).toString(16).toUpperCase();
			StringBuilder out = new StringBuilder();
			for (int i = c.length(); i < (rsa[0].bitLength() + 7) / 8 * 2; i++) {
				out.append('0');
			}
			return out.append(c).toString();
		}
		return hex(crypt(key, mech, data, iv, true));
	}

	private static String decrypt(Object key, String mech, byte[] data, String iv) {
		if (rsaMech(mech)) {
			BigInteger[] rsa = rsaKey(key);
			BigInteger m = new BigInteger(1, data).modPow(rsa[2], rsa[0]);
			return m.signum() == 0 ? "" : evenHex(m);
		}
		return hex(crypt(key, mech, data, iv, false));
	}

	private static String transcrypt(Object dk, String dm, String div, Object ek, String em, String eiv, byte[] data) {
		return hex(crypt(ek, em, crypt(dk, dm, data, div, false), eiv, true));
	}

	/** Mech 05: ECB(d) then ECB(d XOR FF..FF); other mechs encrypt d under that mech. */
	private static String derive(Object key, String mech, byte[] data, String iv) {
		if (!"05".equals(mech)) {
			return hex(crypt(key, mech, data, iv, true));
		}
		byte[] inverse = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			inverse[i] = (byte) ~data[i];
		}
		return hex(crypt(key, mech, data, "", true)) + hex(crypt(key, mech, inverse, "", true));
	}

	private static String wrap(Object kek, String mech, Object keyToWrap, String iv) {
		return hex(crypt(kek, mech, desKey(keyToWrap), iv, true));
	}

	/** ISO 9797-1 algorithm 3 with padding 80 then 00s; the first 4 bytes. */
	private static String mac(Object key, String mech, byte[] data, String iv) {
		if (!"08".equals(mech)) {
			throw new Failure(NOT_SERVED);
		}
		byte[] k = desKey(key);
		byte[] left = new byte[8];
		byte[] right = new byte[8];
		System.arraycopy(k, 0, left, 0, 8);
		System.arraycopy(k, k.length - 8, right, 0, 8);
		byte[] chain = des(left, true, true, pad(data), iv(iv));
		byte[] last = new byte[8];
		System.arraycopy(chain, chain.length - 8, last, 0, 8);
		byte[] out = des(left, true, false, des(right, false, false, last, null), null);
		return hex(out).substring(0, 8);
	}

	private static String digest(String mech, byte[] data) {
		String algorithm = "13".equals(mech) ? "MD5" : "15".equals(mech) ? "SHA-1" : null;
		if (algorithm == null) {
			throw new Failure(NOT_SERVED);
		}
		try {
			return hex(MessageDigest.getInstance(algorithm).digest(data));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] pad(byte[] data) {
		byte[] out = new byte[(data.length / 8 + 1) * 8];
		System.arraycopy(data, 0, out, 0, data.length);
		out[data.length] = (byte) 0x80;
		return out;
	}

	/** Single DES (8-byte key) or 3DES K1K2K1 (16-byte key), no padding. */
	private static byte[] des(byte[] key, boolean encrypt, boolean cbc, byte[] data, byte[] iv) {
		byte[] k = new byte[24];
		for (int i = 0; i < 24; i++) {
			k[i] = key[i % 16 % key.length];
		}
		try {
			Cipher cipher = Cipher.getInstance(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
			int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			if (cbc) {
				cipher.init(mode, new SecretKeySpec(k, "DESede"), new IvParameterSpec(iv));
			} else {
				cipher.init(mode, new SecretKeySpec(k, "DESede"));
			}
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- text

	private static byte[] bytes(String hex) {
		if (!hex.matches("([0-9A-Fa-f]{2})*")) {
			throw new Failure(BAD_FIELD);
		}
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x & 0xFF));
		}
		return s.toString();
	}

	private static String evenHex(BigInteger v) {
		String s = v.toString(16).toUpperCase();
		return s.length() % 2 == 0 ? s : "0" + s;
	}

	private static BigInteger big(String hex) {
		if (!hex.matches("[0-9A-Fa-f]+")) {
			throw new Failure(BAD_FIELD);
		}
		return new BigInteger(hex, 16);
	}

	private static int number(String digits) {
		if (!digits.matches("\\d{1,9}")) {
			throw new Failure(BAD_FIELD);
		}
		return Integer.parseInt(digits);
	}

	/** The fields of a frame's body, taken in order. */
	private static final class Fields {
		private final String body;
		private int pos;

		Fields(String body) {
			this.body = body;
		}

		String take(int n) {
			if (pos + n > body.length()) {
				throw new Failure(BAD_FIELD);
			}
			pos += n;
			return body.substring(pos - n, pos);
		}

		int number(int digits) {
			return KmsStub.number(take(digits));
		}

		/** A 4-digit length and its text. */
		String field() {
			return take(number(4));
		}

		byte[] hexField() {
			return bytes(field());
		}

		String rest() {
			return take(body.length() - pos);
		}

		/** A PAN command's flag: a 4-digit length and one character. */
		void panFlag() {
			take(4);
			take(1);
		}

		/** A PAN command's mech: a 4-digit length, then the mech in the given count of characters. */
		String panMech(int chars) {
			take(4);
			String mech = take(chars);
			return chars == 1 ? "0" + mech : mech;
		}

		/** The last two fields, len iv and len pan; the PAN must have an open session. Returns the IV. */
		String session(Set<String> sessions) {
			String iv = field();
			if (!sessions.contains(field())) {
				throw new Failure(NOT_SERVED);
			}
			return iv;
		}
	}

	/** An error code answered in place of a payload. */
	private static final class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String code;

		Failure(String code) {
			super(code, null, false, false);
			this.code = code;
		}
	}
}
