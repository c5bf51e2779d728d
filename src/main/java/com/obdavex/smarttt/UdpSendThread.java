/*
 * Sends one message to the service's server over UDP. It opens the socket if needed, and quietly
 * returns when there is no socket, network, server address or content. The text is encrypted with
 * TripleDesCipher, prefixed with one 0xAA byte and sent to port 9882.
 */
package com.obdavex.smarttt;

import com.smart.device.TripleDesCipher;

import java.io.IOException;
import java.net.DatagramPacket;

class UdpSendThread extends Thread {

	final NotificationService service;
	String content;

	public UdpSendThread(NotificationService service, String content) {
		this.service = service;
		this.content = content;
	}

	@Override
	public void run() {
		if (service.socket == null) {
			service.startSocket();
		}
		if (service.socket == null) {
			return;
		}
		if (!service.isNetworkAvailable()) {
			return;
		}
		if (service.serverAddress == null) {
			return;
		}
		if (this.content == null) {
			return;
		}
		try {
			this.content = TripleDesCipher.encrypt(this.content);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		byte[] message = this.content.getBytes();
		// Example: 20 message bytes give a 21-byte buffer, with 0xAA at index 0 and the message in
		// indexes 1 to 20.
		byte[] buf = new byte[message.length + 1];

		buf[0] = (byte) 0xAA;
		System.arraycopy(message, 0, buf, 1, message.length);

		DatagramPacket packet = new DatagramPacket(buf, buf.length,
				service.serverAddress, 9882);
		try {
			service.socket.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.run();
	}
}
