/*
 * Turns a JSON document with a "channels" array into ChannelModel objects, each carrying a tree of
 * ChannelContent items. The string entry point builds the root object and walks the array,
 * parseChannel fills one channel from required and optional keys, and parseChannelContent fills
 * each content item and recurses into its own nested "contents". Results pile up in one list owned
 * by the parser instance, so parsing twice on the same instance appends to the earlier results.
 */
package com.daltator.wififree.parsers;

import android.content.Context;

import com.daltator.wififree.models.ChannelContent;
import com.daltator.wififree.models.ChannelModel;
import com.daltator.wififree.utils.Ln;

import java.io.InputStream;
import java.util.Scanner;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelsJSONParser{
	
	Vector<ChannelModel> channelModelList = new Vector<ChannelModel>();

	/**
	 * Malformed JSON or a missing required key throws JSONException out of here, and channels
	 * added before the failure stay in the list.
	 */
	public void parseChannels(String data, Context context) throws JSONException{
		JSONObject rootObj = new JSONObject (data);
		JSONArray channelsArray = rootObj.getJSONArray("channels");
		if(channelsArray != null){
			for(int i=0; i<channelsArray.length(); i++){
				channelModelList.add(parseChannel(channelsArray.getJSONObject(i), context));
			}
		}
	}
	
	private void parseChannels(InputStream is, Context context) throws JSONException{
		// read the whole stream as text
		Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
		// The "\A" delimiter matches only at input start, so next() returns the whole stream; an
		// empty stream yields the empty string, which the JSONObject constructor rejects with
		// JSONException.
		String data = scanner.hasNext() ? scanner.next() : "";
		parseChannels(data, context);
	}
	
	public Vector<ChannelModel> getChannelModelList() {
		return channelModelList;
	}

	private ChannelModel parseChannel(JSONObject obj, Context context) throws JSONException{
		ChannelModel chan = new ChannelModel();
		chan.name = obj.getString("name");
		chan.description = obj.getString("description");
		chan.title = obj.getString("title");
		chan.iconURL = obj.optString("iconURL");
		// optString gives "" for an absent key and the text "null" for a JSON null; both become
		// Java null so callers test one case.
		if (chan.iconURL.equals("null") || chan.iconURL.equals("")){
			chan.iconURL = null;
		}
		chan.imageURL = obj.optString("imageURL");
		if (chan.imageURL.equals("null") || chan.imageURL.equals("")){
			chan.imageURL = null;
		}
		chan.operator = obj.getString("operator");
		chan.isPrivate = obj.getBoolean("privateChannel");
		chan.colour = obj.getString("colour");
		// optJSONArray returns null when the key is absent or not an array, and the channel then
		// gets no items added.
		JSONArray contentsArray = obj.optJSONArray("contents");
		if(contentsArray != null){
			for(int i=0; i<contentsArray.length(); i++){
				ChannelContent content = parseChannelContent(contentsArray.getJSONObject(i), context);
				chan.channelContents.add(content);
			}
		}
		
		return chan;
	}
	
	private ChannelContent parseChannelContent(JSONObject obj, Context context) throws JSONException{
		ChannelContent content = new ChannelContent();
		content.name = obj.getString("name");
		
		// Only "P" and "S", in any case, set the type; any other code leaves the model's default.
		String typeCode = obj.getString("type");
		if (typeCode.equalsIgnoreCase("P")){
			content.type = ChannelContent.CONTENT_TYPE_PAGE;
		}else if (typeCode.equalsIgnoreCase("S")){
			content.type = ChannelContent.CONTENT_TYPE_SECTION;
		}
		
		content.url = obj.getString("url");
		content.title = obj.getString("title");
		content.iconURL = obj.optString("iconURL");
		if (content.iconURL.equals("null") || content.iconURL.equals("")){
			content.iconURL = null;
		}
		content.imageURL = obj.optString("imageURL");
		if (content.imageURL.equals("null") || content.imageURL.equals("")){
			content.imageURL = null;
		}
		content.isOffline = obj.getBoolean("offline");
		// Case-sensitive match; an unknown contentType leaves description unset.
		String contentType = obj.getString("contentType");
		if (contentType.equals("feed")){
			content.description = ChannelContent.CONTENT_DESCRIPTION_FEED;
		}else if (contentType.equals("video")){
			content.description = ChannelContent.CONTENT_DESCRIPTION_VIDEO;
		}else if (contentType.equals("app")){
			content.description = ChannelContent.CONTENT_DESCRIPTION_APP;
		}else if (contentType.equals("webview")){
			content.description = ChannelContent.CONTENT_DESCRIPTION_WEB;
		}
		// Nested items reuse this method recursively; any exception below is logged and swallowed,
		// so this item is still returned with whatever children were added before the failure.
		try{
			JSONArray contentsArray = obj.optJSONArray("contents");
			// The list is replaced only when at least one child exists.
			if(contentsArray != null && contentsArray.length() > 0){
				content.channelContents = new Vector<ChannelContent>();
				for(int i=0; i<contentsArray.length(); i++){
					ChannelContent subchannelcontent = parseChannelContent(contentsArray.getJSONObject(i), context);
					content.channelContents.add(subchannelcontent);
				}
			}
		}catch (Exception e) {
			Ln.e("Error parsing Channel");
		}
		return content;
	}

	
}
