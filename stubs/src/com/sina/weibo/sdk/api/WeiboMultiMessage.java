// Stand-in for the Weibo SDK's WeiboMultiMessage (com.sina.weibo.sdk.api): a post of text and/or picture.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public TextObject textObject;
	public ImageObject imageObject;

	public boolean checkArgs() {
		if (textObject == null && imageObject == null) {
			return false;
		}
		return (textObject == null || textObject.checkArgs()) && (imageObject == null || imageObject.checkArgs());
	}
}
