/*
 * Serves one TCP connection on its own thread. It reads a single request framed as a six-digit
 * length plus body, runs it through a SASManager, writes the result back with the same framing,
 * and closes the socket. Completion arrives through onSASRunCompleted, which stores the result and
 * sets finished; run polls that flag every 10 ms and only then replies.
 */
package kr.co.solledor.sasapi.engine.task;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import kr.co.solledor.sasapi.SASManager;
import kr.co.solledor.sasapi.SASRunCompletedListener;
import kr.co.solledor.sasapi.SASRunStatusChangedListener;

public class SASEngineTask implements Runnable, SASRunCompletedListener,
		SASRunStatusChangedListener {

	private Socket socket = null;
	/**
	 * volatile so the polling loop sees the write made by whichever thread calls
	 * onSASRunCompleted.
	 */
	private volatile boolean finished = false;
	private String result = "";

	public SASEngineTask(Socket socket) {
		this.socket = socket;
	}

	public void start() {
		Thread thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			byte[] bIn = null;
			String data = null;

			// A missing or short prefix or body returns without replying; the finally block still
			// closes the socket.
			bIn = readFully(in, 6);
			if (bIn != null) {
				bIn = readFully(in, Integer.parseInt(new String(bIn)));
			}
			if (bIn == null) {
				return;
			}

			data = new String(bIn);

			System.out.println("---------> : " + data);

			SASManager.initInstance();

			SASManager ms = SASManager.getInstance();
			SASManager.setDebugMode(true);
			ms.addSASRunCompletedListener(this);
			ms.addSASRunStatusChangedListener(this);
			ms.run(0, data);

			// There is no timeout, so the thread stays here until completion is reported.
			do {
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
			} while (finished == false);
			
			byte[] bSend = result.getBytes();
			// A 120-byte result gets the prefix "000120". The length counts bytes in the platform
			// default charset.
			out.write(String.format("%06d", bSend.length).getBytes());
			out.write(bSend);
			out.flush();
			ms.release();
			
			System.out.println("<--------- : " + result);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public void onSASRunCompleted(int id, String result) {
		this.result = result;
		this.finished = true;
	}

	@Override
	public void onSASRunStatusChanged(int id, int status) {
	}

	/**
	 * Returns null if the stream ends before length bytes arrive.
	 */
	private static byte[] readFully(InputStream inputStream, int length)
			throws IOException, SocketTimeoutException {
		byte[] bReceive = new byte[length];
		int nOffset = 0;
		int nRemainByteCount = length;
		int nReceiveByteCount = 0;

		while (true) {
			nReceiveByteCount = inputStream.read(bReceive, nOffset,
					nRemainByteCount);
			if (nReceiveByteCount == -1)
				break;

			nRemainByteCount -= nReceiveByteCount;
			nOffset += nReceiveByteCount;

			if (nRemainByteCount == 0)
				break;
		}

		if (nOffset == 0)
			return null;
		if (nOffset < length)
			return null;

		return bReceive;
	}
}
