/*
 * Contract for cloneable objects that merge data read from a coded input stream.
 */
package com.e.codec;

import com.google.protobuf.CodedInputStream;

public interface Mergeable extends Cloneable
{
	Mergeable mergeFrom(CodedInputStream input, ExtensionRegistry extensionRegistry);
}
