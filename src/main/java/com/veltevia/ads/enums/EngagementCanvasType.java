/*
 * Canvas kinds for engagement flows, each with a type string and a file extension;
 * GetCanvasTypeFromString maps a type string back to a constant.
 */
package com.veltevia.ads.enums;

import android.util.Log;

public enum EngagementCanvasType {

	IMAGE("image", "png"), 
	VIDEO("video", "mp4"), 
	WEB("web_view", "");
	
	private String _value;
	private String _fileExt;
	
	public String getValue()
	{
		return _value;
	}
	
	public String getFileExt()
	{
		return _fileExt;
	}
	
	public static EngagementCanvasType GetCanvasTypeFromString(String typeStr)
	{
		EngagementCanvasType type = null;
		
		// Case is ignored, so "IMAGE" gives IMAGE; an unknown string is logged and gives null, and
		// a null argument throws NullPointerException.
		if(typeStr.equalsIgnoreCase(IMAGE.getValue()))
			type = IMAGE;
		else if (typeStr.equalsIgnoreCase(VIDEO.getValue()))
			type = VIDEO;
		else if (typeStr.equalsIgnoreCase(WEB.getValue()))
			type = WEB;
		else
			Log.e("VelteVia", "Unknown ad asset type: " + typeStr);
		
		return type;
	}

	EngagementCanvasType(String value, String fileExt) {
		_value = value;
		_fileExt = fileExt;
	}
}
