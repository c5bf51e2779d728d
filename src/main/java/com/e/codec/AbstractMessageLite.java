/*
 * Base message that parses protobuf wire data through the abstract parsePartialFrom. The
 * byte-array, stream and registry overloads of mergeFrom all end in that one call, and the
 * stream-only and byte-array overloads pass the empty extension registry. clone defers to
 * newBuilder.
 */
package com.e.codec;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

public abstract class AbstractMessageLite implements Mergeable
{
	public abstract AbstractMessageLite newBuilder();
	
	@Override
	public Object clone()
	{
		return newBuilder();
	}	
	
	public static UninitializedMessageException newUninitializedException(WritableMessage message)
	{
		return new UninitializedMessageException(message);
	}

	@Override
	public Mergeable mergeFrom(CodedInputStream codedInputStream, ExtensionRegistry extensionRegistry)
	{
		return parsePartialFrom(codedInputStream, extensionRegistry);
	}
	public abstract AbstractMessageLite parsePartialFrom(CodedInputStream codedInputStream, ExtensionRegistry extensionRegistry);
	
	public AbstractMessageLite mergeFrom(CodedInputStream codedInputStream)
	{
		return parsePartialFrom(codedInputStream, ExtensionRegistry.getEmptyRegistry());
	}

	public AbstractMessageLite mergeFrom(byte[] bytes)
	{
		// A null array throws NullPointerException here, before parsing starts.
		return mergeFrom(bytes, 0, bytes.length);
	}

	public AbstractMessageLite mergeFrom(byte[] bytes, int off, int len)
	{
		try
		{
			CodedInputStream input = CodedInputStream.newInstance(bytes, off, len);
			mergeFrom(input);
			// Tag 0 means parsing stopped at the true end of input; if it stopped on an end-group
			// tag instead, this throws InvalidProtocolBufferException.
			input.checkLastTagWas(0);
			// Returns this, not the object parsePartialFrom returned.
			return this;
		}
		catch (InvalidProtocolBufferException e)
		{
			// Passed on unchanged although this method declares no checked exceptions.
			throw AbstractMessageLite.<RuntimeException>sneakyThrow(e);
		}
		catch (IOException e1)
		{
			throw new RuntimeException("Reading from a byte array threw an IOException (should never happen).", e1);
		}
	}

	/**
	 * T is inferred as RuntimeException at the call site, so the compiler lets a checked exception
	 * escape undeclared. The RuntimeException return type lets callers write "throw
	 * sneakyThrow(e)" so the compiler sees the branch end.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
