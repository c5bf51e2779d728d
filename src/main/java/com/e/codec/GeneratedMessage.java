/*
 * Abstract serializable message base that adds only two protected constructors.
 */
package com.e.codec;

import java.io.Serializable;

public abstract class GeneratedMessage extends AbstractMessageLite implements Serializable
{
	protected GeneratedMessage()
	{}

	protected GeneratedMessage(AbstractMessageBuilder builder)
	{}
}
