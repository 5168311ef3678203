/*
 * Asset kinds, each paired with the lowercase name that getValue returns.
 */
package com.veltevia.ads.enums;

public enum AssetType {
	PNG("png"),
	YOUTUBE_VIDEO("youtube_video"),
	SWF("swf"),
	MP3("mp3"),
	BYTES("bytes");

	private String _value;

	public String getValue()
	{
		return _value;
	}
	AssetType(String value)
	{
		_value = value;
	}
}
