package com.e.codec;

import com.google.protobuf.CodedInputStream;

/**
 * Extending Cloneable lets Object.clone succeed for implementers that call it.
 */
public abstract interface Mergeable extends Cloneable
{
	public abstract Mergeable mergeFrom(CodedInputStream input, ExtensionRegistry extensionRegistry);
}
