package com.daltator.wififree.request;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Maps JSON text onto a model class with Gson.
 */
public class GSonParser
{
	private static final Gson gson = new Gson();

	/**
	 * @return the parsed object, or null when the text is empty or is not JSON of that shape
	 */
	public static Object getJsonFromContent(String content, Class<?> objectClass)
	{
		try
		{
			return gson.fromJson(content, objectClass);
		}
		catch (JsonParseException e)
		{
			return null;
		}
	}
}
