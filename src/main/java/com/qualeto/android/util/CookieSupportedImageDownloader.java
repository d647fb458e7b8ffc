/*
 * Image downloader for the image-loading library that adds the cookie from UserService's app user
 * info to each HTTP connection it opens, so the request carries that session.
 */
package com.qualeto.android.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.qualeto.android.model.service.UserService;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.RoboGuice;

public class CookieSupportedImageDownloader extends BaseImageDownloader {
	private static final Logger logger = LoggerFactory.getLogger(CookieSupportedImageDownloader.class);
	
    private UserService userService;

    public CookieSupportedImageDownloader(Context context) {
        super(context);
        // Both constructors fetch UserService from the RoboGuice injector for this context, so the
        // field is set whichever one is used.
        userService = RoboGuice.getInjector(context).getInstance(UserService.class);
    }

    public CookieSupportedImageDownloader(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
        userService = RoboGuice.getInjector(context).getInstance(UserService.class);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        HttpURLConnection conn = super.createConnection(url, extra);
        
        // With no user info the header is left off. Any error while reading the cookie is logged,
        // and the connection is still returned without the header.
        try {
        	UserService.AppUserInfo info = userService.getAppUserInfo();
        	if (info != null) {
        		conn.setRequestProperty("Cookie", info.getCookie());
        	}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
        
        return conn;
    }
}
