/*
 * Sends one JSON request to a listener on the local machine at port 12345 and prints the reply.
 * Messages in both directions are framed as a six-digit, zero-padded ASCII length followed by that
 * many body bytes. send writes that frame; recv reads the six-byte prefix and then the body
 * through the fixed-length reader.
 */
package kr.co.solledor.sasapi.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SASEngineTestClient {
	public static void main(String[] args) {
		try {
			String strResult=null;
			Socket sock = new Socket("127.0.0.1", 12345);
			
			OutputStream out = sock.getOutputStream();
			InputStream in = sock.getInputStream();
			
			String data = "{\"Module\":\"sample\",\"Class\":\"Sample\",\"Job\":\"Echo\",\"Input\":\"hello\"}";
			
			send(out, data.getBytes());
			byte[] bIn = recv(in);
			strResult=new String(bIn);
			System.out.println(strResult);
			
			in.close();
			out.close();
			sock.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void send(OutputStream stream, byte[] bSend) throws IOException {
		// The prefix is exactly six characters only for bodies up to 999999 bytes. For example, a
		// 68-byte body gets "000068".
		stream.write(String.format("%06d", bSend.length).getBytes());
		stream.write(bSend);
		stream.flush();		
	}

	public static byte[] recv(InputStream stream) throws IOException, SocketTimeoutException {

		byte[] bLength = null;

		bLength = recv(stream, 6);
		// A null here means the stream ended before all six prefix bytes arrived.
		if (bLength == null) return null;

		int nLength = Integer.parseInt(new String(bLength));
		
		return recv(stream, nLength); 
	}
	
	/**
	 * Loops because a single read may return fewer bytes than asked for. Returns null if the
	 * stream ends before nLength bytes have arrived, including when nothing arrived at all.
	 */
	public static byte[] recv(InputStream stream, int nLength) throws IOException, SocketTimeoutException {
		byte[] bReceive = new byte[nLength];
		int nOffset = 0;
		int nRemainByteCount = nLength;
		int nReceiveByteCount = 0;
		
		while (true) {
			nReceiveByteCount = stream.read(bReceive, nOffset, nRemainByteCount);
			
			if (nReceiveByteCount == -1)  break;
			nRemainByteCount = nRemainByteCount - nReceiveByteCount;
			nOffset = nOffset + nReceiveByteCount;
			if (nRemainByteCount == 0)  break;
		}
		
		if (nOffset == 0) return null;
		if (nOffset < nLength) return null;

		return bReceive;
	}
}
