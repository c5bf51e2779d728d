/*
 * Base for builders whose newInstance must be overridden: newBuilder and clone both return
 * newInstance(), so a subclass that does not override it throws UnsupportedOperationException from
 * all three.
 */
package com.e.codec;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

public abstract class AbstractMessageBuilder extends AbstractMessageLite
{
	protected AbstractMessageBuilder()
	{}

	public AbstractMessageBuilder newInstance()
	{
		throw new UnsupportedOperationException("This is supposed to be overridden by subclasses.");
	}

	protected boolean skipField(CodedInputStream input, ExtensionRegistry extensionRegistry, int tag) throws IOException
	{
		// CodedInputStream.skipField returns false when the tag is an end-group tag, which tells
		// the caller to stop reading fields.
		return input.skipField(tag);
	}
	
	@Override
	public AbstractMessageLite newBuilder()
	{
		return newInstance();
	}
	
	@Override
	public Object clone()
	{
		return newInstance();
	}	
}
