/*
 * An IOException with one fixed message; its constructor is package-private, so only code in
 * com.e.codec can create it.
 */
package com.e.codec;

import java.io.IOException;

/**
 * Thrown when writing into a fixed-size byte array runs out of room.
 */
public class OutOfSpaceException extends IOException
{
	OutOfSpaceException()
	{
		super("CodedOutputStream was writing to a flat byte array and ran out of space.");
	}
}
