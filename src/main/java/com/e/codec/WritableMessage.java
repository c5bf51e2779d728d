/*
 * Contract for messages that write themselves to a protobuf coded output stream and report their
 * encoded size in bytes.
 */
package com.e.codec;

import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

public interface WritableMessage
{
	void writeTo(CodedOutputStream output) throws IOException;

	int getSerializedSize();
}
