/*
 * Retrofit builds the implementation of these declarations at runtime, and each method only yields
 * an unexecuted Call, so nothing reaches the network until the caller runs execute or enqueue on
 * it. The paths have no leading slash, so they are appended to the base URL that RetrofitClient
 * ends with a slash, and a path in the endpoint such as /v1 is kept.
 */
package so.plotline.insights.Network;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * The backend calls. Each one POSTs a JSON text body to a path relative to the endpoint with the
 * common headers of InsightsApi.buildHeaders, and hands back the raw response body.
 */
public interface ApiService {
    /**
     * Sets the request's media type: Retrofit puts this type on the String body in place of the
     * text/plain one the scalars converter would give it.
     */
    String JSON = "Content-Type: application/json";

    @Headers(JSON) @POST("init")
    Call<ResponseBody> init(@HeaderMap Map<String, String> headers, @Body String body);

    @Headers(JSON) @POST("registerEvent")
    Call<ResponseBody> registerEvent(@HeaderMap Map<String, String> headers, @Body String body);

    @Headers(JSON) @POST("sendAttributes")
    Call<ResponseBody> sendAttributes(@HeaderMap Map<String, String> headers, @Body String body);

    /**
     * A Call can be run only once, so sending the same request again needs a fresh call from this
     * method.
     */
    @Headers(JSON) @POST("sendAnswer")
    Call<ResponseBody> sendAnswer(@HeaderMap Map<String, String> headers, @Body String body);

    // A null token leaves the header out.
    @Headers(JSON) @POST("getSignedUrl")
    Call<ResponseBody> getSignedUrl(@HeaderMap Map<String, String> headers,
                                    @Header("test-user-token") String testUserToken, @Body String body);

    @Headers(JSON) @POST("registerPage")
    Call<ResponseBody> registerPage(@HeaderMap Map<String, String> headers, @Body String body);

    @Headers(JSON) @POST("getTriggeredCampaigns")
    Call<ResponseBody> getTriggeredCampaigns(@HeaderMap Map<String, String> headers, @Body String body);

    @Headers(JSON) @POST("sendFlowAction")
    Call<ResponseBody> sendFlowAction(@HeaderMap Map<String, String> headers, @Body String body);

    @Headers(JSON) @POST("sendEvents")
    Call<ResponseBody> sendEvents(@HeaderMap Map<String, String> headers, @Body String body);

    @Headers(JSON) @POST("registerPushToken")
    Call<ResponseBody> registerPushToken(@HeaderMap Map<String, String> headers, @Body String body);

    @Headers(JSON) @POST("sendNotificationPermission")
    Call<ResponseBody> sendNotificationPermission(@HeaderMap Map<String, String> headers, @Body String body);

    @Headers(JSON) @POST("sendNotificationEvent")
    Call<ResponseBody> sendNotificationEvent(@HeaderMap Map<String, String> headers, @Body String body);

    @Headers(JSON) @POST("removePageCaptureUser")
    Call<ResponseBody> removePageCaptureUser(@HeaderMap Map<String, String> headers, @Body String body);

    @Headers(JSON) @POST("updateFeatureFlags")
    Call<ResponseBody> updateFeatureFlags(@HeaderMap Map<String, String> headers, @Body String body);
}
