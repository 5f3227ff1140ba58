/*
 * Sends one flow action through InsightsApi to the mock server from SdkTestBase and checks the
 * recorded HTTP request. The endpoint, API key and locale are set on the Plotline singleton first,
 * so the headers can be compared with them. The asserts cover the method, the path joined under an
 * endpoint that has its own path, the api-key, locale and device-id headers, the JSON content
 * type, and the body fields.
 */
package so.plotline.insights.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import so.plotline.insights.Plotline;
import so.plotline.insights.SdkTestBase;

@RunWith(RobolectricTestRunner.class)
public class InsightsApiTest extends SdkTestBase {

  @Test
  public void flowActionIsPostedUnderTheEndpointPathWithTheCommonHeaders() throws Exception {
    // an endpoint with a path of its own: the call's path is added below it
    Plotline.getInstance().setEndpoint(server.url("/v1").toString());
    Plotline.getInstance().setApiKey("k1");
    Plotline.setLocale(app, "de");

    // The first five strings map in order to flowId, stepId, journeyId, actionType and action, and
    // true becomes isCompleted.
    InsightsApi.sendFlowAction("f1", "s1", "j1", "click", "tap", true, "", "END", null);

    // Both lookups find the recorded request by the call name; bodyOf returns its body parsed as
    // JSON.
    JSONObject body = bodyOf("sendFlowAction");
    RecordedRequest request = find("sendFlowAction");
    assertEquals("POST", request.getMethod());
    // "/v1" plus "/sendFlowAction": the call's path is appended to the endpoint path rather than
    // replacing it.
    assertEquals("/v1/sendFlowAction", request.getPath());
    assertEquals("k1", request.getHeader("api-key"));
    assertEquals("de", request.getHeader("locale"));
    assertEquals(Plotline.getInstance().getIdentityManager().getDeviceId(), request.getHeader("device-id"));
    // startsWith leaves room for a parameter such as a charset after the media type.
    assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
    assertEquals("f1", body.getString("flowId"));
    assertEquals("s1", body.getString("stepId"));
    assertEquals("j1", body.getString("journeyId"));
    assertEquals("click", body.getString("actionType"));
    assertEquals("tap", body.getString("action"));
    assertTrue(body.getBoolean("isCompleted"));
    // an empty optional value is left out, not sent empty
    assertFalse(body.has("actionProperties"));
  }
}
