/*
 * Implements a framed, acknowledged packet protocol over an IComm channel: outgoing packages are
 * split into frames, and each frame is answered by an ACK or NAK confirm frame; incoming packages
 * are reassembled the same way. A send goes through sendPackage, then sendPageFrame,
 * recvConfirmFrame and recvFrame. A receive goes through recvPackage, recvPageFrame and recvFrame.
 * Both paths share the package and frame sizes learned from the sync handshake in doSync, plus the
 * current package and frame numbers. The public send, recv, connect and isConnected methods
 * synchronize on the instance. Protocol failures become BaiFuTongException codes, and a failed
 * transfer disconnects the channel.
 */
package com.pax.mpos.proto.baifutong.api;

import android.content.Context;
import android.os.SystemClock;

import com.pax.commonlib.comm.CommException;
import com.pax.commonlib.comm.IComm;
import com.pax.commonlib.convert.Convert;
import com.pax.commonlib.exception.ExceptionCodeParser;
import com.pax.commonlib.init.CommonLibInit;
import com.pax.commonlib.log.AppDebug;

import java.io.IOException;
import java.util.HashMap;

public class BaiFuTong {

	/**
	 * Both port values are packed into the control byte of every outgoing frame by
	 * buildControlByte; the constructors default them to 0.
	 */
	private byte devicePortInput;
	private byte devicePortRouteTo;

	private IComm comm = null;
	private Context context;

	/**
	 * Occupies the low two bits of the control byte; recvFrame rejects any header whose byte 1
	 * masked with 3 differs from this value.
	 */
	private final byte FRAME_TYPE_DATA = (byte) 0x01;

	private final byte STX = (byte) 0x02;

	private final byte ETX_END = (byte) 0x03;

	/**
	 * Tail marker meaning more frames of the same package follow, while ETX_END marks the last
	 * frame.
	 */
	private final byte ETX_NEXT = (byte) 0x17;

	/**
	 * Retry budget for frame resends, frame receives, confirm waits and sync; each of these loops
	 * makes MAX_RETRY + 1 attempts, so 4 in all.
	 */
	private final int MAX_RETRY = 3;

	/**
	 * Page numbers below 1000 mark control frames (0 confirm, 1 sync, 2 out-of-step), while data
	 * frames carry currentPackNum, which starts at 1000.
	 */
	private final byte PAGE_CONFIRM = (byte) 0x00;

	private final byte PAGE_SYNC_RESP = (byte) 0x01;

	private final byte PAGE_OUT_OF_STEP = (byte) 0x02;

	private final byte ACK = (byte) 0x06;

	private final byte NAK = (byte) 0x15;

	/**
	 * -1 means no sync has supplied the sizes; sendPackage syncs whenever either is not positive,
	 * and a failed doSync sets both back to -1.
	 */
	private int packSize = -1;

	private int frameSize = -1;

	/**
	 * Package number written into data frames and required on received ones; only recvPackage
	 * advances it, and a successful sync response sets it back to 1000.
	 */
	private short currentPackNum = 1000;

	/**
	 * 1-based number of the frame within the current package; sendPackage and recvPackage set it
	 * to 0 and increment it before each frame.
	 */
	private int currentFrameNum = 0;

	/**
	 * Registers a code-to-text table with the shared ExceptionCodeParser singleton, so the table
	 * is process-wide and every construction registers it again.
	 */
	private void initErrorMessages() {
		CommonLibInit.init(context);
		HashMap<Integer, String> map = new HashMap<Integer, String>();

		map.put(BaiFuTongException.ERR_GENERAL, "通用错误");
		map.put(BaiFuTongException.ERR_ARG, "参数错误");

		map.put(BaiFuTongException.ERR_PROTO_CONN, "连接失败");
		map.put(BaiFuTongException.ERR_PROTO_SEND, "发送失败");
		map.put(BaiFuTongException.ERR_PROTO_RECV, "接收失败");
		map.put(BaiFuTongException.ERR_PROTO_PACKAGE_TOO_LONG, "数据包太长");

		map.put(BaiFuTongException.ERR_PROTO_NO_ENOUGH_DATA, "未收到足够数据");
		map.put(BaiFuTongException.ERR_PROTO_CHECKSUM, "数据校验错");
		map.put(BaiFuTongException.ERR_PROTO_DATA_FORMAT, "数据格式错");
		map.put(BaiFuTongException.ERR_PROTO_NAKED, "数据被NAK");
		map.put(BaiFuTongException.ERR_PROTO_SYNC, "同步失败");
		map.put(BaiFuTongException.ERR_PROTO_NOT_CONFIRM, "接收确认帧失败");
		map.put(BaiFuTongException.ERR_PROTO_CANCEL, "取消操作");

		ExceptionCodeParser.getInstance().setExceptionCodeToMsgMapping(map);
	}

	/**
	 * Four specific CommException codes map to the send, receive, connect and cancel errors, and
	 * every other code becomes ERR_GENERAL; the original exception is not attached.
	 */
	private BaiFuTongException toBaiFuTongException(CommException ce) {
		BaiFuTongException bftException;
		switch (ce.getExceptionCode()) {
			case -131074:
				bftException = new BaiFuTongException(BaiFuTongException.ERR_PROTO_SEND);
				break;
			case -131075:
				bftException = new BaiFuTongException(BaiFuTongException.ERR_PROTO_RECV);
				break;
			case -131073:
				bftException = new BaiFuTongException(BaiFuTongException.ERR_PROTO_CONN);
				break;
			case -131079:
				bftException = new BaiFuTongException(BaiFuTongException.ERR_PROTO_CANCEL);
				break;
			default:
				bftException = new BaiFuTongException(BaiFuTongException.ERR_GENERAL);
				break;
		}
		return bftException;
	}

	private void resetState() {
		packSize = -1;
		frameSize = -1;
		currentPackNum = 1000;
		currentFrameNum = 0;
	}

	/**
	 * All three constructors register the error text, store the channel and reset the protocol
	 * state, so the first send must sync; they differ only in the port bytes, which default to 0.
	 */
	public BaiFuTong(Context context, IComm comm) {
		super();
		this.context = context;
		initErrorMessages();
		this.comm = comm;
		resetState();
		this.devicePortInput = 0x0;
		this.devicePortRouteTo = 0x0;
	}

	public BaiFuTong(Context context, IComm comm, byte devicePortRouteTo) {
		super();
		this.context = context;
		initErrorMessages();
		this.comm = comm;
		resetState();
		this.devicePortInput = 0x0;
		this.devicePortRouteTo = devicePortRouteTo;
	}

	public BaiFuTong(Context context, IComm comm, byte devicePortInput,
			byte devicePortRouteTo) {
		super();
		this.context = context;
		initErrorMessages();
		this.comm = comm;
		resetState();
		this.devicePortInput = devicePortInput;
		this.devicePortRouteTo = devicePortRouteTo;
	}

	public synchronized boolean isConnected() {
		if (comm == null) {
			return false;
		}
		return comm.getConnectStatus() == IComm.ConnectStatus.CONNECTED;
	}

	/**
	 * Returns false when there is no channel, for example after close; any exception from
	 * comm.connect is reported as ERR_PROTO_CONN, and the cause is only printed.
	 */
	public synchronized boolean connect() throws BaiFuTongException {
		try {
			if (comm == null) {
				AppDebug.w("BaiFuTong", "comm==null");
				return false;
			}

			comm.connect();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_CONN);
		}
	}

	/**
	 * Deliberately not synchronized as a whole, so a cancel can be issued while another thread
	 * holds the monitor.
	 */
	public void close() throws BaiFuTongException {
		if (comm == null) {
			return;
		}
		// cancelRecv runs before taking the monitor, which a synchronized recv may hold while it
		// blocks waiting for data.
		comm.cancelRecv();
		synchronized (this) {
			try {
				comm.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				throw new BaiFuTongException(BaiFuTongException.ERR_GENERAL);
			} finally {
				// The channel is dropped even when disconnect fails; afterwards the protocol
				// methods find comm null and throw ERR_PROTO_CONN, and connect returns false.
				comm = null;
			}
		}
	}

	/**
	 * Protocol errors pass through unchanged, CommException codes are translated, and anything
	 * else, such as an IOException, becomes ERR_PROTO_SEND.
	 */
	public synchronized void send(byte[] sendData, int timeoutMs)
			throws BaiFuTongException {
		try {
			sendPackage(sendData, timeoutMs);
		} catch (CommException ce) {
			ce.printStackTrace();
			throw toBaiFuTongException(ce);
		} catch (BaiFuTongException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_SEND);
		}
	}

	/**
	 * Same error translation as send, with unexpected exceptions reported as ERR_PROTO_RECV.
	 */
	public synchronized byte[] recv(int timeoutMs) throws BaiFuTongException {
		try {
			return recvPackage(timeoutMs);
		} catch (CommException ce) {
			ce.printStackTrace();
			throw toBaiFuTongException(ce);
		} catch (BaiFuTongException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_RECV);
		}
	}

	/**
	 * For port values below 8, the input port sits at bit 5 and up and the route port in bits 2-4.
	 * For example, input 1 and route 2 give 0x20 | 0x08 | 0x01 = 0x29.
	 */
	private byte buildControlByte() {
		return (byte) (devicePortInput << 5 | devicePortRouteTo << 2 | FRAME_TYPE_DATA);

	}

	/**
	 * XOR of len bytes starting at offset; for example, 0x02 and 0x29 give 0x2B, and an empty
	 * range gives 0.
	 */
	private byte calcLrc(byte[] data, int offset, int len) {
		byte lrc = 0;

		for (int i = 0; i < len; i++) {
			lrc ^= data[i + offset];
		}

		return lrc;
	}

	private void clearRecvGarbage() {
		if (comm == null) {
			return;
		}

		AppDebug.e("BaiFuTong", "Clearing incoming garbage bytes...");

		// The pause gives the rest of a malformed frame time to arrive before comm.reset() is
		// asked to clear it.
		SystemClock.sleep(500);

		comm.reset();
	}

	/**
	 * Holds the three raw parts of the last received frame; the retry loops reuse one instance, so
	 * each receive overwrites the previous frame.
	 */
	private class RecvFrame {
		public byte[] header;
		public byte[] data;
		public byte[] tail;
	}

	/**
	 * Reads one frame in three reads: an 8-byte header, then the data length named in header bytes
	 * 6-7, then a 2-byte tail holding the LRC and the ETX marker. A short read throws
	 * ERR_PROTO_NO_ENOUGH_DATA.
	 */
	private void recvFrame(RecvFrame msg, int timeoutMs)
			throws BaiFuTongException, IOException, CommException {
		if (comm == null) {
			AppDebug.w("BaiFuTong", "comm==null");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_CONN);
		}

		byte lrc = 0;

		AppDebug.d("BaiFuTong",
				"======================Recv Frame======================");

		// The timeout is applied to each of the three reads of this frame.
		comm.setTransTimeout(timeoutMs);

		// 接收FH
		msg.header = comm.recv(8);
		int recvLen = msg.header.length;

		if (recvLen != 8) {
			AppDebug.e("BaiFuTong", "recv 8 bytes header failed");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_NO_ENOUGH_DATA);
		}

		AppDebug.d("BaiFuTong",
				"recv header:" + Convert.bcd2Str(msg.header));

		// 检查FH帧首
		if (msg.header[0] != STX || (msg.header[1] & 3) != FRAME_TYPE_DATA) {
			// Format and checksum errors clear buffered input before throwing, and recvPageFrame
			// answers those two codes with a NAK.
			AppDebug.e("BaiFuTong", "recv first byte not MSG_STX");
			clearRecvGarbage();
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_DATA_FORMAT);
		}

		// 计算LRC
		lrc ^= calcLrc(msg.header, 0, 8);

		// 获取数据域长度
		int dLen = Convert.byteArray2Short(msg.header, 6);
		AppDebug.d("BaiFuTong", "data len is " + dLen);

		// 接收数据，根据dLen
		msg.data = comm.recv(dLen);

		// A declared length of 0 is accepted, as used by sync requests, and yields an empty data
		// array.
		if (msg.data.length != dLen) {
			AppDebug.e("BaiFuTong", "recv data len " + dLen
					+ "not enough");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_NO_ENOUGH_DATA);
		}

		AppDebug.d("BaiFuTong",
				"recv data:" + Convert.bcd2Str(msg.data));

		lrc ^= calcLrc(msg.data, 0, dLen);

		// 接收TFR1 TFR2
		msg.tail = comm.recv(2);

		if (msg.tail.length != 2) {
			AppDebug.e("BaiFuTong", "recv tail  failed!");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_NO_ENOUGH_DATA);
		}

		AppDebug.d("BaiFuTong",
				"recv tail:" + Convert.bcd2Str(msg.tail));

		// 检查帧尾和LRC
		if (msg.tail[1] != ETX_END && msg.tail[1] != ETX_NEXT) {
			AppDebug.e("BaiFuTong", "recv tail[0] not MSG_ETX_END or MSG_ETX_NEXT");
			clearRecvGarbage();
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_DATA_FORMAT);
		}

		// The sender's LRC covers header and data, so XORing it into the running value gives 0 for
		// an intact frame; if header and data XOR to 0x5A, the LRC byte must be 0x5A.
		lrc ^= msg.tail[0];

		if (lrc != 0) {
			AppDebug.e("BaiFuTong", "lrc check failed!" + lrc);
			clearRecvGarbage();
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_CHECKSUM);
		}

		AppDebug.d("BaiFuTong",
				"=========================End=========================");
	}

	/**
	 * Builds an 11-byte confirm frame on page 0: STX, control byte, page 0x0000, the confirmed
	 * frame number, length 1, the ACK or NAK code, LRC, ETX_END.
	 */
	private void sendConfirmFrame(int frameNum, byte ackCode)
			throws IOException, BaiFuTongException, CommException {
		if (comm == null) {
			AppDebug.w("BaiFuTong", "comm==null");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_CONN);
		}

		AppDebug.d("BaiFuTong", "send confirm frame: " + frameNum);

		byte[] sendData = new byte[11];
		sendData[0] = STX;
		sendData[1] = buildControlByte();
		sendData[2] = PAGE_CONFIRM;
		sendData[3] = PAGE_CONFIRM;
		sendData[4] = (byte) (frameNum >> 8);
		sendData[5] = (byte) frameNum;
		sendData[6] = (byte) (1 >> 8);
		sendData[7] = (byte) 1;
		sendData[8] = ackCode;
		// The LRC covers the first 9 bytes, everything except the LRC slot itself and ETX.
		sendData[9] = calcLrc(sendData, 0, sendData.length - 2);
		sendData[10] = ETX_END;

		AppDebug.d("BaiFuTong",
				"frame data: " + Convert.bcd2Str(sendData));

		comm.send(sendData);
	}

	/**
	 * Returns ACK or NAK for the given frame. It returns 0 after a successful resync, and it
	 * throws ERR_PROTO_NOT_CONFIRM when the attempts run out.
	 */
	private byte recvConfirmFrame(int frameNum, int retryCount, int timeoutMs)
			throws BaiFuTongException, IOException, CommException {
		AppDebug.d("BaiFuTong", "try to recv confirm frame: "
				+ frameNum);

		int count = 0;

		boolean needSync = false;

		RecvFrame msg = new RecvFrame();

		// With retryCount 3, up to 4 frames are read; any exception from recvFrame leaves this
		// method at once, without using up the remaining attempts.
		while (count <= retryCount) {
			recvFrame(msg, timeoutMs);
			count++;

			int peerPageNo = Convert.byteArray2Short(msg.header, 2);

			int peerFrameNo = Convert.byteArray2Short(msg.header, 4);

			// A page number of 1000 or more belongs to a data frame rather than a confirm, so it
			// is skipped and another frame is read.
			if (peerPageNo >= 0x3e8) {
				AppDebug.w("BaiFuTong", "frame is not confirme frame, retry to recv confirme frame");
			} else {
				if (peerPageNo == PAGE_CONFIRM) {
					if (frameNum == peerFrameNo) {
						if (msg.data.length == 1
								&& (msg.data[0] == ACK || msg.data[0] == NAK)) {
							return msg.data[0];
						} else {
							AppDebug.w("BaiFuTong", "confirme frame data invalid, data is not 0x06 or 0x15");
							// A confirm for the right frame with a payload other than a single ACK
							// or NAK byte only uses up an attempt.
							continue;
						}

					} else {
						AppDebug.w("BaiFuTong", "frame number dose not match, do sync");
						needSync = true;
						break;
					}
				}

				// Only non-zero control pages below 1000 reach this check, because every page-0
				// case has already returned, continued or broken out.
				if (peerPageNo == PAGE_OUT_OF_STEP) {
					AppDebug.w("BaiFuTong", "recv out step frame, do sync");
					needSync = true;
					break;
				} else {
					// Other control pages, such as a stray sync response, only use up an attempt.
					AppDebug.w("BaiFuTong", "other control frame, invalid, throw PROTO_RECV_CONFIRME_ERROR");
				}
			}
		}

		if (needSync) {
			doSync(MAX_RETRY, timeoutMs);
		} else {
			AppDebug.e("BaiFuTong", "try to recv confirme frame fail, throw PROTO_RECV_CONFIRME_ERROR");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_NOT_CONFIRM);
		}

		// Reached only after a successful sync; sendPageFrame treats this 0 as neither ACK nor NAK
		// and returns -1, so sendPackage restarts the whole package.
		return 0x0;
	}

	/**
	 * Builds a 10-byte request with page 1, frame number 1 and no data; the LRC covers the first 8
	 * bytes.
	 */
	private void sendSyncRequest() throws IOException, BaiFuTongException, CommException {
		if (comm == null) {
			AppDebug.w("BaiFuTong", "comm==null");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_CONN);
		}

		AppDebug.d("BaiFuTong", "send sync req frame");

		byte[] sendData = new byte[10];
		sendData[0] = STX;
		sendData[1] = buildControlByte();
		sendData[2] = PAGE_CONFIRM;
		sendData[3] = PAGE_SYNC_RESP;
		sendData[4] = (byte) (0 >> 8);
		sendData[5] = (byte) 1;
		sendData[6] = (byte) (0 >> 8);
		sendData[7] = (byte) 0;
		sendData[8] = calcLrc(sendData, 0, sendData.length - 2);
		sendData[9] = ETX_END;

		AppDebug.d("BaiFuTong",
				"frame data: " + Convert.bcd2Str(sendData));

		comm.send(sendData);
	}

	/**
	 * Returns 0 after adopting new sizes, -1 when the payload is not 8 bytes, and -2 when the
	 * frame is not on page 1. Receive errors are thrown to doSync.
	 */
	private int recvSyncResponse(int timeoutMs)
			throws BaiFuTongException, IOException, CommException {
		AppDebug.d("BaiFuTong", "try to recv sync response");

		RecvFrame msg = new RecvFrame();

		recvFrame(msg,timeoutMs);

		if (msg.data.length != 8) {
			AppDebug.w("BaiFuTong", "sync resp data len must be 8 bytes");
			return -1;
		}

		int peerPageNo = Convert.byteArray2Short(msg.header, 2);

		int peerFrameNo = Convert.byteArray2Short(msg.header, 4);

		AppDebug.d("BaiFuTong", "peerPageNo = " + peerPageNo);
		AppDebug.d("BaiFuTong", "peerFrameNo = " + peerFrameNo);

		if (peerPageNo == PAGE_SYNC_RESP) {
			AppDebug.d("BaiFuTong", "recv sync response sucess");

			// Both sizes are read big-endian from the 8-byte payload; for example, 00 00 04 00 00
			// 00 01 00 gives packSize 1024 and frameSize 256.
			packSize = (msg.data[0] << 24 & 0xff000000)
					| (msg.data[1] << 16 & 0x00ff0000)
					| (msg.data[2] << 8 & 0x0000ff00)
					| (msg.data[3] & 0x000000ff);

			frameSize = (msg.data[4] << 24 & 0xff000000)
					| (msg.data[5] << 16 & 0x00ff0000)
					| (msg.data[6] << 8 & 0x0000ff00)
					| (msg.data[7] & 0x000000ff);

			// The package numbering restarts at 1000 after every successful sync.
			currentPackNum = 1000;

			AppDebug.d("BaiFuTong", "New Pack Size = " + packSize);
			AppDebug.d("BaiFuTong", "New Frame Size = " + frameSize);

			return 0;

		} else {
			AppDebug.w("BaiFuTong", "frame is not sycn frame");
			return -2;
		}

	}

	/**
	 * Sends one data frame and waits for its confirm. It returns 0 on ACK and -1 when the wait
	 * ended in a resync, and it throws after 4 failed attempts.
	 */
	private int sendPageFrame(byte[] data, boolean isLastFrame, int timeoutMs)
			throws BaiFuTongException, CommException {
		int reTryCount;

		if (comm == null) {
			AppDebug.w("BaiFuTong", "comm==null");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_CONN);
		}

		AppDebug.d("BaiFuTong", "try to send package "
				+ currentPackNum + " frame "
				+ this.currentFrameNum);

		// Frame layout: STX, control byte, package number, frame number, data length, data, LRC,
		// then ETX_END or ETX_NEXT, so 10 bytes are added to the data.
		byte[] sendBuffer = new byte[data.length + 10];
		sendBuffer[0] = STX;
		sendBuffer[1] = buildControlByte();
		sendBuffer[2] = (byte) (currentPackNum >> 8);
		sendBuffer[3] = (byte) currentPackNum;
		sendBuffer[4] = (byte) (currentFrameNum >> 8);
		sendBuffer[5] = (byte) currentFrameNum;
		sendBuffer[6] = (byte) (data.length >> 8);
		sendBuffer[7] = (byte) data.length;
		System.arraycopy(data, 0, sendBuffer, 8, data.length);
		// The LRC covers everything before the LRC slot, which is what recvFrame checks on the
		// other side.
		sendBuffer[data.length + 8] = calcLrc(sendBuffer, 0, sendBuffer.length - 2);

		if (isLastFrame) {
			sendBuffer[data.length + 9] = ETX_END;
		} else {
			sendBuffer[data.length + 9] = ETX_NEXT;
		}

		AppDebug.d("BaiFuTong",
				"current frame data:"
						+ Convert.bcd2Str(sendBuffer));

		reTryCount = MAX_RETRY;

		// The do-while runs with reTryCount at 3, 2, 1 and 0, so the frame is sent at most 4
		// times.
		do {
			try {
				// 清除消息队列中的网络事件消息
				comm.reset();

				// 只要不是第一次重试，都打印该日志
				if (reTryCount < MAX_RETRY) {
					AppDebug.w("BaiFuTong", "re-sending data... countdown: "
							+ (reTryCount + 1));
				} else {
					AppDebug.d("BaiFuTong", "sending data...");
				}

				// The same prepared buffer is resent on every attempt, so a resend keeps its frame
				// and package numbers.
				comm.send(sendBuffer);

				AppDebug.d("BaiFuTong", "waiting for resp ACK/NAK...");

				// 等待对方传送ACK/NAK
				int ret = recvConfirmFrame(currentFrameNum, MAX_RETRY, timeoutMs);

				if (ret == ACK) {
					AppDebug.d("BaiFuTong",
							"has recved ACK, send package: "
									+ currentPackNum + " frame: "
									+ this.currentFrameNum + " sucess");

					return 0;
				} else if (ret == NAK) {
					AppDebug.d("BaiFuTong",
							"recved NAK, resend frame:"
									+ this.currentFrameNum
									+ ", continue...");
				} else {
					// Reached when recvConfirmFrame resynced and returned 0.
					return -1;
				}

			} catch (BaiFuTongException e) {

				AppDebug.w("BaiFuTong", "BaiFuTongException: " + e.getLocalizedMessage());
				e.printStackTrace();
				// Only a failed sync ends the send here; missing confirms, malformed frames and
				// short reads fall through to another attempt. A CommException is not caught and
				// leaves at once.
				if (e.getExceptionCode() == BaiFuTongException.ERR_PROTO_SYNC) {
					AppDebug.e("BaiFuTong", "do sync fail, terminate send");
					throw e;
				}

			} catch (IOException e) {

				AppDebug.w("BaiFuTong", "IOException: " + e.getLocalizedMessage() + "try resend this frame...");
				e.printStackTrace();

			}
		} while (reTryCount-- > 0);

		// After the loop, reTryCount is always -1, so both branches throw ERR_PROTO_SEND.
		if (reTryCount < 0) {
			AppDebug.e("BaiFuTong",
					"send frame reach max retry counts,send package: "
							+ currentPackNum + " frame: "
							+ this.currentFrameNum + " fail");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_SEND);
		}
		throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_SEND);
	}

	/**
	 * Receives the frame numbered currentFrameNum into frameData, replying with ACK or NAK; it
	 * fails after 4 attempts.
	 */
	private void recvPageFrame(FrameData frameData, int timeoutMs)
			throws IOException, BaiFuTongException, CommException {
		if (comm == null) {
			AppDebug.w("BaiFuTong", "comm==null");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_CONN);
		}

		AppDebug.d("BaiFuTong", "try to recv package: "
				+ currentPackNum + " frame: "
				+ currentFrameNum);

		int reTryCount = MAX_RETRY;

		RecvFrame msg = new RecvFrame();

		do {
			try {

				// 接收数据帧
				recvFrame(msg,timeoutMs);

				int peerPackNum = Convert.byteArray2Short(msg.header, 2);

				int peerFrameNum = Convert.byteArray2Short(msg.header, 4);

				AppDebug
						.d("BaiFuTong", "peerPackNum = " + peerPackNum);
				AppDebug.d("BaiFuTong", "peerFrameNum = "
						+ peerFrameNum);

				// 包号必须相符，帧号相符或比期望少1，如果帧号较小则回复ACK，直接继续读取
				if (peerPackNum == currentPackNum
						&& (peerFrameNum == currentFrameNum || peerFrameNum == (currentFrameNum - 1))) {
					// A repeat of the previous frame suggests the peer missed our ACK, so it is
					// acknowledged again and discarded; this uses up one attempt.
					if (peerFrameNum == (currentFrameNum - 1)) {

						AppDebug.w("BaiFuTong", "previous frame, discard, send ACK and continue to recv...");
						// 发送确认帧
						sendConfirmFrame(peerFrameNum, ACK);
					} else {
						AppDebug.d("BaiFuTong", "recv package: "
								+ currentPackNum + " frame: "
								+ this.currentFrameNum + " sucess");

						// 发送确认帧
						sendConfirmFrame(currentFrameNum, ACK);

						// hasNextFrame follows the tail marker, so ETX_NEXT keeps recvPackage
						// reading and ETX_END ends the package.
						frameData.data = msg.data;

						if (msg.tail[1] == ETX_NEXT) {
							AppDebug.d("BaiFuTong", "has next frame, continue to recv next frame");
							frameData.hasNextFrame = true;
						} else {
							AppDebug.d("BaiFuTong", "this is the end frame");
							frameData.hasNextFrame = false;
						}
						return;
					}

				} else {
					AppDebug.w("BaiFuTong", "outof step, request do sync, then terminate recv");
					// 请求同步后结束接收
					doSync(MAX_RETRY,timeoutMs);
					throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_RECV);
				}
			} catch (BaiFuTongException e) {

				// Only checksum and format errors are answered with a NAK and retried; short
				// reads, connection loss and sync failures propagate.
				if (e.getExceptionCode() != BaiFuTongException.ERR_PROTO_CHECKSUM
						&& e.getExceptionCode() != BaiFuTongException.ERR_PROTO_DATA_FORMAT) {
					e.printStackTrace();
					AppDebug.e("BaiFuTong", "BaiFuTongException: " + e.getMessage());
					throw e;
				}

				AppDebug.w("BaiFuTong",	"LRC error, send NAK, continue recv...");

				// 发送确认帧
				sendConfirmFrame(currentFrameNum, NAK);

			} catch (IOException e) {
				e.printStackTrace();

				AppDebug.e("BaiFuTong", "IOException: " + e.getMessage());
				throw e;
			}
		} while (reTryCount-- > 0);

		// The loop always leaves reTryCount at -1, so exhausting the attempts throws
		// ERR_PROTO_RECV.
		if (reTryCount < 0) {

			AppDebug.e("BaiFuTong", "retry recv frame fail");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_RECV);
		}
	}

	/**
	 * Sends one sync request and then reads responses until one is accepted. With reTryCnt 3, up
	 * to 4 responses are read before ERR_PROTO_SYNC is thrown.
	 */
	private void doSync(int reTryCnt, int timeoutMs)
			throws IOException, BaiFuTongException, CommException {
		if (comm == null) {
			AppDebug.w("BaiFuTong", "comm==null");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_CONN);
		}

		AppDebug.d("BaiFuTong", "try do sync...");

		int ret = -1;
		int count = 0;
		// 清除消息队列中的网络事件消息
		comm.reset();

		// The request is sent only once; later attempts only wait for a matching response.
		sendSyncRequest();

		while (true) {
			try {
				ret = recvSyncResponse(timeoutMs);

				if (ret == 0) {
					AppDebug.d("BaiFuTong", "do sync sucess");
					return;
				}
			} catch (IOException e) {

				AppDebug.w("BaiFuTong", "IOException: " + e.getMessage()
						+ "continue to recv sync resp");
				e.printStackTrace();

			} catch (BaiFuTongException e) {

				AppDebug.w("BaiFuTong", "BaiFuTongException: "
						+ e.getMessage()
						+ "continue to recv sync resp");
				e.printStackTrace();

			}

			// Failed reads and rejected responses such as -1 or -2 both count; count runs 0, 1, 2,
			// 3, and the check at 3 throws.
			if (count++ >= reTryCnt) {
				AppDebug.e("BaiFuTong", "reach max retry conuts, do sync fail throw PROTO_SYNC_FAIL");

				// Clearing the sizes forces the next sendPackage to sync again before sending.
				packSize = frameSize = -1;

				throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_SYNC);
			} else {
				AppDebug.w("BaiFuTong", "第 " + count + " 次同步");
			}

		}

	}

	/**
	 * Splits sendData into frames of frameSize bytes, numbered from 1, and sends them in order.
	 * Empty data sends nothing and returns.
	 */
	private void sendPackage(byte[] sendData, int timeoutMs)
			throws IOException, BaiFuTongException, CommException {
		if (comm == null) {
			AppDebug.w("BaiFuTong", "comm==null");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_CONN);
		}

		if ((packSize <= 0) || (frameSize <= 0)) {
			try {
				doSync(MAX_RETRY,timeoutMs);
			} catch (BaiFuTongException e) {
				e.printStackTrace();
				AppDebug.e("BaiFuTong", "BaiFuTongException: " + e.getMessage());
				comm.disconnect();
				throw e;
			}
		}

		// Data exactly packSize bytes long is allowed; only longer data is rejected.
		if (sendData.length > packSize) {

			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_PACKAGE_TOO_LONG);
		}

		this.currentFrameNum = 0;

		AppDebug.d("BaiFuTong", "begin send data...");

		// Ceiling division used only for logging; for example, 600 bytes with frameSize 256 give
		// (600 + 255) / 256 = 3 frames of 256, 256 and 88 bytes.
		int frameCount = (sendData.length + frameSize - 1) / frameSize;

		AppDebug.d("BaiFuTong",	"this package include : " + frameCount + " frame");

		int index = 0;

		// 是否为最后一帧
		boolean isLastFrame = true;

		// 整包重发计数
		int count = 3;

		// Each frame is cut with the current frameSize field, so sizes adopted by a resync during
		// a restart apply to the frames that follow.
		while (index < sendData.length) {
			this.currentFrameNum++;

			byte[] frame;

			// The strict comparison makes an exact fit the last frame; with 512 bytes and
			// frameSize 256, the second frame is sent with ETX_END.
			if ((index + frameSize) < sendData.length) {

				frame = new byte[frameSize];
				System.arraycopy(sendData, index, frame, 0, frameSize);
				index += frameSize;
				isLastFrame = false;
			} else {
				AppDebug.d("BaiFuTong", "last remain bytes = " + (sendData.length - index));
				frame = new byte[(sendData.length - index)];
				System.arraycopy(sendData, index, frame, 0,
						(sendData.length - index));
				index += (sendData.length - index);
				isLastFrame = true;

			}

			try {

				// A non-last frame that was acknowledged just continues the loop; the package
				// succeeds only when the last frame is acknowledged.
				int ret = sendPageFrame(frame, isLastFrame,timeoutMs);

				if (ret == 0) {
					if (!isLastFrame) {
						continue;
					}
					AppDebug.d("BaiFuTong", "send package: "
							+ currentPackNum + " sucess");

					return;

				} else if (ret < 0) {

					// Whole-package restarts are limited to three. After that the send fails.
					count--;

					// count starts at 3, so three whole-package restarts are allowed, and the
					// fourth -1 throws ERR_PROTO_SEND.
					if (count < 0) {
						AppDebug.w("BaiFuTong", "has try resend whole package three times, break");

						throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_SEND);
					}

					AppDebug.w("BaiFuTong", "try resend whole package");

					// 进入发送循环重新发送
					index = 0;

					// Resetting index and frame number makes the next pass resend from frame 1.
					this.currentFrameNum = 0;
				}

			} catch (BaiFuTongException e) {
				e.printStackTrace();
				AppDebug.e("BaiFuTong", "BaiFuTongException: " + e.getMessage());
				// Any protocol error while sending disconnects the channel before it propagates,
				// but comm is left set.
				comm.disconnect();
				throw e;
			}

		}

	}

	/**
	 * Carries one frame's payload and whether another frame of the same package follows.
	 */
	private class FrameData {
		byte[] data;
		boolean hasNextFrame;
	}

	/**
	 * Reads frames numbered from 1 until one ends with ETX_END, then joins their payloads and
	 * advances the package number.
	 */
	private byte[] recvPackage(int timeoutMs)
			throws IOException, BaiFuTongException, CommException {
		if (comm == null) {
			AppDebug.w("BaiFuTong", "comm==null");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_CONN);
		}

		AppDebug.d("BaiFuTong", "begin to recv data");
		FrameData data = new FrameData();
		data.hasNextFrame = true;
		this.currentFrameNum = 0;
		// Payloads are collected as a hex string and converted back at the end, so the result is
		// the frames' bytes in order.
		String dataStr = "";
		try {
			while (data.hasNextFrame) {
				this.currentFrameNum++;
				recvPageFrame(data,timeoutMs);
				dataStr += Convert.bcd2Str(data.data);
			}

			// The short counter wraps from 32767 to negative values; only when it reaches 0 is it
			// set back to 1000.
			currentPackNum++;

			if (currentPackNum == 0) {
				AppDebug.w("BaiFuTong", "reset currentPageNum");
				currentPackNum = 1000;
			}

			AppDebug.d("BaiFuTong",	"++++++++++++++++++Recved Package++++++++++++++++++++");
			AppDebug.d("BaiFuTong", "total len: " + dataStr.length() / 2);
			AppDebug.d("BaiFuTong", "recved data : " + dataStr);
			AppDebug.d("BaiFuTong",	"+++++++++++++++++++++++++++++++++++++++++++++++++++++");

			return Convert.str2Bcd(dataStr);

		} catch (BaiFuTongException e) {
			e.printStackTrace();
			AppDebug.e("BaiFuTong", "BaiFuTongException: " + e.getMessage());
			// On a protocol or I/O error, the channel is disconnected and any frames already
			// received are dropped.
			comm.disconnect();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			AppDebug.e("BaiFuTong", "IOException: " + e.getMessage());
			comm.disconnect();
			throw e;
		}
	}
}
