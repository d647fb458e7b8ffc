/*
 * Brings shared app state in line with the login state: it asks UserService whether the user is
 * authenticated, fills HttpHelper's static extra headers from module config if none are set, and,
 * when the database connection has no current user but authentication holds, restores the user id
 * from the stored app user info or logs out.
 */
package com.qualeto.android.model.service;

import android.app.Application;
import android.util.DisplayMetrics;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.model.helper.DatabaseConnection;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AppStateService{
    private static final Logger logger = LoggerFactory.getLogger(AppStateService.class);

    private Application application;
    private UserService userService;
    private ApplicationInfoService applicationInfoService;
    private DisplayMetrics displayMetrics;

    @Inject
    public AppStateService(Application application, UserService userService, ApplicationInfoService applicationInfoService, DisplayMetrics displayMetrics){
        this.application = application;
        this.userService = userService;
        this. applicationInfoService = applicationInfoService;
        this.displayMetrics = displayMetrics;
    }

    public void check(){
        // The false argument goes straight to checkAuthentication, and its result is used only by
        // the database-user step below.
        boolean isAuthentication = userService.checkAuthentication(false);

        Map<String, String> httpExtHeaders = HttpHelper.getExtraHeaders();
        if(httpExtHeaders == null || httpExtHeaders.isEmpty()){
            // Headers are built only when none are set, from app metadata and the screen width in
            // pixels, so repeated checks keep existing headers.
            HttpHelper.setExtraHeaders(((MainApplication)application).moduleConfig().getHttpExtraHeaders(applicationInfoService.getMetaData(), displayMetrics.widthPixels));
        }
        
        DatabaseConnection dbConn = MainApplication.dbConn;
        if(StringUtils.isEmpty(dbConn.getCurrentUserId()) && isAuthentication){
            UserService.AppUserInfo userInfo = null;
            try{
                userInfo = userService.getAppUserInfo();
            }catch (Exception e) {
                logger.warn("app_user_info file is broken.");
            }
            // A read failure is only logged and leaves userInfo null, so a broken or missing file
            // ends in logoutAndClean; otherwise the phone number becomes the database user id.
            if(userInfo == null){
                userService.logoutAndClean();
            }else{
                dbConn.setUserId(userInfo.getPhoneNumber());
            }
        }
    }
}
