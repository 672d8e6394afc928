/*
 * Sends the app's requests to its web services over one shared OkHttp client and reports each
 * outcome to the app as an Android Message. Most methods build either a GET with query parameters
 * or a POST of a fastjson-serialized bean, enqueue it, and in the background callback parse the
 * reply into a ResponseBean. That bean is posted to the handler given to setHandler, under a what
 * code that most methods fix themselves, with 199 for a transport failure and 198 for a reply that
 * can't be parsed. verifySign, requestMd5, requestPrice and postPayNative instead take their own
 * Handler and post the raw reply text. Every address built here passes through server(), so one
 * system property redirects them all. fetchQiniuToken keeps its result in a field that getToken
 * reads back.
 */
package com.privilia.android.chinadriving;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.PropertyNamingStrategy;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.privilia.android.chinadriving.bean.GroupBean;
import com.privilia.android.chinadriving.bean.LocationBean;
import com.privilia.android.chinadriving.bean.ResponseBean;
import com.privilia.android.chinadriving.bean.ReviewBean;
import com.privilia.android.chinadriving.bean.SharedRouteBean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Instances hold the context, the handler and the token, while the HTTP client and media type are
 * static, so every instance shares one connection pool.
 */
public class RouteUploader {
    /**
     * Used only for the app channel and the string resources that checkPay and getPriceUrl put
     * into their queries.
     */
    private final Context context;
    /**
     * Destination for every method that doesn't take its own Handler. The callbacks read it on
     * background threads, so its value when a reply arrives decides delivery, not its value at
     * enqueue time. While it is null, replies are still parsed, then dropped.
     */
    private Handler handler;
    /**
     * Null until fetchQiniuToken gets a successful reply that carries "tk"; each later success
     * overwrites it.
     */
    private String token;
    /**
     * One client for all instances, so connections and dispatcher threads are pooled across every
     * request this class makes.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Content type for every request body here, including the strings that verifySign and
     * requestMd5 pass through unchanged.
     */
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    /**
     * No handler is set here; call setHandler before any request whose reply should be delivered,
     * or the reply is dropped.
     */
    public RouteUploader(Context context) {
        this.context = context;
    }

    /**
     * With the system property chinadriving.server set (e.g. "http://127.0.0.1:41234"), its value
     * replaces the scheme and host of url; unset, url stands as it is.
     */
    public static String server(String url) {
        String base = System.getProperty("chinadriving.server");
        return base == null ? url : url.replaceFirst("^([a-z]+://)?[^/]+", base);
    }

    /**
     * checkPay calls this generic request with a null bean. The reply reaches the handler field as
     * a ResponseBean under the caller's what code, with 199 and 198 as in the other methods.
     */
    public void sendRequest(final String url, Object bean, final int what) {
        // A null URL or one under 10 characters returns silently with no message. A longer string
        // that isn't a valid URL makes builder.url throw IllegalArgumentException on the caller's
        // thread.
        if (url == null || url.length() < 10) return;
        Request request;
        // A null bean makes a plain GET; any other bean becomes a JSON POST.
        if (bean == null) {
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            request = builder.build();
        } else {
            // fastjson serializes the bean now, before enqueue, so changes made to the bean after
            // this call don't reach the request.
            RequestBody postBody = RequestBody.create(JSON.toJSONString(bean), jsonMediaType);
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.post(postBody);
            request = builder.build();
        }

        // enqueue returns at once and both callbacks run later on an OkHttp worker thread, which
        // is why results travel through a Handler to the thread that owns it.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached for transport problems such as no connection or a timeout. The bare 199
                // carries no payload, so the receiver can't tell which request failed.
                Log.e("ChinaDriving", "Failed to request for " + url);
                if (handler != null) {
                    handler.sendEmptyMessage(199);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status throws out of the callback, so this callback sends no message
                // for it: neither the success code nor 198.
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);

                // string() reads the whole body and closes it, which returns the connection to the
                // pool; the body can be read only once.
                String responseString = response.body().string();
                ResponseBean responseBean = null;
                // A reply that isn't valid JSON for ResponseBean is logged and leaves responseBean
                // null, which falls through to 198 below instead of propagating.
                try {
                    responseBean = JSON.parseObject(responseString, ResponseBean.class);
                } catch (JSONException e) {
                    Log.e("ChinaDriving", "JSONException", e);
                }
                if (handler != null) {
                    if (responseBean != null) {
                        // obtainMessage takes a pooled Message. The parsed bean rides as obj, so
                        // the receiver casts msg.obj back to ResponseBean.
                        Message msg = handler.obtainMessage(what, responseBean);
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(198);
                    }
                }
            }
        });
    }

    /**
     * Replaces the destination for all later replies, including those of requests already in
     * flight; pass null to stop delivery. The four methods that take a Handler argument ignore
     * this field.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * POSTs the route bean as JSON and posts the parsed reply as message 82.
     */
    public void uploadRouteToShare(SharedRouteBean bean) {
        // A null bean returns before any request is made, so no message of any code follows.
        if (bean == null) return;
        RequestBody postBody = RequestBody.create(JSON.toJSONString(bean), jsonMediaType);
        Request.Builder builder = new Request.Builder();
        builder.url(getUploadRouteToShareUrl());
        builder.post(postBody);
        Request request = builder.build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ChinaDriving", "Failed to upload route ------");
                if (handler != null) {
                    handler.sendEmptyMessage(199);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);

                String responseString = response.body().string();
                ResponseBean responseBean = null;
                try {
                    responseBean = JSON.parseObject(responseString, ResponseBean.class);
                } catch (JSONException e) {
                    Log.e("ChinaDriving", "JSONException", e);
                }
                if (handler != null) {
                    // The bean is forwarded without inspecting its contents, so any status field
                    // inside it is for the receiver to check.
                    if (responseBean != null) {
                        Message msg = handler.obtainMessage(82, responseBean);
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(198);
                    }
                }
            }
        });
    }

    /**
     * Same flow as uploadRouteToShare on another endpoint; the parsed reply arrives as 74, and a
     * null bean sends nothing.
     */
    public void uploadNewGroup(GroupBean bean) {
        if (bean == null) return;
        RequestBody postBody = RequestBody.create(JSON.toJSONString(bean), jsonMediaType);
        Request.Builder builder = new Request.Builder();
        builder.url(getUploadGroupBuildingUrl());
        builder.post(postBody);
        Request request = builder.build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ChinaDriving", "Failed to upload a new group  ------");
                if (handler != null) {
                    handler.sendEmptyMessage(199);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);

                String responseString = response.body().string();
                ResponseBean responseBean = null;
                try {
                    responseBean = JSON.parseObject(responseString, ResponseBean.class);
                } catch (JSONException e) {
                    Log.e("ChinaDriving", "JSONException", e);
                }
                if (handler != null) {
                    if (responseBean != null) {
                        Message msg = handler.obtainMessage(74, responseBean);
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(198);
                    }
                }
            }
        });
    }

    /**
     * Takes the same GroupBean type as uploadNewGroup but posts to the joining endpoint and
     * answers with 75, so the caller chooses the action by method, not by bean contents.
     */
    public void joinGroup(GroupBean bean) {
        if (bean == null) return;
        RequestBody postBody = RequestBody.create(JSON.toJSONString(bean), jsonMediaType);
        Request.Builder builder = new Request.Builder();
        builder.url(getUploadGroupJoiningUrl());
        builder.post(postBody);
        Request request = builder.build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ChinaDriving", "Failed to upload joining a group  ------");
                if (handler != null) {
                    handler.sendEmptyMessage(199);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);

                String responseString = response.body().string();
                ResponseBean responseBean = null;
                try {
                    responseBean = JSON.parseObject(responseString, ResponseBean.class);
                } catch (JSONException e) {
                    Log.e("ChinaDriving", "JSONException", e);
                }
                if (handler != null) {
                    if (responseBean != null) {
                        Message msg = handler.obtainMessage(75, responseBean);
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(198);
                    }
                }
            }
        });
    }

    /**
     * The review bean is POSTed as JSON and success arrives as 86; a null bean does nothing.
     */
    public void uploadGroupRouteReview(ReviewBean bean) {
        if (bean == null) return;
        RequestBody postBody = RequestBody.create(JSON.toJSONString(bean), jsonMediaType);
        Request.Builder builder = new Request.Builder();
        builder.url(getUploadGroupRouteReviewUrl());
        builder.post(postBody);
        Request request = builder.build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ChinaDriving", "Failed to upload group route review --");
                if (handler != null) {
                    handler.sendEmptyMessage(199);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);

                String responseString = response.body().string();
                ResponseBean responseBean = null;
                try {
                    responseBean = JSON.parseObject(responseString, ResponseBean.class);
                } catch (JSONException e) {
                    Log.e("ChinaDriving", "JSONException", e);
                }
                if (handler != null) {
                    if (responseBean != null) {
                        Message msg = handler.obtainMessage(86, responseBean);
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(198);
                    }
                }
            }
        });
    }

    /**
     * Success posts no message at all; only a transport failure reaches the handler, as 199. A
     * routeId of 0 is rejected before any request is made.
     */
    public void uploadGroupRouteStar(long routeId, String stars, String appInstance) {
        if (routeId == 0) return;
        Request.Builder builder = new Request.Builder();
        // stars and appInstance are appended without URL encoding, so they must already be
        // query-safe. For example, routeId 12, stars "4" and appInstance "a1" give
        // "?ri=12&st=4&ai=a1".
        builder.url(getUploadGroupRouteStarUrl() + "?ri="+routeId+"&st="+stars+"&ai="+appInstance);
        Request request = builder.build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ChinaDriving", "Failed to upload group route star  ------");
                if (handler != null) {
                    handler.sendEmptyMessage(199);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);

                // ignore response body, but close it so the connection goes back to the pool
                response.close();
            }
        });
    }

    /**
     * POSTs the location bean as JSON, with accountId as "ai" and broadcastId as "bt" in the
     * query; the parsed reply arrives as 92.
     */
    public void uploadLivePosition(String accountId, long broadcastId,
                                   LocationBean bean) {
        RequestBody postBody = RequestBody.create(JSON.toJSONString(bean), jsonMediaType);
        Request.Builder builder = new Request.Builder();
        // accountId is appended as it is, with no encoding, so it must already be query-safe.
        builder.url(getUploadLivePositionUrl() + "?ai="+accountId+"&bt="+broadcastId);
        builder.post(postBody);
        Request request = builder.build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ChinaDriving", "Failed to liveBroadcast(String encrypted) {---");
                if (handler != null) {
                    handler.sendEmptyMessage(199);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);

                String responseString = response.body().string();
                ResponseBean responseBean = null;
                try {
                    responseBean = JSON.parseObject(responseString, ResponseBean.class);
                } catch (JSONException e) {
                    Log.e("ChinaDriving", "JSONException", e);
                }
                if (handler != null) {
                    if (responseBean != null) {
                        Message msg = handler.obtainMessage(92,
                                responseBean);
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(198);
                    }
                }
            }
        });
    }

    /**
     * GET with both ids in the query, for example routeId 5 and groupId 9 give "?ri=5&gi=9"; the
     * parsed reply arrives as 85.
     */
    public void shareRouteToGroup(long routeId, long groupId) {
        Request.Builder builder = new Request.Builder();
        builder.url(getShareRouteWithGroupUrl() + "?ri=" + routeId +"&gi=" + groupId);
        Request request = builder.build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ChinaDriving", "Failed to share route to group ---");
                if (handler != null) {
                    handler.sendEmptyMessage(199);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);

                String responseString = response.body().string();
                ResponseBean responseBean = null;
                try {
                    responseBean = JSON.parseObject(responseString, ResponseBean.class);
                } catch (JSONException e) {
                    Log.e("ChinaDriving", "JSONException", e);
                }
                if (handler != null) {
                    if (responseBean != null) {
                        Message msg = handler.obtainMessage(85, responseBean);
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(198);
                    }
                }
            }
        });
    }

    /**
     * appInstance and name go into the query without encoding, unlike renameSharedRoute's title;
     * the parsed reply arrives as 93.
     */
    public void shareMarkersToGroup(long groupId, String appInstance, String name) {
        // The body is the static MyApplication.markers, serialized here on the caller's thread, so
        // markers added after this returns are not sent.
        RequestBody postBody = RequestBody.create(JSON.toJSONString(MyApplication.markers), jsonMediaType);
        Request.Builder builder = new Request.Builder();
        builder.url(getShareMarkersToGroupUrl() +  "?gi=" + groupId+ "&ai=" + appInstance + "&nn=" + name);
        builder.post(postBody);
        Request request = builder.build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ChinaDriving", "Failed to share markers to group ---");
                if (handler != null) {
                    handler.sendEmptyMessage(199);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);

                String responseString = response.body().string();
                ResponseBean responseBean = null;
                try {
                    responseBean = JSON.parseObject(responseString, ResponseBean.class);
                } catch (JSONException e) {
                    Log.e("ChinaDriving", "JSONException", e);
                }
                if (handler != null) {
                    if (responseBean != null) {
                        Message msg = handler.obtainMessage(93, responseBean);
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(198);
                    }
                }
            }
        });
    }

    /**
     * Like uploadGroupRouteStar, success posts nothing and a transport failure posts 199.
     */
    public void renameSharedRoute(long routeId, String appInstance, String title, String desc,
                                  int routeType) {
        // Only title and desc are URL-encoded, and both must be non-null. URLEncoder turns spaces
        // into '+', so "My Route" is sent as "My+Route". appInstance and the numbers go into the
        // query as they are.
        try {
            title = URLEncoder.encode(title, "UTF-8");
            desc = URLEncoder.encode(desc, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("ChinaDriving", "UTF-8 is not supported.");
        }
        Request.Builder builder = new Request.Builder();
        // For example, routeId 7, appInstance "x", title "My Route", desc "a&b" and routeType 2
        // give "?ri=7&im=x&nm=My+Route&dc=a%26b&tp=2".
        builder.url(getRenameSharedRouteUrl() + "?ri=" + routeId + "&im=" + appInstance
                + "&nm=" + title + "&dc=" + desc +"&tp=" + routeType);
        Request request = builder.build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ChinaDriving", "Failed to rename shared route---");
                if (handler != null) {
                    handler.sendEmptyMessage(199);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);
                // ignore response body, but close it so the connection goes back to the pool
                response.close();
            }
        });
    }

    /**
     * Posts encrypted as the body exactly as given and returns the raw reply text to callback
     * under what. Nothing is parsed and the handler field isn't used.
     */
    public void verifySign(String encrypted, final int what, final Handler callback) {
        RequestBody postBody = RequestBody.create(encrypted, jsonMediaType);
        Request.Builder builder = new Request.Builder();
        builder.url(getVerifySignUrl());
        builder.post(postBody);
        Request request = builder.build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ChinaDriving", "Failed to request url--- ");
                if (callback != null) {
                    callback.sendEmptyMessage(199);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a 2xx reply produces a message. With a null callback, the body is still
                // read and discarded.
                if (response.isSuccessful()) {
                    String responseStr = response.body().string();
                    if (callback != null) {
                        Message msg = callback.obtainMessage(what, responseStr);
                        callback.sendMessage(msg);
                    }
                } else {
                    // Logging the body here consumes it. The exception then carries only
                    // Response.toString(), which holds the protocol, code, message and URL.
                    Log.e("ChinaDriving", "Response:" + response.body().string());
                    throw new IOException("Unexpected code: " + response );
                }
            }
        });
    }

    /**
     * lastShareTime is sent as "st" so only routes shared after it come back. A success is
     * reported as message 78.
     */
    public void getSharedGroupRoutes(long groupId, long lastShareTime) {
        Request.Builder builder = new Request.Builder();
        // For example, groupId 3 with lastShareTime 1000 gives "?gi=3&st=1000".
        builder.url(getSharedRoutes2Url() + "?gi=" + groupId +"&st=" + lastShareTime);
        Request request = builder.build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ChinaDriving", "Failed to download shared group routes  ------");
                if (handler != null) {
                    handler.sendEmptyMessage(199);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);

                String responseString = response.body().string();
                ResponseBean responseBean = null;
                try {
                    responseBean = JSON.parseObject(responseString, ResponseBean.class);
                } catch (JSONException e) {
                    Log.e("ChinaDriving", "JSONException", e);
                }
                if (handler != null) {
                    if (responseBean != null) {
                        Message msg = handler.obtainMessage(78,
                                responseBean);
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(198);
                    }
                }
            }
        });
    }

    /**
     * Only a route id of 0 is skipped, so negative ids are still sent; the detail arrives as 80.
     */
    public void getSharedRouteDetail(long groupRouteId) {
        if (groupRouteId == 0) return;
        Request.Builder builder = new Request.Builder();
        builder.url(getSharedRouteDetailUrl() + "?ri=" + groupRouteId);
        Request request = builder.build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ChinaDriving", "Failed to download SharedRouteDetail  ------");
                if (handler != null) {
                    handler.sendEmptyMessage(199);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);

                String responseString = response.body().string();
                ResponseBean responseBean = null;
                try {
                    responseBean = JSON.parseObject(responseString, ResponseBean.class);
                } catch (JSONException e) {
                    Log.e("ChinaDriving", "JSONException", e);
                }
                if (handler != null) {
                    if (responseBean != null) {
                        Message msg = handler.obtainMessage(80,
                                responseBean);
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(198);
                    }
                }
            }
        });
    }

    /**
     * start goes out as "mt": for example, route 4 with start 20 gives "?ri=4&mt=20". The parsed
     * reply arrives as 87.
     */
    public void getGroupRouteReviews(long groupRouteId, long start) {
        Request.Builder builder = new Request.Builder();
        builder.url(getSharedRouteReviewsUrl() + "?ri=" + groupRouteId +"&mt=" + start);
        Request request = builder.build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ChinaDriving", "Failed to get group route's reviews ---");
                if (handler != null) {
                    handler.sendEmptyMessage(199);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);

                String responseString = response.body().string();
                ResponseBean responseBean = null;
                try {
                    responseBean = JSON.parseObject(responseString, ResponseBean.class);
                } catch (JSONException e) {
                    Log.e("ChinaDriving", "JSONException", e);
                }
                if (handler != null) {
                    if (responseBean != null) {
                        Message msg = handler.obtainMessage(87,
                                responseBean);
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(198);
                    }
                }
            }
        });
    }

    /**
     * GET by group id only; the parsed reply arrives as 79, with the same 199 and 198 rules as the
     * other methods.
     */
    public void getStarsReviews(long groupId) {
        Request.Builder builder = new Request.Builder();
        builder.url(getStarsReviewsUrl() + "?gi=" + groupId);
        Request request = builder.build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ChinaDriving", "Failed to download stars reviews  ------");
                if (handler != null) {
                    handler.sendEmptyMessage(199);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);

                String responseString = response.body().string();
                ResponseBean responseBean = null;
                try {
                    responseBean = JSON.parseObject(responseString, ResponseBean.class);
                } catch (JSONException e) {
                    Log.e("ChinaDriving", "JSONException", e);
                }
                if (handler != null) {
                    if (responseBean != null) {
                        Message msg = handler.obtainMessage(79,
                                responseBean);
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(198);
                    }
                }
            }
        });
    }

    /**
     * Unlike the other methods, a transport failure here only logs and posts nothing, so a
     * receiver waiting for 83 can't expect a 199 from this call.
     */
    public void fetchQiniuToken() {
        String url = server("https://cr.service.example" + "/cr/jspp/qiniu/GetQiniuToken.jsp");

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // An explicit GET with no body, which is also the builder's default.
        builder.method("GET", null);

        Request request = builder.build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ChinaDriving", "Failed to get token! ", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Log.e("ChinaDriving", "Error of get token : " + response.body().string());
                    throw new IOException("Unexpected code:" + response);
                }
                try {
                    // The reply is read with org.json rather than fastjson. A missing "tk" key
                    // makes getString throw org.json.JSONException, caught below, so token keeps
                    // its previous value and no 83 is sent.
                    JSONObject json = new JSONObject(response.body().string());
                    token = json.getString("tk");
                    // The token is stored before message 83 is sent, so the receiver can call
                    // getToken() right away. With no handler set the token is only kept.
                    if (handler != null) {
                        handler.sendEmptyMessage(83);
                    }
                } catch (org.json.JSONException e) {
                    Log.e("ChinaDriving", "Exception of getting token:", e);
                }
            }
        });
    }

    /**
     * The only endpoint getter that is public, and static, so callers can build this address
     * without an instance; it still goes through server().
     */
    public static String getLeaveGroupUrl() {
        return server("https://cr.service.example/cr/jspp/leaveGroup.jsp");
    }
    /**
     * Each getter passes a fixed address through server() on every call, so a change to the
     * chinadriving.server property takes effect on the next request without caching.
     */
    private String getUploadRouteToShareUrl() {
        return server("https://cr.service.example/cr/jspp/uploadRouteToShare.jsp");
    }
    private String getUploadGroupBuildingUrl() {
        return server("https://cr.service.example/cr/jspp/uploadGroupBuilding.jsp");
    }
    private String getUploadGroupJoiningUrl() {
        return server("https://cr.service.example/cr/jspp/uploadGroupJoining.jsp");
    }
    private String getUploadGroupRouteReviewUrl() {
        return server("https://cr.service.example/cr/jspp/uploadGroupRouteReview.jsp");
    }
    private String getUploadGroupRouteStarUrl() {
        return server("https://cr.service.example/cr/jspp/uploadGroupRouteStar.jsp");
    }
    private String getUploadLivePositionUrl() {
        return server("https://cr.service.example/cr/jspp/uploadLivePosition.jsp");
    }
    private String getShareRouteWithGroupUrl() {
        return server("https://cr.service.example/cr/jspp/shareRouteWithGroup.jsp");
    }
    private String getShareMarkersToGroupUrl() {
        return server("https://cr.service.example/cr/jspp/shareMarkersToGroup.jsp");
    }
    private String getDoLiveBroadcastUrl() {
        return server("https://cr.service.example/cr/jspp/doLiveBroadcast.jsp");
    }
    private String getRenameSharedRouteUrl() {
        return server("https://cr.service.example/cr/jspp/renameSharedRoute.jsp");
    }
    private String getSharedRoutes2Url() {
        return server("https://cr.service.example/cr/jspp/getSharedRoutes2.jsp");
    }
    private String getSharedRouteReviewsUrl() {
        return server("https://cr.service.example/cr/jspp/getSharedRouteReviews.jsp");
    }
    private String getStarsReviewsUrl() {
        return server("https://cr.service.example/cr/jspp/getStarsReviews.jsp");
    }
    private String getSharedRouteDetailUrl() {
        return server("https://cr.service.example/cr/jspp/getSharedRouteDetail.jsp");
    }
    /**
     * This endpoint, like getMD5 and getPrice, sits on a different host from the rest, but
     * server() replaces the host of both groups alike, so one override points every endpoint at
     * the same base.
     */
    private String getVerifySignUrl() {
        return server("https://www.service.example/z3/jsp2/payjs/verifySign.jsp");
    }
    private String getCheckPayUrl() {
        return server("https://cr.service.example/cr/jspp/checkPay.jsp");
    }

    /**
     * Builds a GET and hands it to sendRequest, so the reply reaches the handler field as a
     * ResponseBean under what. ai is "AI" plus the app channel in upper case, so channel "abc"
     * gives "ai=AIABC"; an and af are the English app name and version resources, unencoded.
     */
    public void checkPay(int what) {
        String url = getCheckPayUrl()+"?ai=AI" + ChinaDrivingUtils.getAppChannel(context).toUpperCase()
                + "&an="+context.getString(R.string.app_name_en)
                + "&af=" + context.getString(R.string.app_version);
        sendRequest(url, null, what);
    }

    /**
     * type goes out as "do" and idx as "d", both unencoded; the parsed reply arrives as 98. The
     * debug log runs on every call, before the request.
     */
    public void doLiveBroadcast(int type, String idx) {
        Log.d("ChinaDriving", "Now start/end live broadcast---");
        Request.Builder builder = new Request.Builder();
        builder.url(getDoLiveBroadcastUrl() + "?do="+type+"&d="+idx);
        Request request = builder.build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ChinaDriving", "Failed to doLiveBroadcast");
                if (handler != null) {
                    handler.sendEmptyMessage(199);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);
                String responseString = response.body().string();
                ResponseBean responseBean = null;
                try {
                    responseBean = JSON.parseObject(responseString, ResponseBean.class);
                }catch (JSONException e) {
                    Log.e("ChinaDriving", "JSONException", e);
                }
                if (handler != null) {
                    if (responseBean != null) {
                        Message msg = handler.obtainMessage(98,
                                responseBean);
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(198);
                    }
                }
            }
        });
    }

    /**
     * Same flow as verifySign: the body is posted as given, the raw reply text goes to callback
     * under what, a transport failure posts 199, and a non-2xx status posts nothing.
     */
    public void requestMd5(String json, final int what, final Handler callback) {
        RequestBody postBody = RequestBody.create(json, jsonMediaType);
        Request.Builder builder = new Request.Builder();
        builder.url(getMd5Url());
        builder.post(postBody);
        Request request = builder.build();
        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseStr = response.body().string();
                    if (callback != null) {
                        Message msg = callback.obtainMessage(what, responseStr);
                        callback.sendMessage(msg);
                    }
                } else {
                    Log.d("ChinaDriving", "Response:" + response.body().string());
                    throw new IOException("Unexpected code: " + response );
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ChinaDriving", "Failed to request url--- ");
                if (callback != null) {
                    callback.sendEmptyMessage(199);
                }
            }
        });
    }

    public void requestMd5FromMap(Map map, int what, Handler callback) {
        // A fresh SerializeConfig is built on each call, so the snake-case naming stays out of
        // fastjson's global configuration. SerializerFeature.EMPTY adds no extra feature.
        SerializeConfig config = new SerializeConfig();
        config.propertyNamingStrategy = PropertyNamingStrategy.SnakeCase;
        String param = JSON.toJSONString(map, config, SerializerFeature.EMPTY);
        // The serialized map then takes requestMd5's path, so results and failures arrive on
        // callback just as they do there.
        requestMd5(param, what, callback);
    }

    private String getMd5Url() {
        return server("https://www.service.example/z3/jsp2/payjs/getMD5.jsp");
    }

    /**
     * GET with no body whose raw reply goes to callback under what. Unlike verifySign and
     * requestMd5, a non-2xx status throws without logging the body.
     */
    public void requestPrice(final int what, final Handler callback) {
        Request.Builder builder = new Request.Builder();
        builder.url(getPriceUrl());
        Request request = builder.build();
        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseStr = response.body().string();
                    if (callback != null) {
                        Message msg = callback.obtainMessage(what, responseStr);
                        callback.sendMessage(msg);
                    }
                } else {
                    throw new IOException("Unexpected code " + response);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ChinaDriving", "Failed to request url--- ");
                if (callback != null) {
                    callback.sendEmptyMessage(199);
                }
            }
        });
    }
    private String getPriceUrl() {
        // server() sees only the fixed part ending in "?an=". The English app name is appended
        // afterward, outside server() and without URLEncoder.
        return server("https://www.service.example/z3/jsp2/payjs/getPrice.jsp?an=")+context.getString(R.string.app_name_en);
    }

    /**
     * Serializes the map as requestMd5FromMap does and posts it to the /api/native endpoint. The
     * raw reply text goes to callback under what, and a non-2xx status logs the body and then
     * throws, so callback gets nothing for it.
     */
    public void postPayNative(Map map, final int what, final Handler callback) {
        SerializeConfig config = new SerializeConfig();
        config.propertyNamingStrategy = PropertyNamingStrategy.SnakeCase;
        String json = JSON.toJSONString(map, config, SerializerFeature.EMPTY);
        // This address also passes through server(), so the override redirects this endpoint on
        // its own host to the same base as the rest.
        String url = server("https://payjs.cn/api/native");
        RequestBody postBody = RequestBody.create(json, jsonMediaType);
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Content-Type", "application/json");
        builder.url(url);
        builder.post(postBody);
        Request request = builder.build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ChinaDriving", "Failed to request url--- ");
                if (callback != null) {
                    callback.sendEmptyMessage(199);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Log.d("ChinaDriving", "Response:" + response.body().string());
                    throw new IOException("Unexpected code: " + response);
                }

                String responseStr = response.body().string();
                if (callback != null) {
                    Message msg = callback.obtainMessage(what, responseStr);
                    callback.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Returns the last token stored by fetchQiniuToken, or null before the first success. The
     * field is written on an OkHttp thread, so read it only after message 83 has arrived.
     */
    public String getToken() {
        return token;
    }
}
