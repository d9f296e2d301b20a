/*
 * Sign-up reply fields added to the error list inherited from BaseResultModel.
 */
package com.daltator.wififree.models;

public class SignUpResultData extends BaseResultModel
{
	public String id;
	public String name;
	public String surname;
	public String userName;
	public String password;
	public String operator;
}
