/*
 * Obtains the server list the app connects to, hands it to ServerManager and then starts the
 * reachability checks. fetchServers sends a request tagged "servers" through RequestManager with
 * the attempt number in its extras map, and the reply comes back in onResponse because the
 * constructor registered for that tag. When that request fails, a direct HTTPS call goes to a
 * configuration endpoint. If that call also fails, retryOrFallback either schedules the next
 * numbered attempt two seconds later or, after the third attempt, saves two built-in servers. Each
 * successful path ends with saveServers followed by ServerReachabilityChecker.start.
 */
package com.qualeto.android.mimi.network.server;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.network.ApiRequest;
import com.qualeto.android.mimi.network.JsonApiResponse;
import com.qualeto.android.mimi.network.RequestManager;
import com.qualeto.android.mimi.network.domain.ServersResp;
import com.qualeto.android.mimi.util.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerFetcher implements RequestManager.ResponseCallback {

    private static final Logger logger = LoggerFactory.getLogger(ServerFetcher.class);

    private RequestManager network;

    public static ServerFetcher instance;
    private OkHttpClient httpClient = new OkHttpClient();

    /**
     * Registering under the "servers" tag is what routes replies to requests built in
     * requestServers back to this object.
     */
    private ServerFetcher() {
        network = RequestManager.getInstance();
        network.register("servers", this);
    }

    /**
     * Created lazily on the first call; later calls return the same instance and so do not
     * register again.
     */
    public static ServerFetcher getInstance() {
        if(instance == null) {
            instance = new ServerFetcher();
        }
        return instance;
    }

    public void fetchServers() {
        logger.error("     fetchServers(1); ", " fetchServers(1);");
        // Attempts are numbered from 1, and retryOrFallback compares this number against 2 to
        // choose between retrying and the built-in list.
        requestServers(1);
    }

    @Override
    public void onResponse(ApiRequest request, JsonApiResponse apiResponse) {
        // Only replies with the "servers" tag are handled; any other tag is ignored.
        if ("servers".equals(request.getTag())) {
            handleServersResponse(request, apiResponse);
        }
    }

    private OkHttpClient createHttpClient(){
        // Creates a TLS context with default key and trust managers and a fresh SecureRandom, then
        // stores the new client in the httpClient field as well as returning it.
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new java.security.SecureRandom());
        } catch (Exception e) {
            e.printStackTrace();
        }

        httpClient = new OkHttpClient();
        httpClient.setSslSocketFactory(sc.getSocketFactory());
        return httpClient;
    }

    // On failure the server list is requested directly over HTTPS, with retries and a built-in fallback.
    private void handleServersResponse(ApiRequest request, JsonApiResponse apiResponse) {
        // A status code of 0 marks success; any parse or save error in this branch is only logged,
        // so no retry follows from it.
        if (apiResponse.getStatusCode() == 0) {
            Log.e("test","sucess");
            JsonNode data = apiResponse.getJsonData();
            try {
                ServersResp serversResp = AppModels.getInstance().getJsonMapper().parseJson(data.toString(), ServersResp.class);
                List<Server> servers = Server.parseServers(serversResp.getServers());
                ServerManager.getInstance().saveServers(servers);
                ServerReachabilityChecker.getInstance().start();
            } catch (Exception e) {
                logger.error("handle servers response error", e);
            }
        } else {
            logger.error("fetch servers failed");
            @SuppressWarnings("unchecked")
            final Map<String, Object> extras = (Map<String, Object>) request.getBody();
            // requestServers put "retryCount" into the map it passed to ApiRequest, and that
            // number is read back here for the failure handling below.
            final int retryCount = (Integer) extras.get("retryCount");
            try{
                if(httpClient == null){
                    httpClient = createHttpClient();
                }
                Context context = MainApplication.getInstance();
                Request httpRequest = new Request.Builder()
                        .url("https://config.example/app/servers")
                        .addHeader("X-Mobile-App-Version",  context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName)
                        .build();
                // The call is enqueued, so its callbacks run later and off the calling thread, and
                // every failure branch below passes the same retryCount to retryOrFallback.
                httpClient.newCall(httpRequest).enqueue(new Callback() {

                    @Override
                    public void onFailure(Request arg0, IOException arg1)  {
                        retryOrFallback(retryCount);
                    }

                    @Override
                    public void onResponse(Response response) {
                        try {
                            String resp = response.body().string();
                            if (!TextUtils.isEmpty(resp)) {
                                Log.e("test","onRespones ok");
                                JSONObject object = new JSONObject(resp);
                                // In this direct response, the servers payload sits as a string
                                // under the "data" key and is parsed a second time into
                                // ServersResp.
                                String data = object.getString("data");
                                ServersResp serversResp = AppModels.getInstance().getJsonMapper().parseJson(data, ServersResp.class);
                                List<Server> servers = Server.parseServers(serversResp.getServers());
                                ServerManager.getInstance().saveServers(servers);
                                ServerReachabilityChecker.getInstance().start();
                            } else {
                                retryOrFallback(retryCount);
                            }
                        } catch (Exception ex) {
                            // An exception anywhere in reading, parsing or saving also counts as a
                            // failed attempt.
                            retryOrFallback(retryCount);
                            logger.error("handle servers response error", ex);
                        }
                    }
                });
            }catch (PackageManager.NameNotFoundException e){
                // Reading the app's own version name is not expected to fail; if it does, the
                // exception escapes unchecked and no direct call is made.
                throw new RuntimeException(e);
            }
        }
    }


    private void retryOrFallback(int retryCount) {
        // Trace: attempts 1 and 2 each lead to a retry two seconds later with the number raised by
        // one, while attempt 3 passes this test and saves the two built-in servers instead.
        if(retryCount > 2){
            Log.e("test","> 2" );
            Server server1 = new Server("203.0.113.132", "8409","www.app.example", 200);
            Server server2 = new Server("203.0.113.133", "8409","www.app.example", 200);
             List<Server> servers = new ArrayList<Server>();
            servers.add(server1);
            servers.add(server2);
            ServerManager.getInstance().saveServers(servers);
            ServerReachabilityChecker.getInstance().start();
        }else{
            scheduleRetry(retryCount);
        }
    }


    private void scheduleRetry(final int retryCount) {
        // Repeats the bound used in retryOrFallback, so a count above 2 schedules nothing.
        if (retryCount <= 2) {
            final int next = retryCount + 1;
            ThreadUtils.postDelayed(new Runnable() {
                public void run() {
                    requestServers(next);
                }
            }, 2000);
        }
    }

    private void requestServers(int retryCount) {
        logger.debug("fetch servers : " + retryCount);
        // The attempt number travels with the request so that handleServersResponse knows which
        // attempt failed.
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("retryCount", retryCount);
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET, "servers", "servers",
                Collections.emptyMap(), extras);
        network.send(request);
    }

}
