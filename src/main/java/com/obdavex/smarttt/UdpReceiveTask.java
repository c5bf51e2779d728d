/*
 * Waits for NotificationService.running, checking once a second for up to ten seconds; if it never
 * turns true, run ends without receiving. While running, each pass receives one datagram into the
 * shared receiveBuffer through a new service.packet. Packets that carry a source address go to
 * handleServerPacket.
 */
package com.obdavex.smarttt;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;

class UdpReceiveTask implements Runnable {

	final NotificationService service;

	UdpReceiveTask(NotificationService service) {
		this.service = service;
	}

	@Override
	public void run() {
		int timer = 0;
		while (timer < 10 && !NotificationService.running) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			timer++;
		}
		while (NotificationService.running) {
			Log.d(service.TAG, "receive message");
			try {
				service.packet = new DatagramPacket(service.receiveBuffer,
						service.receiveBuffer.length);
				service.socket.receive(service.packet);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// After an IOException the packet is the new unfilled one, whose address is null, so
			// it is skipped.
			if (null != service.packet.getAddress()) {
				service.handleServerPacket(service.packet);
			}
		}
	}

}
