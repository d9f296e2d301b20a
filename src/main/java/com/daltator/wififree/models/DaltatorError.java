/*
 * Code and description pair, both empty by default; the copy constructor copies both strings from
 * another error.
 */
package com.daltator.wififree.models;

public class DaltatorError
{
	public String code = "";
	public String description = "";
	
	public DaltatorError()
	{
		super();
	}
	
	public DaltatorError(DaltatorError daltatorError)
	{
		super();
		this.code = new String(daltatorError.code); 
		this.description = new String(daltatorError.description); 
	}

}
