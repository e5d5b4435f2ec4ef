package com.garbebex.kms.kmsi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * 密钥服务接口，客户端可以通过此接口直接操作底层服务。 <br>
 * <font color=red>注意：<br>错误信息码使用十六进制可读的的字符串表示， <br>
 * IKmsException.getMessage()方法返回错误码；<br>
 * 必须捕获所有的异常；<br>
 * 加解密数据使用十六进制可读的的字符串表示。<br>
 *</font> 
 * 
 */
public class IKms {
	public static final int DES = 1;
	public static final int DES_CBC = 2;
	public static final int DES_CBC_LP = 3;
	public static final int DES_CBC_P = 4;
	public static final int DES_ECB = 5;
	public static final int DES_ECB_LP = 6;
	public static final int DES_ECB_P = 7;
	public static final int DES_MAC = 8;
	public static final int DES_MAC_EMV = 9;
	public static final int DES2 = 10;
	public static final int ISO9797_METHOD_1 = 11;
	public static final int ISO9797_METHOD_2 = 12;
	public static final int MD5 = 13;
	public static final int RSA = 14;
	public static final int SHA_1 = 15;
	public static final int VISA_CVV = 16;
	public static final int DES_ECB_PADDING = 18;
	public static final int DES_CBC_PADDING = 19;
	public static final int RSA_NO_PADDING = 83;
	
	public final int TimeOut = 30000;//连接超时时间为30秒

	Socket mclient = null;
	String ip;
	int port;
	//timeout单位毫秒,默认30000毫秒(30秒)
	int timeout = 30000;
	int poolSize;
	private SocketPool socketPool;
	public final int minPoolSize = 2;

	private IKms() {
	}
	
	private static IKms ikms = null;
	
	private boolean isConnected = false;
	
	/**
	 * Synchronized so that two threads calling this first cannot each create their own instance
	 * and pool.
	 */
	public static synchronized IKms getInstance(){
		if(ikms==null)
			ikms=new IKms();		
		return ikms;
	}

	/**
	 * The (?i) flag lets upper- and lower-case hex digits both match; the + means an empty string
	 * never matches.
	 */
	public final static String HEX_NUM_REGEX = "(?i)" + "[0-9a-f]+";

	/**
	 * 判断指定的字符串是否不能表示为一个十六进制的数字。
	 * 
	 * @param val
	 *            指定的字符串。
	 * @return 如果指定的字符串不能表示为一个十六进制的数字，返回true，否则返回false。
	 */
	private static boolean isNotHexNumber(String val) {
		return !val.matches(HEX_NUM_REGEX);
	}

	/**
	 * 连接密钥服务器，已连接时直接返回0。 <br>
	 * 使用默认超时时间30秒，连接池大小为2。
	 * 
	 * @param ip
	 *            服务器ip地址
	 * @param port
	 *            服务端端口号
	 * @throws IKmsException
	 */
	public synchronized int connect(String ip, int port) throws IKmsException {
		// A second connect call returns early without touching ip, port, timeout or pool size, so
		// new arguments are ignored until disconn.
		if (isConnected) {
			return 0;
		}
		this.setIp(ip);
		this.setPort(port);
		try {
			// Uses the fixed 30000 ms constant and a pool of 2; the timeout field keeps its
			// default, which sendRev later reads.
			socketPool = new SocketPool(InetAddress.getByName(ip), port,
					TimeOut, minPoolSize);
			isConnected = true;

		} catch (IOException e) {
			throw new IKmsException(
					"keyservices connecting is error.Error connecting to SlackSpace");
		}
		return 0;
	}

	/**
	 * 重载connect(String ip, int port)方法，已连接时直接返回0。 <br>
	 * 连接池大小为2。
	 * 
	 * @param ip
	 * @param port
	 * @param timeout
	 * @throws IKmsException
	 */
	public synchronized int connect(String ip, int port, int timeout)
			throws IKmsException {
		if (isConnected) {
			return 0;
		}
		this.setIp(ip);
		this.setPort(port);
		// This timeout is stored before the pool is built, because sendRev reads the field for
		// every request.
		this.setTimeout(timeout);
		try {
			socketPool = new SocketPool(InetAddress.getByName(ip), port,
					timeout, minPoolSize);
			isConnected = true;
		} catch (IOException e) {
			throw new IKmsException(
					"keyservices connecting is error.Error connecting to SlackSpace");
		}
		return 0;
	}

	/**
	 * 重载connect(String ip, int port, int timeout)方法，已连接时直接返回0。
	 * 
	 * @param ip
	 * @param port
	 * @param timeout
	 * @param poolSize
	 * @throws IKmsException
	 */
	public synchronized int connect(String ip, int port, int timeout,
			int poolSize) throws IKmsException {
		if (isConnected) {
			return 0;
		}
		this.setIp(ip);
		this.setPort(port);
		this.setTimeout(timeout);
		this.setPoolSize(poolSize);
		try {
			socketPool = new SocketPool(InetAddress.getByName(ip), port,
					timeout, poolSize);
			isConnected = true;
		} catch (IOException e) {
			throw new IKmsException(
					"keyservices connecting is error.Error connecting to SlackSpace.");
		}
		return 0;
	}

	/**
	 * 与密钥服务器断开连接。
	 * 
	 * 
	 * @throws IKmsException
	 */
	public synchronized void disconn() throws IKmsException {
		// Before the first connect there is no pool to close.
		if (socketPool != null)
			socketPool.disconnect();
		isConnected = false;
	}

	/**
	 * 
	 *@param：num ---需要转化的原数字
	 *@param：len ---指定固定占位的字节长度
	 *@return将int类型的数据，转化为String类型，如果实际字符串长度不够 
	 * 在前面添0，长度等于指定字节长度
	 * */
	private String toLenStr(int num, int len) {
		// Pads with ten zeros and keeps the last len characters. For example, num 37 with len 4
		// gives "0037". Values with more digits than len lose their leading digits, so 12345 with
		// len 4 gives "2345".
		String str = "0000000000" + num;
		return str.substring(str.length() - len, str.length());
	}

	/**
	 * 
	 * @param：cmd ---需要发送的指令
	 *@return 返回密钥服务平台的响应
	 * 
	 * */
	private String sendRev(String cmd) throws IKmsException {
		SocketPool.SocketPoolEntry socket = null;
		String recv = null;
		
		try {

			// The entry is always returned to the pool in finally, including when the write or the
			// read fails.
			socket = socketPool.getSocket();

			// The timeout applies only to this request; finally resets it to 0 (wait forever)
			// before handing the socket back.
			socket.getSocket().setSoTimeout(getTimeout() ); // 设置超时毫秒
				
			BufferedReader read = socket.getRead();
			OutputStream write = socket.getWrite();
			write.write(cmd.getBytes());
			write.flush();
			// The reply is one line; readLine returns null if the server closes the stream.
			recv = read.readLine();

		} catch (IOException e) {
			throw new IKmsException(e.toString());
		} finally {
			if (socket != null) {
				try {
					socket.getSocket().setSoTimeout(0);
				} catch (SocketException e) {
					e.printStackTrace();
				}
				socketPool.returnSocket(socket);
			}
		}

		// A closed stream or an empty line is no reply.
		if (recv == null || recv.length() == 0) {
			throw new IKmsException("sendRev no reply");
		}
		// 响应格式：'A' + 4位长度 + 数据
		if (recv.charAt(0) == 'A') {
			return recv.substring(5, 5 + Integer.parseInt(recv.substring(1,
					5)));
		} else {
			throw new IKmsException(recv);
		}

	}

	private String getKeyID(String keyid) {
		// A key id is sent as a 4-digit length followed by the id. For example, "K1" becomes
		// "0002K1".
		return toLenStr(keyid.length(), 4) + keyid;
	}

	/**
	 * 对数据做摘要。
	 * 
	 * @param digestMech
	 *            本类中定义的算法码，如MD5、SHA_1。
	 * @param data
	 *            十六进制可读的待摘要的数据。
	 * @return 十六进制可读的摘要值。
	 * @throws IKmsException
	 */
	public String digest(int digestMech, String data) throws IKmsException {

		// Hex data must be non-empty and have an even number of characters; this method does not
		// check the hex digits themselves.
		if (data.length() == 0 || (data.length() % 2 != 0)) {
			throw new IKmsException("E8000000a");
		}
		// The body length counts everything after the 4-digit command code: 2 for the mechanism, 4
		// for the data length, then the data. Each request is "1" + body length + command code +
		// body.
		int mlen = 4 + data.length() + 2;
		String cmd = "1" + toLenStr(mlen, 4) + "0003"
				+ toLenStr(digestMech, 2) + toLenStr(data.length(), 4) + data;
		return sendRev(cmd);
	}

	/**
	 * 加密数据。
	 * 
	 * @param keyid
	 *            加密数据的密钥id
	 * @param mech
	 *            指定使用加密数据的算法，如DES/ECB算法
	 * @param data
	 *            待加密的数据，十六进制可读，如0123456789abcdef
	 * @return 十六进制可读的加密结果
	 * @throws IKmsException
	 */
	public String encrypt(String keyid, int mech, String data)
			throws IKmsException {
		if (data.length() == 0 || (data.length() % 2 != 0)
				|| isNotHexNumber(data)) {
			throw new IKmsException("E8000000a");
		}
		// For example, a 16-character key id gives 20, plus 2 + 4 + 16 for 16 hex data characters,
		// for a total of 42, sent as "0042".
		int mlen = getKeyID(keyid).length() + 2 + 4 + data.length();
		String cmd = "1" + toLenStr(mlen, 4) + "0004" + getKeyID(keyid)
				+ toLenStr(mech, 2) + toLenStr(data.length(), 4) + data;
		return sendRev(cmd);
	}

	/**
	 * 加密数据，含有初始向量iv。
	 * 
	 * @param keyid
	 *            加密数据的密钥id
	 * @param mech
	 *            指定使用加密数据的算法，如DES/ECB算法
	 * @param data
	 *            待加密的数据，十六进制可读，如0123456789abcdef
	 * @param iv
	 *            初始向量，十六进制可读，如0123456789abcdef
	 * @return 十六进制可读的加密结果
	 * @throws IKmsException
	 */
	public String encrypt(String keyid, int mech, String data, String iv)
			throws IKmsException {

		if (data.length() == 0 || (data.length() % 2 != 0)
				|| isNotHexNumber(data)) {
			throw new IKmsException("E8000000a");
		}
		int mlen = getKeyID(keyid).length() + 2 + 4 + data.length()
				+ iv.length();
		// The IV has no length prefix of its own and is simply appended after the data; its length
		// is counted only in mlen.
		String cmd = "1" + toLenStr(mlen, 4) + "0004" + getKeyID(keyid)
				+ toLenStr(mech, 2) + toLenStr(data.length(), 4) + data + iv;
		return sendRev(cmd);
	}

	/**
	 * 解密数据。
	 * 
	 * @param keyid
	 *            解密密钥id
	 * @param mech
	 *            解密算法
	 * @param edata
	 *            要解密的被加密数据，十六进制可读，如0123456789abcdef
	 * @return 解密后的数据；DES_ECB_PADDING和DES_CBC_PADDING会去除从最后一个"80"开始的填充，
	 *         其它算法的填充需要用户自己去除
	 * @throws IKmsException
	 */
	public String decrypt(String keyid, int mech, String edata)
			throws IKmsException {

		if (edata.length() == 0 || (edata.length() % 2 != 0)
				|| isNotHexNumber(edata)) {
			throw new IKmsException("E8000000a");
		}
		// The padding variants are sent to the server as plain ECB (5) or CBC (2), and the padding
		// is removed here on the client.
		if (mech == DES_ECB_PADDING) {
			int mlen = getKeyID(keyid).length() + 2 + 4 + edata.length();
			String cmd = "1" + toLenStr(mlen, 4) + "0000" + getKeyID(keyid)
					+ toLenStr(DES_ECB, 2) + toLenStr(edata.length(), 4) + edata;
			String enstr = sendRev(cmd);
			// The result is cut at the last "80". The condition is > 0, so when "80" is at index 0
			// the full string is returned unchanged. A trailing "80" that is part of the plaintext
			// is also cut.
			if (enstr.lastIndexOf("80") > 0) {
				return enstr.substring(0, enstr.lastIndexOf("80"));
			}
			return enstr;
		} else if (mech == DES_CBC_PADDING) {
			int mlen = getKeyID(keyid).length() + 2 + 4 + edata.length();
			String cmd = "1" + toLenStr(mlen, 4) + "0000" + getKeyID(keyid)
					+ toLenStr(DES_CBC, 2) + toLenStr(edata.length(), 4) + edata;
			String enstr = sendRev(cmd);
			if (enstr.lastIndexOf("80") > 0) {
				return enstr.substring(0, enstr.lastIndexOf("80"));
			}
			return enstr;
		} else {
			int mlen = getKeyID(keyid).length() + 2 + 4 + edata.length();
			String cmd = "1" + toLenStr(mlen, 4) + "0000" + getKeyID(keyid)
					+ toLenStr(mech, 2) + toLenStr(edata.length(), 4) + edata;
			return sendRev(cmd);
		}
	}

	/**
	 * 解密数据，含有初始向量iv。
	 * 
	 * @param keyid
	 *            解密数据的密钥id
	 * @param mech
	 *            指定使用加密数据的算法，如DES/ECB算法
	 * @param edata
	 *            十六进制可读的待解密的数据，如0123456789abcdef
	 * @param iv
	 *            十六进制可读的初始向量
	 * @return 解密后的数据，十六进制可读的解密结果
	 * @throws IKmsException
	 */
	public String decrypt(String keyid, int mech, String edata, String iv)
			throws IKmsException {

		if (edata.length() == 0 || (edata.length() % 2 != 0)
				|| isNotHexNumber(edata)) {
			throw new IKmsException("E8000000a");
		}
		if (mech == DES_ECB_PADDING) {
			int mlen = getKeyID(keyid).length() + 2 + 4 + edata.length()
					+ iv.length();
			String cmd = "1" + toLenStr(mlen, 4) + "0000" + getKeyID(keyid)
					+ toLenStr(DES_ECB, 2) + toLenStr(edata.length(), 4) + edata + iv;
			String enstr = sendRev(cmd);
			if (enstr.lastIndexOf("80") > 0) {
				return enstr.substring(0, enstr.lastIndexOf("80"));
			}
			return enstr;
		} else if (mech == DES_CBC_PADDING) {
			int mlen = getKeyID(keyid).length() + 2 + 4 + edata.length()
					+ iv.length();
			String cmd = "1" + toLenStr(mlen, 4) + "0000" + getKeyID(keyid)
					+ toLenStr(DES_CBC, 2) + toLenStr(edata.length(), 4) + edata + iv;
			String enstr = sendRev(cmd);
			if (enstr.lastIndexOf("80") > 0) {
				return enstr.substring(0, enstr.lastIndexOf("80"));
			}
			return enstr;
		} else {
			int mlen = getKeyID(keyid).length() + 2 + 4 + edata.length()
					+ iv.length();
			String cmd = "1" + toLenStr(mlen, 4) + "0000" + getKeyID(keyid)
					+ toLenStr(mech, 2) + toLenStr(edata.length(), 4) + edata
					+ iv;
			return sendRev(cmd);
		}
	}

	/**
	 * 派生密钥。
	 * 
	 * @param masterKey
	 *            主密钥id或者主密钥密文
	 * @param mech
	 *            派生密钥算法，如DES/ECB算法
	 * @param data
	 *            十六进制可读的派生数据
	 * @return 服务平台返回的派生结果
	 * 
	 * @throws IKmsException
	 */
	public String deriveKey(String masterKey, int mech, String data)
			throws IKmsException {
		if (data.length() == 0 || (data.length() % 2 != 0)
				|| isNotHexNumber(data)) {
			throw new IKmsException("E8000000a");
		}
		int mlen = getKeyID(masterKey).length() + 2 + 4 + data.length();
		String cmd = "1" + toLenStr(mlen, 4) + "0002" + getKeyID(masterKey)
				+ toLenStr(mech, 2) + toLenStr(data.length(), 4) + data;
		return sendRev(cmd);
	}

	/**
	 * 产生随机数。
	 * 
	 * @param len
	 *            随机数据的长度
	 * @return 指定长度的十六进制随机数
	 * @throws IKmsException
	 */
	public String generateRandom(int len) throws IKmsException {
		int mlen = 4;
		// Only the 4-digit length is sent; len must fit in 4 digits or it is truncated by
		// toLenStr.
		String cmd = "1" + toLenStr(mlen, 4) + "0007" + toLenStr(len, 4);
		return sendRev(cmd);
	}

	/**
	 * 用签名密钥和指定的签名算法对数据签名。
	 * 
	 * @param signingKey
	 *            签名密钥id
	 * @param signingMech
	 *            指定使用的签名算法
	 * @param data
	 *            待签名的数据，十六进制可读,如0123456789abcdef
	 * @param iv
	 *            签名算法中可能需要的初始向量，有时候初始向量为空
	 * @return 十六进制可读的签名值
	 * @throws IKmsException
	 */
	public String sign(String signingKey, int signingMech, String data,
			String iv) throws IKmsException {
		if (data.length() == 0 || (data.length() % 2 != 0)
				|| isNotHexNumber(data)) {
			throw new IKmsException("invalid data");
		}
		int mlen = getKeyID(signingKey).length() + 2 + 4 + data.length()
				+ iv.length();
		String cmd = "1" + toLenStr(mlen, 4) + "0008" + getKeyID(signingKey)
				+ toLenStr(signingMech, 2) + toLenStr(data.length(), 4) + data
				+ iv;
		return sendRev(cmd);
	}

	/**
	 *使用验证密钥和指定的验证算法，验证数据签名的正确性。
	 * 
	 * @param verifyKey
	 *            验证密钥id或者密文
	 * @param verifyMech
	 *            指定使用的验证算法
	 * @param data
	 *            待验证的签名数据，十六进制可读,如0123456789abcdef
	 * @param signature
	 *            十六进制可读的待验证的签名值
	 * @param iv
	 *            验证算法中可能需要的初始向量，有时候初始向量为空
	 * @return 服务平台返回的验证结果
	 * @throws IKmsException
	 */
	public String verify(String verifyKey, int verifyMech, String data,
			String signature, String iv) throws IKmsException {
		if (data.length() == 0 || (data.length() % 2 != 0)) {
			throw new IKmsException("E8000000a");
		}
		// The signature, unlike the IV, carries its own 4-digit length prefix, which is why an
		// extra 4 is added here.
		int mlen = getKeyID(verifyKey).length() + 2 + 4 + data.length() + 4
				+ signature.length() + iv.length();
		String cmd = "1" + toLenStr(mlen, 4) + "0011" + getKeyID(verifyKey)
				+ toLenStr(verifyMech, 2) + toLenStr(data.length(), 4) + data
				+ toLenStr(signature.length(), 4) + signature + iv;
		return sendRev(cmd);
	}

	/**
	 * 用解密密钥先解密密文，再将其转加密。
	 * 
	 * @param decryptKey
	 *            解密密钥id
	 * @param decryptMech
	 *            使用的解密算法
	 * @param encryptKey
	 *            加密密钥id
	 * @param encryptMech
	 *            使用的加密算法
	 * @param data
	 *            待转加密的数据，十六进制可读
	 * @return 转加密后的数据，十六进制可读
	 * @throws IKmsException
	 */
	public String decryptEncrypt(String decryptKey, int decryptMech,
			String encryptKey, int encryptMech, String data)
			throws IKmsException {
		if (data.length() == 0 || (data.length() % 2 != 0)) {
			throw new IKmsException("E8000000a");
		}
		int mlen = getKeyID(decryptKey).length() + 2
				+ getKeyID(encryptKey).length() + 2 + 4 + data.length();
		// Field order is: decrypt key, decrypt mechanism, encrypt key, encrypt mechanism, data
		// length, data. The server parses by position, so this order must not change.
		String cmd = "1" + toLenStr(mlen, 4) + "0001" + getKeyID(decryptKey)
				+ toLenStr(decryptMech, 2) + getKeyID(encryptKey)
				+ toLenStr(encryptMech, 2) + toLenStr(data.length(), 4) + data;
		return sendRev(cmd);
	}

	/**
	 * 用解密密钥解密密文，再将其转加密。
	 * 
	 * @param decryptKey
	 *            解密密钥id
	 * @param decryptMech
	 *            使用的解密算法
	 * @param encryptKey
	 *            加密密钥id
	 * @param encryptMech
	 *            使用的加密算法
	 * @param data
	 *            待转加密的数据，十六进制可读
	 * @param decryptIV
	 *            解密密钥算法对应的初始向量，如DES算法为8个字节的初始向量
	 * @return 转加密后的数据，十六进制可读
	 * @throws IKmsException
	 */
	public String decryptEncrypt(String decryptKey, int decryptMech,
			String encryptKey, int encryptMech, String data, String decryptIV)
			throws IKmsException {
		if (data.length() == 0 || (data.length() % 2 != 0)) {
			throw new IKmsException("E8000000a");
		}
		int mlen = getKeyID(decryptKey).length() + 2
				+ getKeyID(encryptKey).length() + 2 + 4 + data.length()
				+ decryptIV.length();
		// The decrypt IV goes directly after the data with no length prefix.
		String cmd = "1" + toLenStr(mlen, 4) + "0001" + getKeyID(decryptKey)
				+ toLenStr(decryptMech, 2) + getKeyID(encryptKey)
				+ toLenStr(encryptMech, 2) + toLenStr(data.length(), 4) + data
				+ decryptIV;
		return sendRev(cmd);
	}

	/**
	 * 用解密密钥解密密文，再将其转加密。
	 * 
	 * @param decryptKey
	 *            解密密钥id
	 * @param decryptMech
	 *            使用的解密算法
	 * @param encryptKey
	 *            加密密钥id
	 * @param encryptMech
	 *            使用的加密算法
	 * @param data
	 *            待转加密的数据，十六进制可读
	 * @param decryptIV
	 *            解密密钥算法对应的初始向量，如DES算法为8个字节的初始向量
	 * @param encryptIV
	 *            加密密钥算法对应的初始向量，如DES算法为8个字节的初始向量
	 * @return 转加密后的数据，十六进制可读
	 * @throws IKmsException
	 */
	public String decryptEncrypt(String decryptKey, int decryptMech,
			String encryptKey, int encryptMech, String data,
			String decryptIV, String encryptIV) throws IKmsException {
		if (data.length() == 0 || (data.length() % 2 != 0)) {
			throw new IKmsException("E8000000a");
		}
		int mlen = getKeyID(decryptKey).length() + 2
				+ getKeyID(encryptKey).length() + 2 + 4 + data.length()
				+ decryptIV.length() + encryptIV.length();
		// The two IVs are concatenated with no length prefix or separator, so the server has to
		// know each IV's length from the mechanism.
		String cmd = "1" + toLenStr(mlen, 4) + "0001" + getKeyID(decryptKey)
				+ toLenStr(decryptMech, 2) + getKeyID(encryptKey)
				+ toLenStr(encryptMech, 2) + toLenStr(data.length(), 4) + data
				+ decryptIV + encryptIV;
		return sendRev(cmd);
	}

	/**
	 * 用wrapKey加密导出keyToWrap密钥。
	 * 
	 * @param wrapKey
	 *            密钥加密密钥的id
	 * @param wrapMech
	 *            加密算法，如DES/CBC算法
	 * @param keyToWrap
	 *            待导出的密钥id或密钥密文
	 * @return 返回导出的密钥密文。
	 * @throws IKmsException
	 */
	public String wrap(String wrapKey, int wrapMech, String keyToWrap)
			throws IKmsException {
		// Wrap has no data field; both keys carry their own length prefix.
		int mlen = getKeyID(wrapKey).length() + 2 + getKeyID(keyToWrap).length();
		String cmd = "1" + toLenStr(mlen, 4) + "0012" + getKeyID(wrapKey)
				+ toLenStr(wrapMech, 2) + getKeyID(keyToWrap);
		return sendRev(cmd);
	}

	/**
	 * 用wrapKey加密导出keyToWrap密钥。
	 * 
	 * 
	 * @param wrapKey
	 *            密钥加密密钥的id
	 * @param wrapMech
	 *            加密算法，如DES/CBC算法
	 * @param keyToWrap
	 *            待导出的密钥id或密钥密文
	 * @param mechIV
	 *            加密算法处理时需要的iv
	 * @return 返回导出的密钥密文。
	 * @throws IKmsException
	 */
	public String wrap(String wrapKey, int wrapMech, String keyToWrap,
			String mechIV) throws IKmsException {
		int mlen = getKeyID(wrapKey).length() + 2 + getKeyID(keyToWrap).length()
				 + mechIV.length();
		String cmd = "1" + toLenStr(mlen, 4) + "0012" + getKeyID(wrapKey)
				+ toLenStr(wrapMech, 2) + getKeyID(keyToWrap) + mechIV;
		return sendRev(cmd);
	}

	/**
	 * 获取密钥密文。
	 * 
	 * 
	 * @param keyid
	 *            从基础服务器中检索密钥密文的密钥id。
	 * @return 返回导出的密钥密文。
	 * @throws IKmsException
	 */
	public String getkey(String keyid) throws IKmsException {
		int mlen = getKeyID(keyid).length();
		String cmd = "1" + toLenStr(mlen, 4) + "0013" + getKeyID(keyid);
		return sendRev(cmd);
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * 
	 * 提供组合密钥因子明文，生成组合密钥
	 * 
	 * @param keyid
	 *            密钥id
	 * @param data
	 *            分量集合明密文
	 * @return 服务平台的响应
	 * @throws IKmsException
	 */
	public String generateCompKey(String keyid, String data)
			throws IKmsException {
		if (data.length() == 0 || (data.length() % 2 != 0)) {
			throw new IKmsException("E8000000a");
		}
		// The data is appended without a length prefix, unlike modifykey, which adds one.
		int mlen = getKeyID(keyid).length() + data.length();
		String cmd = "1" + toLenStr(mlen, 4) + "0019" + getKeyID(keyid) + data;
		return sendRev(cmd);
	}

	/**
	 * 通过rsa密钥对的明文生成rsa密钥保存到服务平台中
	 * 
	 * @param keyid
	 *            密钥id
	 * @param data
	 *            rsa密钥明文
	 * @return 服务平台的响应
	 * @throws IKmsException
	 */
	public String importrsa(String keyid, String data) throws IKmsException {
		if (data.length() == 0) {
			throw new IKmsException("E8000000a");
		}
		int mlen = getKeyID(keyid).length() + data.length();
		String cmd = "1" + toLenStr(mlen, 4) + "0018" + getKeyID(keyid) + data;
		return sendRev(cmd);
	}

	/**
	 * 通过明文生成des或者dea密钥
	 * 
	 * @param keyid
	 *            密钥id
	 * @param data
	 *            密钥明文
	 * @return 服务平台的响应
	 * @throws IKmsException
	 */
	public String generateKey(String keyid, String data) throws IKmsException {

		if (data.length() == 0 || (data.length() % 2 != 0)) {
			throw new IKmsException("E8000000a");
		}
		int mlen = getKeyID(keyid).length() + data.length();
		String cmd = "1" + toLenStr(mlen, 4) + "0014" + getKeyID(keyid) + data;
		return sendRev(cmd);
	}

	/**
	 * 通过长度生成rsa密钥保存到服务平台中
	 * 
	 * @param keybits
	 *            密钥id
	 * @param data
	 *            rsa密钥长度
	 * @return 服务平台的响应
	 * @throws IKmsException
	 */
	public String generatersa(String keybits, String data) throws IKmsException {
		if (data.length() == 0) {
			throw new IKmsException("E8000000a");
		}
		int mlen = getKeyID(keybits).length() + data.length();
		String cmd = "1" + toLenStr(mlen, 4) + "0015" + getKeyID(keybits)
				+ data;
		System.err.println("cmd:" + cmd);
		return sendRev(cmd);
	}

	/**
	 * 更新服务平台中对应keyid的密钥
	 * 
	 * @param keyid
	 *            密钥id
	 * @param data
	 *            新的密钥数据
	 * @return 服务平台的响应，响应为空时返回"0"
	 * @throws IKmsException
	 */
	public String modifykey(String keyid, String data) throws IKmsException {
		if (data.length() == 0) {
			throw new IKmsException("E8000000a");
		}
		// The extra 4 accounts for the length prefix written in front of the data.
		int mlen = getKeyID(keyid).length() + 4 + data.length();
		String cmd = "1" + toLenStr(mlen, 4) + "0020" + getKeyID(keyid)
				+ toLenStr(data.length(), 4) + data;
		String sendStr = sendRev(cmd);
		// sendRev returns the substring, possibly empty; an empty reply is turned into "0".
		if (sendStr != null && sendStr != "" && sendStr.length() > 0) {
			return sendStr;
		} else {
			return "0";
		}
	}

	public String modifyCompkey(String keyid, String data) throws IKmsException {
		if (data.length() == 0) {
			throw new IKmsException("E8000000a");
		}
		int mlen = getKeyID(keyid).length() + 4 + data.length();
		String cmd = "1" + toLenStr(mlen, 4) + "0021" + getKeyID(keyid)
				+ toLenStr(data.length(), 4) + data;
		String sendStr = sendRev(cmd);
		if (sendStr != null && sendStr != "" && sendStr.length() > 0) {
			return sendStr;
		} else {
			return "0";
		}
	}

	/**
	 * 删除keyid对应的密钥
	 * 
	 * @param keyid
	 *            密钥id
	 * @param keytype
	 *            密钥类型
	 * @return 服务平台的响应，响应为空时返回"0"
	 * @throws IKmsException
	 */
	public String destroyKey(String keyid, String keytype) throws IKmsException {
		if (keyid.length() == 0) {
			throw new IKmsException("E8000000a");
		}
		// The + 1 assumes keytype is exactly one character; a longer value would make the declared
		// length wrong.
		int mlen = getKeyID(keyid).length() + 1;
		String cmd = "1" + toLenStr(mlen, 4) + "0017" + getKeyID(keyid)
				+ keytype;
		System.err.println("cmd:" + cmd);
		String sendStr = sendRev(cmd);
		if (sendStr != null && sendStr != "" && sendStr.length() > 0) {
			return sendStr;
		} else {
			return "0";
		}
	}

	/**
	 * 查询rsa密钥公钥明文和n值信息
	 * 
	 * @param keyid
	 *            密钥id
	 * @return rsa密钥公钥明文和n值信息
	 * @throws IKmsException
	 */
	public String querypublickey(String keyid) throws IKmsException {
		if (keyid.length() == 0) {
			throw new IKmsException("E8000000a");
		}
		int mlen = getKeyID(keyid).length();
		String cmd = "1" + toLenStr(mlen, 4) + "0016" + getKeyID(keyid);
		System.err.println("cmd:" + cmd);
		return sendRev(cmd);
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getPoolSize() {
		return poolSize;
	}

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

}
