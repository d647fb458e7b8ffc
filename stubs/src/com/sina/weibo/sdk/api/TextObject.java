// Stand-in for the Weibo SDK's TextObject (com.sina.weibo.sdk.api): the text of a post.
package com.sina.weibo.sdk.api;

public class TextObject {
	public String text;

	/** Weibo takes a text of 1 to 1024 characters. */
	public boolean checkArgs() {
		return text != null && text.length() > 0 && text.length() <= 1024;
	}
}
