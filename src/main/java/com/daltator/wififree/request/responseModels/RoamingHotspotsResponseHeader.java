/*
 * Header model with two package-private int fields and no accessors.
 */
package com.daltator.wififree.request.responseModels;

public class RoamingHotspotsResponseHeader {
	int QTime;
	int status;
}
