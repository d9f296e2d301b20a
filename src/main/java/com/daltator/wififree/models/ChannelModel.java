package com.daltator.wififree.models;

import java.util.Vector;

/**
 * A channel and its top-level contents. channelContents starts empty, so addChannelContent can be
 * called right after construction.
 */
public class ChannelModel
{
	public int idChannel;
	public String name;
	public String language;
	public String colour;
	public Integer position;
	public boolean isPrivate;
	public String operator;
	public String title;
	public String description;
	public String imageURL;
	public String iconURL;
	public Vector<ChannelContent> channelContents;
	
	public ChannelModel()
	{
		super();
		channelContents = new Vector<ChannelContent>();
	}
	
	public void addChannelContent(ChannelContent newChannelContent)
	{
		channelContents.add(newChannelContent);
	}
	
	/**
	 * Returns null for negative indexes and any index at or past the size. With three contents,
	 * indexes 0, 1 and 2 return an item.
	 */
	public ChannelContent getChannelContentForIndex(int index)
	{
		if (channelContents!=null &&
			 (index>=0 && index<channelContents.size()))
		{
			return channelContents.get(index);
		}
		return null;
	}

}
