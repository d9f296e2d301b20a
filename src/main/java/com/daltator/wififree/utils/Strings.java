package com.daltator.wififree.utils;

/**
 * String helpers for the logger.
 */
public class Strings
{
	private Strings()
	{
	}

	/**
	 * @return String.valueOf(o), or "" for null
	 */
	public static String toString(Object o)
	{
		return o == null ? "" : o.toString();
	}
}
