/*
 * Takes the reply to the signed-URL request and chains the real upload. It reads the upload url
 * from that reply and streams the local image file there with an HTTP PUT on the long-timeout
 * upload client. Only a 2xx answer passes the same data object on. An empty reply, bad JSON, a bad
 * url or a failed or rejected PUT is logged, and the callback is then not called.
 */
package so.plotline.insights.Network;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * Second step of a page image upload. The signed-URL reply is {"data": {"url": String}}; the
 * image file is PUT to that url and, once stored, the data object goes to the callback, which
 * registers the page under the url.
 */
public class ImageUploadCallback implements Callback<ResponseBody> {
    /**
     * Path of the cached capture; OkHttp reads the file only while writing the request body, so
     * the file must still exist at that point.
     */
    private final String imageFilePath;
    private final ConfigCallback callback;

    public ImageUploadCallback(String imageFilePath, ConfigCallback callback) {
        this.imageFilePath = imageFilePath;
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        try {
            // An HTTP error status leaves body() null, so that case is logged from the error body
            // and ends here.
            if (response.body() == null) {
                if (response.errorBody() != null) {
                    InsightsApi.logError("Signed URL API", response.errorBody().string());
                }
                return;
            }
            final JSONObject data = new JSONObject(response.body().string()).getJSONObject("data");
            // Guessed from the extension, e.g. a .jpg path gives image/jpeg; an unknown extension
            // falls back to the generic binary type.
            String contentType = URLConnection.guessContentTypeFromName(imageFilePath);
            RequestBody image = RequestBody.create(
                    MediaType.parse(contentType != null ? contentType : "application/octet-stream"),
                    new File(imageFilePath));
            // A malformed url makes this throw IllegalArgumentException, which the catch below
            // covers.
            Request upload = new Request.Builder().url(data.getString("url")).put(image).build();
            // Sent off the main thread by OkHttp; the callback is told on OkHttp's thread.
            RetrofitClient.getUploadClient().callFactory().newCall(upload).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call uploadCall, IOException e) {
                    InsightsApi.logError("Image Upload", e.toString());
                }

                @Override
                public void onResponse(okhttp3.Call uploadCall, okhttp3.Response uploadResponse) {
                    // Only the status is needed, so the body is closed first to release the
                    // connection; code and isSuccessful can still be read after close.
                    uploadResponse.close();
                    if (!uploadResponse.isSuccessful()) {
                        InsightsApi.logError("Image Upload", "HTTP " + uploadResponse.code());
                    } else if (callback != null) {
                        callback.onConfigReceived(data);
                    }
                }
            });
        } catch (IOException | JSONException | IllegalArgumentException e) {
            InsightsApi.logError("Signed URL API", e.toString());
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        InsightsApi.logError("Signed URL API", String.valueOf(t));
    }
}
