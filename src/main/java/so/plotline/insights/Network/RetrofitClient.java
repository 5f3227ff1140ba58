package so.plotline.insights.Network;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import so.plotline.insights.Plotline;

/**
 * Builds the Retrofit clients for ApiService. The base URL is Plotline's endpoint as it is at
 * call time; a client is reused only while the endpoint stays the same. String bodies go out as
 * they are (scalars converter), responses come back as raw ResponseBody.
 */
public class RetrofitClient {
    private static final OkHttpClient apiHttpClient = new OkHttpClient();
    // Page images and their registration are larger than the other calls, so this one waits longer.
    private static final OkHttpClient uploadHttpClient = apiHttpClient.newBuilder()
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
    private static Retrofit apiClient;
    private static Retrofit uploadClient;

    public static synchronized Retrofit getApiClient() {
        apiClient = forEndpoint(apiClient, apiHttpClient);
        return apiClient;
    }

    public static synchronized Retrofit getUploadClient() {
        uploadClient = forEndpoint(uploadClient, uploadHttpClient);
        return uploadClient;
    }

    private static Retrofit forEndpoint(Retrofit current, OkHttpClient httpClient) {
        String endpoint = Plotline.getInstance().getEndpoint();
        // Paths are relative, so the base URL must end with a slash to keep any path it has.
        HttpUrl baseUrl = HttpUrl.get(endpoint.endsWith("/") ? endpoint : endpoint + "/");
        if (current != null && current.baseUrl().equals(baseUrl)) {
            return current;
        }
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
    }
}
