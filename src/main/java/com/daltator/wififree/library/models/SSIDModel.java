package com.daltator.wififree.library.models;

public class SSIDModel {
	
	public String name;
	public boolean isDaltator;
	public String protocol;
	public String userNamePattern;
	public String userNameField;
	public String passwordField;
	
	public SSIDModel() {
		// Defaults to true; parseSSID always overwrites it from "isDALTATOR".
		isDaltator = true;
	}
}
