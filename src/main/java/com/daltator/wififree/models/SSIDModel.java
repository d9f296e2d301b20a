package com.daltator.wififree.models;

/**
 * An SSID counts as a Daltator one unless isDaltator is set to false.
 */
public class SSIDModel
{
	public String name;
	public boolean isDaltator = true;
	public String protocol;
	public String userNamePattern;
	public String userNameField;
	public String passwordField;
}
