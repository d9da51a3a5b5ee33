/*
 * Loads the table once, when the class builds its single instance during static initialization.
 * getString then returns the stored value's toString(), or an empty string when the name has no
 * entry.
 */
package com.talsavel.framework;

import java.io.IOException;
import java.util.Hashtable;

import unnamed.ResourceLoader;

/**
 * Looks up strings in the table loaded from the /vn.dat resource.
 */
public final class StringTable
{
	
	static private Hashtable table;
	static private StringTable instance = new StringTable();
	
	private StringTable()
	{
		try
		{
			table = ResourceLoader.load("/vn.dat");
		}
		catch (IOException e)
		{
			
		}

	}
	
	static public String getString(Object name)
	{
		Object ret;
		if ((ret = table.get(name)) == null)
		{
			return "";
		}
		else
		{
			return ret.toString();
		}	
	}

}
