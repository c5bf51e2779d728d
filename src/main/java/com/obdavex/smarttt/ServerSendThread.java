/*
 * Sends one request to the backend over a new socket and reports the reply to a handler. prepare
 * must set the handler and message before start. run encrypts the message, writes it after a
 * single header byte, reads one reply line and decrypts it. It then always posts the result as
 * recv_data with what 1, null when no line was read.
 */
package com.obdavex.smarttt;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.smart.device.TripleDesCipher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

class ServerSendThread extends Thread {
	private final String logTag = "SendThread";
	private final String recvDataKey = "recv_data";
	private final int msgWhat = 1;

	private Handler handler = null;
	String message = null;
	String result;

	public void prepare(Handler h, String r) {
		this.handler = h;
		this.message = r;
	}

	@Override
	public void run() {
		Socket socket = null;
		try {
			Log.d(logTag, "send msg: " + message);
			try {
				message = TripleDesCipher.encrypt(message);
			} catch (Exception e) {
				e.printStackTrace();
			}
			InetAddress serverAddr = InetAddress.getByName("backend.example");
			socket = new Socket(serverAddr, 9885);
			OutputStream writer = socket.getOutputStream();

			byte[] bytes = message.getBytes();
			// The frame is the header byte followed by the message bytes, so a 10-byte message
			// goes out as 11 bytes.
			byte[] withHead = new byte[1 + bytes.length];
			withHead[0] = (byte) 0xAA;
			System.arraycopy(bytes, 0, withHead, 1, bytes.length);

			writer.write(withHead);
			writer.flush();

			BufferedReader in = new BufferedReader(new InputStreamReader(socket
					.getInputStream()));
			// readLine returns null when the server closes without sending a line, which skips
			// decryption.
			result = in.readLine();
			if (result != null) {
				try {
					result = TripleDesCipher.decrypt(result);
					Log.d(logTag, "run: " + result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			in.close();

			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed write or read closes the socket here, which also closes its reader.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException closeError) {
					closeError.printStackTrace();
				}
			}
		}

		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString(recvDataKey, result);
		msg.setData(b);
		msg.what = msgWhat;
		// The message is built even after a failure, and without a prepared handler it is dropped.
		if (handler != null) {
			handler.sendMessage(msg);
		}
		super.run();
	}
}
