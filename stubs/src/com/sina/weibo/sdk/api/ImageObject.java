// Stand-in for the Weibo SDK's ImageObject (com.sina.weibo.sdk.api): the picture of a post, by file path.
package com.sina.weibo.sdk.api;

import java.io.File;

public class ImageObject {
	public String imagePath;

	/** The file must exist and hold at most 10 MB. */
	public boolean checkArgs() {
		if (imagePath == null) {
			return false;
		}
		File file = new File(imagePath);
		return file.isFile() && file.length() <= 10 * 1024 * 1024;
	}
}
