package com.e.codec;

import java.nio.charset.Charset;

/**
 * Stand-in for the vendor codec's missing ByteSequence: an immutable run of bytes (what
 * protobuf calls a ByteString), read by Utf8Validator and by the push client's messages.
 */
public final class ByteSequence
{
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private final byte[] bytes;

	private ByteSequence(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public static ByteSequence copyFromUtf8(String text)
	{
		return new ByteSequence(text.getBytes(UTF_8));
	}

	public int size()
	{
		return bytes.length;
	}

	public byte byteAt(int index)
	{
		return bytes[index];
	}

	public byte[] getBytes()
	{
		return bytes.clone();
	}

	public String getString()
	{
		return new String(bytes, UTF_8);
	}
}
