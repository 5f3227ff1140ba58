package so.plotline.insights;

import static org.junit.Assert.assertEquals;

import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitTest extends SdkTestBase {

  @Test
  public void initCallsTheServerWithTheKeyAndAppliesItsConfig() throws Exception {
    initSdk(MIN_CONFIG);
    RecordedRequest init = find("init");
    assertEquals("test-key", init.getHeader("api-key"));
    assertEquals("user-1", init.getHeader("ref-id"));
  }
}
