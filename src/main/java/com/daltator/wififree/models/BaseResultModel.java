/*
 * Base result holding an optional error list; areThereErrors is true only for a non-null,
 * non-empty list.
 */
package com.daltator.wififree.models;

import java.util.Vector;

public class BaseResultModel
{
	public Vector<DaltatorError> errors;
	
	public boolean areThereErrors()
	{
		return (errors!=null &&  errors.size()>0);
	}
	
	public Vector<DaltatorError> getErrors()
	{
		return errors;
	}
	
	public BaseResultModel()
	{
		
	}
}
