/*
 * Holds a map of extensions; the shared empty instance from getEmptyRegistry wraps an immutable
 * empty map, while the package-private constructor makes a mutable HashMap.
 */
package com.e.codec;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ExtensionRegistry
{
	private final Map extensions;
	
	ExtensionRegistry()
	{
		extensions = new HashMap();
	}
	
	/**
	 * The byte parameter only tells this constructor apart from the no-argument one.
	 */
	private ExtensionRegistry(byte b)
	{
		extensions = Collections.emptyMap();
	}
		
	public static ExtensionRegistry getEmptyRegistry()
	{
		return emptyRegistry;
	}
	
	private static final ExtensionRegistry emptyRegistry = new ExtensionRegistry((byte) 0);
}
