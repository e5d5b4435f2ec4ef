package com.garbebex.kms.kmsi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Client for a key service reached over pooled sockets, one pool per kmsId. Each operation builds
 * one text frame, sends it through sendRev and returns the payload of an 'A' reply.
 */
public class IKms {

	private Logger log = Logger.getLogger(IKms.class);

	// Mechanism types
	public static final int DES = 0x01;
	public static final int DES_CBC = 0x02;
	public static final int DES_CBC_LP = 0x03;
	public static final int DES_CBC_P = 0x04;
	public static final int DES_ECB = 0x05;
	public static final int DES_ECB_LP = 0x06;
	public static final int DES_ECB_P = 0x07;
	public static final int DES_MAC = 0x08;
	public static final int DES_MAC_EMV = 0x09;
	public static final int DES2 = 0x0A;

	public static final int ISO9797_METHOD_1 = 0x0B;
	public static final int ISO9797_METHOD_2 = 0x0C;
	public static final int MD5 = 0x0D;
	public static final int RSA = 0x0E;
	public static final int SHA_1 = 0x0F;
	public static final int VISA_CVV = 0x10;

	public static final int DES_ECB_PADDING = 0x12;
	public static final int DES_CBC_PADDING = 0x13;

	public static final int RSA_NO_PADDING = 0x53;
	
	/**
	 * Passed to SocketPool only by the three-argument connect; the other overloads pass their own
	 * timeout.
	 */
	public final int TimeOut = 30000;
	
	private static Configuration configuration = new Configuration();

	public Socket mclient = null;

	private String ip;
	private int port;
	// 获取网闸数据 超时等待时间
	private int timeout;
	// socket池连接数
	private int poolSize;
	
	/**
	 * Read from ikmsMinPoolSize when the instance is built, 20 if unset. A non-numeric value makes
	 * construction throw NumberFormatException. Only the connect overloads without poolSize use
	 * it.
	 */
	public final int minPoolSize = Integer.parseInt(configuration.getValue("ikmsMinPoolSize", "20"));

	public static final String HEX_NUM_REGEX = "(?i)[0-9a-f]+";

	private static IKms ikms = null;

	private IKms() {
	};

	/**
	 * Lazily creates the single instance; the class lock makes the null check and the creation
	 * atomic. Pools live in the static map, so every instance shares them.
	 */
	public synchronized static IKms getInstance() {
		if (ikms == null) {
			ikms = new IKms();
		}
		return ikms;
	}

	private static Map<String, SocketPool> socketPoolMap = new ConcurrentHashMap<String, SocketPool>();

	/**
	 * Returns true when the value is NOT a hex string.
	 * 
	 * @param value
	 * @return true if value contains non-hex characters or is empty
	 */
	private static boolean isNotHexNumber(String value) {
		return !value.matches(HEX_NUM_REGEX);
	}

	/**
	 * 连接网闸服务器
	 * 
	 * @param ip
	 * @param port
	 * @param kmsId
	 * @return
	 * @throws IKmsException
	 */
	public synchronized int connect(String ip, int port, String kmsId) throws IKmsException {
		// Pools are keyed by kmsId. A repeated kmsId returns 0 and keeps the existing pool even if
		// ip or port differ. This overload leaves timeout untouched, so sendRev applies whatever
		// an earlier call set, or 0, which setSoTimeout treats as no limit.
		synchronized (socketPoolMap) {
			if (socketPoolMap.keySet().contains(kmsId)) {
				log.info("socket pool contain kmsId:" + kmsId);
				return 0;
			}
			// ip and port sit on the one shared instance, so they reflect only the most recently
			// created pool, not the pool a given kmsId uses.
			this.setIp(ip);
			this.setPort(port);
			try {
				SocketPool socketPool = new SocketPool(InetAddress.getByName(ip), port, TimeOut, minPoolSize);
				socketPoolMap.put(kmsId, socketPool);
				log.info("new socket pool:" + kmsId);
			} catch (IOException e) {
				throw new IKmsException("keyservices connecting is error.Error connecting to SlackSpace");
			} catch (Exception e) {
				throw new IKmsException("keyservices connecting is error\ufffd\ufffd" + e.getMessage());
			}
		}

		return 0;
	}

	/**
	 * 连接网闸服务器
	 * 
	 * @param ip
	 * @param port
	 * @param timeout
	 * @return
	 * @throws IKmsException
	 */
	public synchronized int connect(String ip, int port, int timeout, String kmsId) throws IKmsException {
		synchronized (socketPoolMap) {
			if (socketPoolMap.keySet().contains(kmsId)) {
				return 0;
			}
			this.setIp(ip);
			this.setPort(port);
			// timeout is one field for all pools; the value from the latest new pool is what
			// sendRev sets on sockets of every pool.
			this.setTimeout(timeout);
			try {
				SocketPool socketPool = new SocketPool(InetAddress.getByName(ip), port, timeout, minPoolSize);
				socketPoolMap.put(kmsId, socketPool);
			} catch (IOException e) {
				throw new IKmsException("keyservices connecting is error.Error connecting to SlackSpace");
			} catch (Exception e) {
				throw new IKmsException("keyservices connect pool error:" + e.getMessage());
			}

		}
		return 0;
	}

	/**
	 * 连接网闸服务器
	 * 
	 * @param ip
	 * @param port
	 * @param timeout
	 * @return
	 * @throws IKmsException
	 */
	public synchronized int connect(String ip, int port, int timeout, int poolSize, String kmsId) throws IKmsException {
		synchronized (socketPoolMap) {
			if (socketPoolMap.keySet().contains(kmsId)) {
				return 0;
			}
			this.setIp(ip);
			this.setPort(port);
			this.setTimeout(timeout);
			this.setPoolSize(poolSize);
			try {
				SocketPool socketPool = new SocketPool(InetAddress.getByName(ip), port, timeout, poolSize);
				socketPoolMap.put(kmsId, socketPool);
			} catch (IOException e) {
				throw new IKmsException("keyservices connecting is error.Error connecting to SlackSpace.");
			} catch (Exception e) {
				throw new IKmsException("keyservices connecting is error" + e.getMessage());
			}

		}
		return 0;
	}

	/**
	 * 断开网闸服务器
	 * 
	 * @param kmsId
	 * @throws IKmsException
	 */
	public synchronized void disconn(String kmsId) throws IKmsException {

		// An unknown kmsId is ignored. The pool is disconnected before its entry leaves the map.
		if (socketPoolMap.keySet().contains(kmsId)) {
			SocketPool socketPool = socketPoolMap.get(kmsId);
			socketPool.disconnect();
			socketPoolMap.remove(kmsId);
		}
	}

	/**
	 * 断开所有socket连接池
	 */
	public synchronized static void destoryAllPool(){
		// Closes every pool, then empties the map. Being static, this locks IKms.class, not the
		// singleton instance.
		if(socketPoolMap.size()>0){
			for(String kmsid:socketPoolMap.keySet()){
				SocketPool socketPool = socketPoolMap.get(kmsid);
				socketPool.disconnect();
			}
			socketPoolMap.clear();
		}
	}
	

	/**
	 * 将源字符创转换成其长度长度为指定字符串 若长度长于指定长度，则返回右边截取的字符串，反之，在原字符串左边填零
	 * 
	 * @param num
	 *            int 源数字
	 * @param len
	 *            int 目标字符串长度
	 * @return String 目标字符串
	 */
	private String toLenStr(int num, int len) {
		// Left-pads the decimal form of num with zeros and keeps the rightmost len characters. For
		// num 37 and len 4 this gives "0037". For 12345 and len 4 it gives "2345", so wider values
		// lose their leading digits without error.
		String str = "0000000000" + num;
		return str.substring(str.length() - len, str.length());
	}

	/**
	 * 发送给网闸服务器的数据包
	 * 
	 * @param cmd
	 *            String 源字符串
	 * @return String 服务器返回的数据
	 */
	private String sendRev(String cmd, String kmsId) throws IKmsException {
		String strrec = "";

		SocketPool.SocketPoolEntry socket = null;
		SocketPool socketPool = null;
		try {
			socketPool = socketPoolMap.get(kmsId);
			log.info("===========get socket by " + kmsId);
			socket = socketPool.getSocket();
			log.info("============get socket " + socket);
			// The read timeout applies to this request only; the finally block puts it back to 0
			// before the socket returns to the pool.
			socket.getSocket().setSoTimeout(this.getTimeout()); // 加入超时设置

			BufferedReader read = socket.getRead();
			OutputStream write = socket.getWrite();

			// Encoded with the platform default charset. The length fields count chars, so they
			// equal byte counts only for single-byte characters.
			write.write(cmd.getBytes());
			write.flush();
			// The reply is a single line. readLine blocks until a line ending arrives, the socket
			// timeout fires or the stream closes.
			strrec = read.readLine();
		} catch (IOException e) {
			log.error("send msg io error", e);
			throw new IKmsException("sendRev IOException"+e.toString());
		} catch (Exception e) {
			log.error("send msg error", e);
			throw new IKmsException("sendRev Exception"+e.toString());
		} finally {
			//把socket超时时间重置，避免被重用时，超时时间又变成getTimeout设置的时间
			//如果socket的超时时间不改变，在使用时需要加try/catch判断是否超时，代码不简洁
			if(socket!=null){
				try {
					socket.getSocket().setSoTimeout(0); 
				} catch (Exception e) {
					log.error("return socket error", e);
				}
				// The socket goes back to the pool in every outcome, including after an exception.
				socketPool.returnSocket(socket); 
			}
			socketPool = null;
		}
		// Only a reply starting with 'A' is accepted. Characters 1–4 hold the decimal payload
		// length and the payload follows, so "A0004ABCD" returns "ABCD". Any other reply becomes
		// the exception message unchanged; a closed stream or an empty line is no reply.
		if (strrec == null || strrec.length() == 0)
			throw new IKmsException("sendRev no reply");
		if (strrec.charAt(0) == 'A')
			return strrec.substring(5, 5 + Integer.parseInt(strrec.substring(1, 5)));
		throw new IKmsException(strrec);
	}

	/**
	 * 密码机服务器密钥名加4位ASCⅡ字符串长度？
	 * 
	 * @param keyid
	 *            String 密码机服务器密钥名
	 * @return String 密钥名加4位Ascii字符串长度
	 */
	private String getKeyID(String keyid) {
		// Prefixes the name with its length as four decimal digits, so "K1" becomes "0002K1".
		return toLenStr(keyid.length(), 4) + keyid;
	}

	/**
	 * 摘要算法服务
	 * 
	 * @param digestMech
	 *            int 摘要算法机制类型，MD,SHA等
	 * @param data
	 *            String 待作hash的数据
	 * @return String 运算结果
	 */
	public String digest(int digestMech, String data, String kmsId) throws IKmsException {
		// 添加数字指纹算法，填写长度及其转发头
		if (data.length() == 0 || data.length() % 2 != 0)
			throw new IKmsException("E8000000a");
		int mlen = 4 + data.length() + 2;
		// Every request frame is "1", a four-digit payload length, a four-digit node code, then
		// the payload. The length counts only what follows the node code. Mech 13 with data "AB12"
		// gives "1" "0010" "0003" "13" "0004" "AB12". Mechanism constants are sent in decimal, so
		// MD5 (0x0D) goes out as "13".
		String cmd = "1" + toLenStr(mlen, 4) // fwd lenth
				+ "0003" // fwd node
				+ toLenStr(digestMech, 2) // mech
				+ toLenStr(data.length(), 4) // data len
				+ data; // data
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果
	}

	/**
	 * 加密算法服务(无掩码)
	 * 
	 * @param keyid
	 *            String 密钥名
	 * @param mech
	 *            int 加解密算法类型
	 * @param data
	 *            String 待加解密数据，不能为空
	 * @return String 运算结果
	 */
	public String encrypt(String keyid, int mech, String data, String kmsId) throws IKmsException {
		// check data
		if (data.length() == 0 || data.length() % 2 != 0 || isNotHexNumber(data))
			throw new IKmsException("E8000000a");

		// 添加加解密算法，填写长度及其转发头
		int mlen = getKeyID(keyid).length() + 2 + 4 + data.length(); // #2:mech
		// #4:datalen
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0004" // node
				+ getKeyID(keyid) // keyid
				+ toLenStr(mech, 2) // mech
				+ toLenStr(data.length(), 4) // data len
				+ data; // data
		// The key name carries its own length prefix, so mlen = (4 + name length) + 2 mech + 4
		// data length + data. Key "K1" with 16 hex characters gives 6 + 2 + 4 + 16 = 28.
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果
	}

	/**
	 * 加密算法服务(带掩码)
	 * 
	 * @param keyid
	 *            String 密钥名
	 * @param mech
	 *            int 加解密算法类型
	 * @param data
	 *            String 待加解密数据，不能为空
	 * @param iv
	 *            String 掩码
	 * @return String 运算结果
	 */
	public String encrypt(String keyid, int mech, String data, String iv, String kmsId) throws IKmsException {
		// check data
		if (data.length() == 0 || data.length() % 2 != 0 || isNotHexNumber(data))
			throw new IKmsException("E8000000a");

		// 添加加解密算法，填写长度及其转发头
		int mlen = getKeyID(keyid).length() + 2 + 4 + data.length() + iv.length(); // #2:mech
																					// #4:datalen
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0004" // node
				+ getKeyID(keyid) // keyid
				+ toLenStr(mech, 2) // mech
				+ toLenStr(data.length(), 4) // data len
				+ data + iv; // data
		// The IV follows data with no length field of its own; only mlen accounts for it.
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果
	}

	/**
	 * 解密算法服务(无掩码)
	 * 
	 * @param keyid
	 *            String 密钥名
	 * @param mech
	 *            int 加解密算法类型
	 * @param data
	 *            String 待加解密数据，不能为空
	 * @return String 运算结果
	 */
	public String decrypt(String keyid, int mech, String data, String kmsId) throws IKmsException {
		// check data
		if (data.length() == 0 || data.length() % 2 != 0 || isNotHexNumber(data))
			throw new IKmsException("E8000000a");

		// 添加加解密算法，填写长度及其转发头
		if (mech == DES_ECB_PADDING) {// 如果是DES_ECB_PADDING，则把密文补位的80去掉
			// DES_ECB_PADDING itself is never sent. The request goes out as DES_ECB ("05") and the
			// padding is removed here afterwards. Decrypt requests use node "0000", while encrypt
			// uses "0004".
			int mlen = getKeyID(keyid).length() + 2 + 4 + data.length(); // #2:mech
			// #4:datalen
			String cmd = "1" + toLenStr(mlen, 4) // fwd len
					+ "0000" // node
					+ getKeyID(keyid) // keyid
					+ toLenStr(DES_ECB, 2) // mech
					+ toLenStr(data.length(), 4) // data len
					+ data; // data
			String enstr = sendRev(cmd, kmsId);
			// Cuts the result at the last "80", so "1122338000" returns "112233". If there is no
			// "80", or the only one is at index 0, the result is returned unchanged.
			if (enstr.lastIndexOf("80") > 0)
				return enstr.substring(0, enstr.lastIndexOf("80"));
			else
				return enstr;
		} else if (mech == DES_CBC_PADDING) {// 如果是DES_CBC_PADDING，则把密文补位的80去掉
			// Same as the ECB branch, but the request carries DES_CBC ("02").
			int mlen = getKeyID(keyid).length() + 2 + 4 + data.length(); // #2:mech
			// #4:datalen
			String cmd = "1" + toLenStr(mlen, 4) // fwd len
					+ "0000" // node
					+ getKeyID(keyid) // keyid
					+ toLenStr(DES_CBC, 2) // mech
					+ toLenStr(data.length(), 4) // data len
					+ data; // data
			String enstr = sendRev(cmd, kmsId);
			if (enstr.lastIndexOf("80") > 0)
				return enstr.substring(0, enstr.lastIndexOf("80"));
			else
				return enstr;
		} else {
			int mlen = getKeyID(keyid).length() + 2 + 4 + data.length(); // #2:mech
			// #4:datalen
			String cmd = "1" + toLenStr(mlen, 4) // fwd len
					+ "0000" // node
					+ getKeyID(keyid) // keyid
					+ toLenStr(mech, 2) // mech
					+ toLenStr(data.length(), 4) // data len
					+ data; // data
			return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果
		}
	}

	/**
	 * 解密算法服务(带掩码)
	 * 
	 * @param keyid
	 *            String 密钥名
	 * @param mech
	 *            int 解密算法类型
	 * @param data
	 *            String 待解密数据，不能为空
	 * @param iv
	 *            String 掩码数据
	 * @return String 计算结果
	 */
	public String decrypt(String keyid, int mech, String data, String iv, String kmsId) throws IKmsException {
		// check data
		if (data.length() == 0 || data.length() % 2 != 0 || isNotHexNumber(data))
			throw new IKmsException("E8000000a");
		// 添加加解密算法，填写长度及其转发头
		if (mech == DES_ECB_PADDING) {// 如果是DES_ECB_PADDING，则把密文补位的80去掉
			// Same as the overload without an IV, except that iv is appended after data and
			// counted in mlen.
			int mlen = getKeyID(keyid).length() + 2 + 4 + data.length() + iv.length(); // #2:mech
			// #4:datalen
			String cmd = "1" + toLenStr(mlen, 4) // fwd len
					+ "0000" // node
					+ getKeyID(keyid) // keyid
					+ toLenStr(DES_ECB, 2) // mech
					+ toLenStr(data.length(), 4) // data len
					+ data + iv; // data
			String enstr = sendRev(cmd, kmsId);
			if (enstr.lastIndexOf("80") > 0)
				return enstr.substring(0, enstr.lastIndexOf("80"));
			else
				return enstr;
		} else if (mech == DES_CBC_PADDING) {// 如果是DES_CBC_PADDING，则把密文补位的80去掉
			int mlen = getKeyID(keyid).length() + 2 + 4 + data.length() + iv.length(); // #2:mech
			// #4:datalen
			String cmd = "1" + toLenStr(mlen, 4) // fwd len
					+ "0000" // node
					+ getKeyID(keyid) // keyid
					+ toLenStr(DES_CBC, 2) // mech
					+ toLenStr(data.length(), 4) // data len
					+ data + iv; // data
			String enstr = sendRev(cmd, kmsId);
			if (enstr.lastIndexOf("80") > 0)
				return enstr.substring(0, enstr.lastIndexOf("80"));
			else
				return enstr;
		} else {
			int mlen = getKeyID(keyid).length() + 2 + 4 + data.length() + iv.length(); // #2:mech
			// #4:datalen
			String cmd = "1" + toLenStr(mlen, 4) // fwd len
					+ "0000" // node
					+ getKeyID(keyid) // keyid
					+ toLenStr(mech, 2) // mech
					+ toLenStr(data.length(), 4) // data len
					+ data + iv; // data
			return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果
		}
	}

	/**
	 * 密钥分散算法服务(无掩码)
	 * 
	 * @param masterKey
	 *            String 主密钥名
	 * @param mech
	 *            int 密钥分散算法类型
	 * @param data
	 *            String 分散数据，不能为空
	 * @return String 计算结果
	 */
	public String deriveKey(String masterKey, int mech, String data, String kmsId) throws IKmsException {
		// check data
		if (data.length() == 0 || data.length() % 2 != 0 || isNotHexNumber(data))
			throw new IKmsException("E8000000a");

		// 添加密钥分散算法，填写长度及其转发头
		int mlen = getKeyID(masterKey).length() + 2 + 4 + data.length(); // #2:mech
		// #4:datalen
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0002" // fwd node
				+ getKeyID(masterKey) // masterKey
				+ toLenStr(mech, 2) // mech
				+ toLenStr(data.length(), 4) // data len
				+ data; // data
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果
	}

	/**
	 * 取随机数
	 * 
	 * @param len
	 *            应返回的随机数长度
	 * @return String 随机数
	 */
	public String generateRandom(int len, String kmsId) throws IKmsException {
		// 获取随机数
		int mlen = 4;
		// #4:reqrand len
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0007" // fwd node
				+ toLenStr(len, 4); // random len
		// len is sent as four decimal digits, so values above 9999 lose their leading digits. That
		// field is the whole payload, hence mlen 4.
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果
	}

	/**
	 * 签名算法服务
	 * 
	 * @param signingKey
	 *            String 签名密钥
	 * @param signingMech
	 *            int 签名算法类型
	 * @param data
	 *            String 待签名数据
	 * @param iv
	 *            掩码
	 * @return String 签名结果
	 */
	public String sign(String signingKey, int signingMech, String data, String iv, String kmsId) throws IKmsException {
		// Unlike the other methods, invalid data here throws "invalid data" rather than
		// "E8000000a".
		if (data.length() == 0 || data.length() % 2 != 0 || isNotHexNumber(data)) {
			throw new IKmsException("invalid data");
		}

		// 添加签名算法，填写长度及其转发头
		int mlen = getKeyID(signingKey).length() + 2 + 4 + data.length() + iv.length(); // #2:mech
		// #4:datalen
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0008" // node
				+ getKeyID(signingKey) // keyid
				+ toLenStr(signingMech, 2) // mech
				+ toLenStr(data.length(), 4) // data len
				+ data + iv; // data
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果
	}

	/**
	 * 验签算法服务
	 * 
	 * @param verifyKey
	 *            String 公钥名
	 * @param verifyMech
	 *            int 验签算法机制类型
	 * @param data
	 *            String 待验签报文
	 * @param signature
	 *            String 签名值
	 * @param iv
	 *            String 掩码
	 * @return String 运算结果：00，验签成功；否则验签失败
	 */
	public String verify(String verifyKey, int verifyMech, String data, String signature, String iv, String kmsId)
			throws IKmsException {
		// Only emptiness and even length are checked; data is not tested for hex. The payload
		// order is key, mech, data length, data, signature length, signature, iv.
		if (data.length() == 0 || data.length() % 2 != 0) {
			throw new IKmsException("E8000000a");
		}

		// 添加验签算法，填写长度及其转发头
		int mlen = getKeyID(verifyKey).length() + 2 + 4 + data.length() + 4 + signature.length() + iv.length(); // #2:mech
																													// #4:datalen

		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0011" // fwd node
				+ getKeyID(verifyKey) // verify key
				+ toLenStr(verifyMech, 2) // verifymech
				+ toLenStr(data.length(), 4) // data length
				+ data + toLenStr(signature.length(), 4) + signature + iv;
		return sendRev(cmd, kmsId);
	}

	public String decryptEncrypt(String decryptKey, int decryptMech, String encryptKey, int encryptMech, String data,
			String kmsId) throws IKmsException {
		if (data.length() == 0 || data.length() % 2 != 0)
			throw new IKmsException("E8000000a");

		// 添加转加密算法，填写长度及其转发头
		int mlen = getKeyID(decryptKey).length() + 2 + getKeyID(encryptKey).length() + 2 + 4 + data.length(); // downmech,upmech,data
		// Both key names carry length prefixes, each followed by its two-digit mech. The data
		// length and the data come last.
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0001" // node
				+ getKeyID(decryptKey) // downkey
				+ toLenStr(decryptMech, 2) // dmech
				+ getKeyID(encryptKey) // upkey
				+ toLenStr(encryptMech, 2) // umech
				+ toLenStr(data.length(), 4) // data len
				+ data; // data
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果

	}

	public String decryptEncrypt(String decryptKey, int decryptMech, String encryptKey, int encryptMech, String data,
			String decryptIV, String kmsId) throws IKmsException {

		if (data.length() == 0 || data.length() % 2 != 0)
			throw new IKmsException("E8000000a");

		// 添加转加密算法，填写长度及其转发头
		int mlen = getKeyID(decryptKey).length() + 2 + getKeyID(encryptKey).length() + 2 + 4 + data.length()
				+ decryptIV.length(); // downmech,upmech,data,IV
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0001" // node
				+ getKeyID(decryptKey) // downkey
				+ toLenStr(decryptMech, 2) // dmech
				+ getKeyID(encryptKey) // upkey
				+ toLenStr(encryptMech, 2) // umech
				+ toLenStr(data.length(), 4) // data len
				+ data + decryptIV; // data
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果

	}

	public String decryptEncrypt(String decryptKey, int decryptMech, String encryptKey, int encryptMech, String data,
			String decryptIV, String encryptIV, String kmsId) throws IKmsException {
		if (data.length() == 0 || data.length() % 2 != 0)
			throw new IKmsException("E8000000a");

		// 添加转加密算法，填写长度及其转发头
		int mlen = getKeyID(decryptKey).length() + 2 + getKeyID(encryptKey).length() + 2 + 4 + data.length()
				+ decryptIV.length() + encryptIV.length(); // downmech,upmech,data,IV
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0001" // node
				+ getKeyID(decryptKey) // downkey
				+ toLenStr(decryptMech, 2) // dmech
				+ getKeyID(encryptKey) // upkey
				+ toLenStr(encryptMech, 2) // umech
				+ toLenStr(data.length(), 4) // data len
				+ data + decryptIV + encryptIV; // data
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果

	}

	public String wrap(String wrapKey, int wrapMech, String keyToWrap, String kmsId) throws IKmsException {
		// Neither key name is checked. Both carry length prefixes, and the frame has no data
		// length field.
		int mlen = getKeyID(wrapKey).length() + 2 + getKeyID(keyToWrap).length();
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0012" // node
				+ getKeyID(wrapKey) // wrapkey
				+ toLenStr(wrapMech, 2) // wrapmech
				+ getKeyID(keyToWrap); // keytowrap

		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果
	}

	public String wrap(String wrapKey, int wrapMech, String keyToWrap, String mechIV, String kmsId) throws IKmsException {
		int mlen = getKeyID(wrapKey).length() + 2 + getKeyID(keyToWrap).length() + mechIV.length();
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0012" // node
				+ getKeyID(wrapKey) // wrapkey
				+ toLenStr(wrapMech, 2) // wrapmech
				+ getKeyID(keyToWrap) // keytowrap
				+ mechIV; // mech iv
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果
	}

	public String getkey(String keyid, String kmsId) throws IKmsException {
		int mlen = getKeyID(keyid).length();
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0013" // node
				+ getKeyID(keyid); // key id
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果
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

	public String generateCompKey(String keyid, String data, String kmsId) throws IKmsException {
		if (data.length() == 0 || data.length() % 2 != 0)
			throw new IKmsException("E8000000a");
		// mlen counts only the key name and data; data follows the name without a length field.
		// The 9 characters printed below are "1", the four-digit length and the node code.
		int mlen = getKeyID(keyid).length() + data.length();
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0019" // node
				+ getKeyID(keyid) + data; // key id + datan
		// log only the frame header, the rest carries key material
		System.err.println("cmd:" + cmd.substring(0, 9));
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果

	}

	public String importrsa(String keyid, String data, String kmsId) throws IKmsException {
		if (data.length() == 0)
			throw new IKmsException("E8000000a");
		int mlen = getKeyID(keyid).length() + data.length();
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0018" // node
				+ getKeyID(keyid) + data; // key id + datan
		// log only the frame header, the rest carries key material
		System.err.println("cmd:" + cmd.substring(0, 9));
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果

	}

	public String generateKey(String keyid, String data, String kmsId) throws IKmsException {
		if (data.length() == 0 || data.length() % 2 != 0)
			throw new IKmsException("E8000000a");
		int mlen = getKeyID(keyid).length() + data.length();
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0014" // node
				+ getKeyID(keyid) + data; // key id + data
		// log only the frame header, the rest carries key material
		System.err.println("cmd:" + cmd.substring(0, 9));
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果
	}

	public String generatersa(String keybits, String data, String kmsId) throws IKmsException {
		if (data.length() == 0)
			throw new IKmsException("E8000000a");
		int mlen = getKeyID(keybits).length() + data.length();
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0015" // node
				+ getKeyID(keybits) + data; // key id + data
		// log only the frame header, the rest carries key material
		System.err.println("cmd:" + cmd.substring(0, 9));
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果
	}

	/**
	 * keytype is counted as one character in mlen, so it must be a single character. An empty
	 * reply payload, as from "A0000", is returned as "0".
	 */
	public String destroyKey(String keyid, String keytype, String kmsId) throws IKmsException {
		if (keyid.length() == 0)
			throw new IKmsException("E8000000a");
		int mlen = getKeyID(keyid).length() + 1;
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0017" // node
				+ getKeyID(keyid) + keytype; // key id+type
		System.err.println("cmd:" + cmd);
		String sendStr = sendRev(cmd, kmsId);
		if (sendStr != null && sendStr != "" && sendStr.length() > 0) {
			return sendStr;
		}
		return "0";
	}

	public String querypublickey(String keyid, String kmsId) throws IKmsException {
		if (keyid.length() == 0)
			throw new IKmsException("E8000000a");
		int mlen = getKeyID(keyid).length();
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0016" // node
				+ getKeyID(keyid); // key id
		System.err.println("cmd:" + cmd);
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果
	}

	public String modifykey(String keyid, String data, String kmsId) throws IKmsException {
		if (data.length() == 0)
			throw new IKmsException("E8000000a");
		// Unlike generateKey, data here gets its own four-digit length field, hence the extra 4.
		int mlen = getKeyID(keyid).length() + 4 + data.length();
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0020" // node
				+ getKeyID(keyid) + toLenStr(data.length(), 4) + data; // key
																		// id +
																		// data
		// log only the frame header, the rest carries key material
		System.err.println("cmd:" + cmd.substring(0, 9));
		String sendStr = sendRev(cmd, kmsId);
		if (sendStr != null && sendStr != "" && sendStr.length() > 0) {
			return sendStr;
		}
		return "0";
	}

	public String modifyCompkey(String keyid, String data, String kmsId) throws IKmsException {
		if (data.length() == 0)
			throw new IKmsException("E8000000a");
		int mlen = getKeyID(keyid).length() + 4 + data.length();
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0021" // node
				+ getKeyID(keyid) + toLenStr(data.length(), 4) + data; // key id
																		// +
																		// data
		// log only the frame header, the rest carries key material
		System.err.println("cmd:" + cmd.substring(0, 9));
		String sendStr = sendRev(cmd, kmsId);
		if (sendStr != null && sendStr != "" && sendStr.length() > 0) {
			return sendStr;
		}
		return "0";
	}

	public int getTimeout() {
		return this.timeout;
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
	
	/**
	 * Looks up the upper-cased code in configuration and appends any non-empty text after "--". A
	 * null errorCode throws NullPointerException.
	 */
	public String getFailResultWithErrorCode(String errorCode){
		String result = configuration.getValue(errorCode.toUpperCase(), "");
		String errorString = "Mutual with keyservice errorcode:"+errorCode;
		if(result != null && !"".equals(result)){
			errorString = errorString + "--"+result;
		}
		return errorString;
	}

	/**
	 * Prints toLenStr(1, 4), which is "0001".
	 */
	public static void main(String[] args) {
		IKms ikms = new IKms();
		System.out.println(ikms.toLenStr(String.valueOf(1).length(), 4));
	}

	/**
	 * 转加密 mode keytype keylength keyindex iv data
	 * 
	 * @param decryptMode
	 * @param decryptKeyType
	 * @param decryptKeylength
	 * @param decryptKey
	 * @param decryptlv
	 * @param encryptMode
	 * @param encryptKeyType
	 * @param encryptKeylength
	 * @param encryptKey
	 * @param encryptlv
	 * @param data
	 * @param kmsId
	 * @return
	 * @throws IKmsException
	 */
	public String decryptEncrypt(int decryptMode, int decryptKeyType, int decryptKeylength, String decryptKey,
			String decryptlv, int encryptMode, int encryptKeyType, int encryptKeylength, String encryptKey,
			String encryptlv, String data, String kmsId) throws IKmsException {
		// Here data must also be hex, while the older decryptEncrypt overloads check only
		// emptiness and even length.
		if (data.length() == 0 || data.length() % 2 != 0 || isNotHexNumber(data))
			throw new IKmsException("E8000000a");
		// Only modes 3, 4 and 5 carry an IV. For any other mode the given IV is dropped, so
		// neither the frame nor mlen includes it.
		if (decryptMode != 3 && decryptMode != 4 && decryptMode != 5) {
			decryptlv = "";
		}
		if (encryptMode != 3 && encryptMode != 4 && encryptMode != 5) {
			encryptlv = "";
		}
		// 添加转加密算法，填写长度及其转发头
		// 输入数据解密模式+输入数据密钥类型+输入数据密钥长度+输入数据密钥长度+输入数据密钥+输入数据矢量+输出数据加密模式+输出数据密钥类型+输出数据密钥长度+输出数据密钥长度+输出数据密钥+输出数据矢量+数据长度+数据
		int mlen = 1 + 1 + 1 + 4 + decryptKey.length() + decryptlv.length() + 1 + 1 + 1 + 4
				+ encryptKey.length() + encryptlv.length() + 4 + data.length();
		// The int fields are appended as plain decimal text and mlen counts one character for
		// each. decryptMode, decryptKeyType, decryptKeylength and their encrypt counterparts must
		// therefore each be 0–9. Key names here carry four-digit length prefixes.
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0024" // node
				+ decryptMode + decryptKeyType + decryptKeylength + toLenStr(decryptKey.length(), 4) + decryptKey +
				// downkey
				decryptlv + encryptMode + encryptKeyType + encryptKeylength + toLenStr(encryptKey.length(), 4)
				+ encryptKey + encryptlv + toLenStr(data.length(), 4) // data len
				+ data; // data
		// log only the frame header, the rest carries key material
		System.out.println(cmd.substring(0, 9));
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果

	}

	public String deriveKeyLmk(int keyMode, int keyType, int keyLength, String derOrSesData, String masterKey,
			String iv, String kmsId) throws IKmsException {
		if (derOrSesData.length() == 0 || derOrSesData.length() % 2 != 0 || isNotHexNumber(derOrSesData))
			throw new IKmsException("E8000000a");
		// A null iv becomes empty, so the concatenation below does not append "null".
		if ("".equals(iv) || iv == null) {
			iv = "";
		}
		// 密钥分散算法+分散密钥/过程密钥类型+密钥长度+分散/过程密钥数据+长度+主密钥+掩码
		int mlen = 1 + 1 + 1 + 4 + derOrSesData.length() + 4 + masterKey.length() + iv.length();
		// keyMode, keyType and keyLength are counted as one character each, so each must be a
		// single digit.
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0025" // node
				+ keyMode + keyType + keyLength + toLenStr(derOrSesData.length(), 4) + derOrSesData
				+ toLenStr(masterKey.length(), 4) + masterKey + iv; // iv
		// log only the frame header, the rest carries key material
		System.out.println(cmd.substring(0, 9));
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果

	}

	public String wrapToLmk(int keyMode, int keyType, int keyLength, String key, int keyEncryptedType, int keyLength2,
			String keyEncrypted, String iv, String kmsId) throws IKmsException {
		if (keyEncrypted.length() == 0 || keyEncrypted.length() % 2 != 0 || isNotHexNumber(keyEncrypted))
			throw new IKmsException("E8000000a");
		// As in the twelve-argument decryptEncrypt, the IV is kept only for modes 3, 4 and 5.
		if (keyMode != 3 && keyMode != 4 && keyMode != 5) {
			iv = "";
		}
		// 密钥加密方案+密钥在LMK下加密存储类型+密钥长度+密钥加密密钥+要计算保护的密钥类型+要计算保护的密钥长度+要保护的密钥，经过加密密钥加密+掩码（初始向量）
		int mlen = 1 + 1 + 1 + 4 + key.length() + 1 + 1 + 4 + keyEncrypted.length() + iv.length();
		// keyMode, keyType, keyLength, keyEncryptedType and keyLength2 are each counted as one
		// character in mlen.
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0026" // node
				+ keyMode + keyType + keyLength + toLenStr(key.length(), 4) + key + keyEncryptedType + keyLength2
				+ toLenStr(keyEncrypted.length(), 4) + keyEncrypted + iv; // iv
		// log only the frame header, the rest carries key material
		System.out.println(cmd.substring(0, 9));
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果
	}

	public String edk(int flag, String edk, String data, String kmsId) throws IKmsException {
		if (data.length() == 0 || data.length() % 2 != 0 || isNotHexNumber(data))
			throw new IKmsException("E8000000a");
		// 密钥类型+用以加密数据的数据加密密钥+长度+要加密的数据+长度
		int mlen = 1 + 4 + edk.length() + 4 + data.length();
		// flag is counted as one character, so it must be 0–9.
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0027" // node
				+ flag + toLenStr(edk.length(), 4) + edk + toLenStr(data.length(), 4) + data; // data
		// log only the frame header, the rest carries key material
		System.out.println(cmd.substring(0, 9));
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果
	}

	public String inputKey(String keyType, String zmk, String keyZmk, String kmsId) throws IKmsException {
		// 密钥类型+ZMK/KEK长度+ZMK/KEK+要输出密钥的长度+要输出密钥
		int mlen = 7 + zmk.length() + 4 + keyZmk.length();
		// The 7 in mlen covers keyType plus the four-digit zmk length, so keyType must be exactly
		// 3 characters. No input is checked here.
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0028" // node
				+ keyType + toLenStr(zmk.length(), 4) + zmk + toLenStr(keyZmk.length(), 4) + keyZmk; // data
		// log only the frame header, the rest carries key material
		System.out.println(cmd.substring(0, 9));
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果

	}

	public String encryptConnByPan(String keylmk, int mech, String data, String iv, String pan, String kmsId)
			throws IKmsException {
		if (data.length() == 0 || data.length() % 2 != 0 || isNotHexNumber(data))
			throw new IKmsException("E8000000a");
		int mlen = 4 + keylmk.length() + 4 + 2 + 4 + data.length() + 4 + iv.length() + 4 + pan.length();
		// Each field is preceded by its own four-digit length, which is where the 4s in mlen come
		// from.
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0033" // node
				+ toLenStr(keylmk.length(), 4)
				+ keylmk
				+ toLenStr(2, 4)
				+ toLenStr(mech, 2) + toLenStr(data.length(), 4) + data // data
				+ toLenStr(iv.length(), 4) + iv + toLenStr(pan.length(), 4) + pan; // data
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果
	}

	public String decryptConnByPan(int flag, String keyIndex, int mech, String data, String iv, String pan, String kmsId)
			throws IKmsException {
		if (data.length() == 0 || data.length() % 2 != 0 || isNotHexNumber(data))
			throw new IKmsException("E8000000a");
		int mlen = 4 + 1 + getKeyID(keyIndex).length() + 4 + 2 + 4 + data.length() + 4 + iv.length() + 4 + pan.length();
		// toLenStr(flag, 1) keeps only the last decimal digit, so flag must be 0–9 to arrive
		// intact; mlen counts one character for it.
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0034" // node
				+ toLenStr(String.valueOf(flag).length(), 4)
				+ toLenStr(flag, 1)
				+ getKeyID(keyIndex)
				+ toLenStr(2, 4)
				+ toLenStr(mech, 2) + toLenStr(data.length(), 4) + data // data
				+ toLenStr(iv.length(), 4) + iv + toLenStr(pan.length(), 4) + pan; // data
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果
	}

	public String deriveKeyConnByPan(int flag, String keyIndex, int mech, String data, String iv, String pan,
			String kmsId) throws IKmsException {
		if (data.length() == 0 || data.length() % 2 != 0 || isNotHexNumber(data))
			throw new IKmsException("E8000000a");
		int mlen = 4 + 1 + getKeyID(keyIndex).length() + 4 + 2 + 4 + data.length() + 4 + iv.length() + 4 + pan.length();
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0035" // node
				+ toLenStr(String.valueOf(flag).length(), 4)
				+ toLenStr(flag, 1)
				+ getKeyID(keyIndex)
				+ toLenStr(2, 4)
				+ toLenStr(mech, 2)
				+ toLenStr(data.length(), 4)
				+ data // data
				+ toLenStr(iv.length(), 4) + iv + toLenStr(pan.length(), 4) + pan; // data
		// log only the frame header, the rest carries key material
		System.out.println("deriveKeyConnByPan:" + cmd.substring(0, 9));
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果
	}

	public String wrapKeyConnByPan(int flag, String keylmk, int mech, String encrptedDataLmk, String iv, String pan,
			String kmsId) throws IKmsException {
		if (encrptedDataLmk.length() == 0 || encrptedDataLmk.length() % 2 != 0 || isNotHexNumber(encrptedDataLmk))
			throw new IKmsException("E8000000a");
		int mlen = 4 + 1 + 4 + keylmk.length() + 4 + 2 + 4 + encrptedDataLmk.length() + 4 + iv.length() + 4
				+ pan.length();
		// The checks apply to encrptedDataLmk. flag passes through toLenStr(flag, 1), so only its
		// last digit is sent.
		String cmd = "1"
				+ toLenStr(mlen, 4)
				// fwd len
				+ "0036" // node
				+ toLenStr(String.valueOf(flag).length(), 4) + toLenStr(flag, 1) + toLenStr(keylmk.length(), 4)
				+ keylmk + toLenStr(2, 4) + toLenStr(mech, 2)
				+ toLenStr(encrptedDataLmk.length(), 4) + encrptedDataLmk // data
				+ toLenStr(iv.length(), 4) + iv + toLenStr(pan.length(), 4) + pan; // data
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果
	}

	public String decryptEncryptConnByPan(String decrptKeyIndex, int decrptMech, String encrptKey, int encrptMech,
			String encrptedData, String decrptIv, String encrptIv, String pan, String kmsId) throws IKmsException {
		if (encrptedData.length() == 0 || encrptedData.length() % 2 != 0 || isNotHexNumber(encrptedData))
			throw new IKmsException("E8000000a");
		// Each of the nine fields has a four-digit length prefix, counted as the 4s in mlen. Both
		// mechs are padded to two characters.
		int mlen = 4 + decrptKeyIndex.length() + 4 + 2 + 4 + encrptKey.length() + 4 + 2 + 4 + encrptedData.length()
				+ 4 + decrptIv.length() + 4 + encrptIv.length() + 4 + pan.length();
		String cmd = "1"
				+ toLenStr(mlen, 4)
				// fwd len
				+ "0037" // node
				+ toLenStr(decrptKeyIndex.length(), 4) + decrptKeyIndex
				+ toLenStr(2, 4) + toLenStr(decrptMech, 2)
				+ toLenStr(encrptKey.length(), 4) + encrptKey + toLenStr(2, 4)
				+ toLenStr(encrptMech, 2) + toLenStr(encrptedData.length(), 4) + encrptedData // data
				+ toLenStr(decrptIv.length(), 4) + decrptIv + toLenStr(encrptIv.length(), 4) + encrptIv
				+ toLenStr(pan.length(), 4) + pan; // data
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果
	}

	public String macConnByPan(int flag, String macKey, int mech, String data, String iv, String pan, String kmsId)
			throws IKmsException {
		if (data.length() == 0 || data.length() % 2 != 0 || isNotHexNumber(data))
			throw new IKmsException("E8000000a");
		int mlen = 4 + 1 + 4 + macKey.length() + 4 + 1 + 4 + data.length() + 4 + iv.length() + 4 + pan.length();
		// mech is sent as one character here, not two, so only 0–9 arrive intact; mlen counts 1
		// for it.
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0038" // node
				+ toLenStr(String.valueOf(flag).length(), 4) + toLenStr(flag, 1) + toLenStr(macKey.length(), 4)
				+ macKey + toLenStr(String.valueOf(mech).length(), 4) + toLenStr(mech, 1)
				+ toLenStr(data.length(), 4) + data // data
				+ toLenStr(iv.length(), 4) + iv + toLenStr(pan.length(), 4) + pan; // data
		// log only the frame header, the rest carries key material
		System.out.println("macConnByPan:" + cmd.substring(0, 9));
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果
	}

	/**
	 * Synchronized on the instance, so this method and disconnByPan run one at a time. The payload
	 * is the PAN with its four-digit length.
	 */
	public synchronized String connectByPan(String pan, String kmsId) throws IKmsException {
		if (pan.length() == 0)
			throw new IKmsException("E8000000a");
		int mlen = 4 + pan.length();
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0031" // node
				+ toLenStr(pan.length(), 4) + pan; // pan len + pan
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果
	}

	public synchronized String disconnByPan(String pan, String kmsId) throws IKmsException {
		if (pan.length() == 0)
			throw new IKmsException("E8000000a");
		int mlen = 4 + pan.length();
		String cmd = "1" + toLenStr(mlen, 4) // fwd len
				+ "0032" // node
				+ toLenStr(pan.length(), 4) + pan; // pan len + pan
		return sendRev(cmd, kmsId); // 转发到密码机服务器后，直接返回其结果
	}

}
