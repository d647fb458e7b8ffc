// Stand-in for the WeChat open SDK's WXMediaMessage (com.tencent.mm.sdk.modelmsg): a message to share.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public interface IMediaObject {
		boolean checkArgs();
	}

	/** WeChat's limits: a thumbnail of at most 32 KB, a title of 512 and a description of 1024 characters. */
	final boolean checkArgs() {
		return mediaObject != null && mediaObject.checkArgs()
				&& (thumbData == null || thumbData.length <= 32768)
				&& (title == null || title.length() <= 512)
				&& (description == null || description.length() <= 1024);
	}
}
