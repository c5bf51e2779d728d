/*
 * Empty marker interface; implementing it adds only the type, no behaviour.
 */
package com.e.codec;

public interface MessageMarker
{
}
