/*
 * Runtime exception for a message missing required fields; it keeps a fixed text and can be turned
 * into a checked protobuf exception.
 */
package com.e.codec;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

public class UninitializedMessageException extends RuntimeException
{
	private final List missingFields;

	public UninitializedMessageException(WritableMessage message)
	{
		super("Message was missing required fields.  (Lite runtime could not determine which fields were missing).");

		this.missingFields = null;
	}

	public InvalidProtocolBufferException asInvalidProtocolBufferException()
	{
		// Same text, but as the checked type that parsing code declares.
		return new InvalidProtocolBufferException(getMessage());
	}
}
