/*
 * Each shadowed impl holds either a server channel with the file it bound, or one connected
 * channel. bind opens a server channel on a file in one temporary directory shared by all
 * instances. accept hands the accepted channel to the other impl's shadow, and the streams read
 * and write that channel directly. create and listen do nothing, since opening and binding the
 * channel already cover them.
 */
package com.obdavex.smarttt;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Android's local sockets for Robolectric, whose LocalSocketImpl gets no socket from the host
 * (Os.socket gives none): the host's Unix sockets under it, so that LocalServerSocket and
 * LocalSocket run as written and behave as on Android. A name of Android's abstract namespace is
 * a socket file in a directory of this run, removed when the socket bound to it closes (as the
 * name is freed): binding a name in use fails, accept waits for a client, connecting to a name
 * nobody holds fails, closing the server ends its accept and closing one end ends the other's reads.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
	/**
	 * Created once, lazily and under the class lock, then shared by all sockets in the JVM, so a
	 * server and a client using the same name reach the same file.
	 */
	private static Path dir;
	/**
	 * Set only on a bound server; close uses it to tell a server from a connected socket.
	 */
	private ServerSocketChannel server;
	/**
	 * Socket file of the server, deleted on close so that the name can be bound again.
	 */
	private Path bound;
	private SocketChannel channel;

	private static synchronized UnixDomainSocketAddress address(LocalSocketAddress name) throws IOException {
		if (dir == null) {
			dir = Files.createTempDirectory("localsocket");
			// deleteOnExit removes the directory only if it is empty at exit.
			dir.toFile().deleteOnExit();
		}
		return UnixDomainSocketAddress.of(dir.resolve(name.getName()));
	}

	@Implementation
	protected void create(int sockType) {
	}

	@Implementation
	protected void bind(LocalSocketAddress name) throws IOException {
		ServerSocketChannel s = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		try {
			s.bind(address(name));
		} catch (IOException e) {
			s.close();
			throw e;
		}
		server = s;
		// address is resolved again here; it gives the same path because dir never changes after
		// its first creation.
		bound = address(name).getPath();
	}

	@Implementation
	protected void listen(int backlog) {
	}

	@Implementation
	protected void accept(@ClassName("android.net.LocalSocketImpl") Object socket) throws IOException {
		((ShadowLocalSocketImpl) Shadow.extract(socket)).channel = server.accept();
	}

	@Implementation
	protected void connect(LocalSocketAddress name, int timeout) throws IOException {
		// The timeout is not used; opening fails at once when no server is listening on the file.
		channel = SocketChannel.open(address(name));
	}

	@Implementation
	protected InputStream getInputStream() {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				// The byte is masked to 0..255 so that it cannot be confused with -1, which means
				// end of stream.
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// On a blocking channel this returns -1 once the other end has closed, which ends
				// the reader's loop.
				return channel.read(ByteBuffer.wrap(b, off, len));
			}
		};
	}

	@Implementation
	protected OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
				// A channel write may take fewer bytes than remain, so it is repeated until all
				// are out.
				while (buffer.hasRemaining()) {
					channel.write(buffer);
				}
			}
		};
	}

	@Implementation
	protected void close() throws IOException {
		if (server != null) {
			server.close();
			server = null;
			// bound is set together with server, so it is never null here.
			Files.deleteIfExists(bound);
		}
		// A server has no channel here; a connected socket has one on either side.
		if (channel != null) {
			channel.close();
		}
	}
}
