package com.e.codec;

/**
 * Empty marker interface that declares no members to implement.
 */
public abstract interface MessageMarker
{
}
