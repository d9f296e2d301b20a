/*
 * One node of nested channel content, holding display fields and child nodes in channelContents.
 * The constructor starts that vector empty, so children can be added without a null check. The int
 * constants declare two sets of codes.
 */
package com.daltator.wififree.models;

import java.util.Vector;

public class ChannelContent
{
	public static final int CONTENT_TYPE_SECTION = 0;
	public static final int CONTENT_TYPE_PAGE = 1;
	
	public static final int CONTENT_DESCRIPTION_WEB = 0;
	public static final int CONTENT_DESCRIPTION_APP = 1;
	public static final int CONTENT_DESCRIPTION_VIDEO = 2;
	public static final int CONTENT_DESCRIPTION_FEED = 3;
	
	public int type;
	public String title;
	public String name;
	public boolean isOffline;
	public String imageURL;
	public String iconURL;
	public String url;
	public int description;
	public Vector<ChannelContent> channelContents;
	public int parentContent;
	
	public ChannelContent()
	{
		super();
		channelContents = new Vector<ChannelContent>();
	}
}
