/*
 * Checks that FlowStep and Layout turn campaign JSON into their fields, and how a failure passes
 * upward through the tree. The step helper splices a layout object into the STEP template, so each
 * test varies only the layout while the step keys stay fixed. The asserts read parsed values under
 * field names that differ from the JSON keys, such as closeColor for closeButtonColor or
 * action.type for effect. The second test shows that a failing child or style makes the node and
 * its step invalid, while a malformed onAction is tolerated.
 */
package so.plotline.insights.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutParsingTest {
  /**
   * The literal LAYOUT marks where a layout object is spliced in, so it must appear exactly once.
   * Removing delay from this otherwise valid template is what makes the last step in the second
   * test invalid.
   */
  private static final String STEP =
      "{\"stepId\":\"s1\",\"stepType\":\"MODAL\",\"triggerEvents\":[\"go\"],\"clientElementId\":null,"
          + "\"delay\":0,\"dismissAfter\":0,\"showBackdrop\":true,\"backdropColor\":\"#80000000\","
          + "\"showCloseButton\":true,\"closeButtonColor\":\"#333333\",\"closeButtonSize\":20,"
          + "\"position\":\"BOTTOM\",\"transitionIn\":\"FADE\",\"transitionOut\":\"FADE\",\"arrowHeight\":10,"
          + "\"arrowWidth\":16,\"showAnimation\":false,\"layout\":LAYOUT}";
  /**
   * The onAction object carries effect, target, platform and the dismiss flag, which the first
   * test reads back as action.type, action.value, action.data and action.shouldDismiss.
   */
  private static final String BUTTON =
      "{\"layoutType\":\"BUTTON\",\"padding\":[8,16,8,16],\"value\":\"OK\",\"layoutWeight\":2,"
          + "\"styles\":{\"bgColor\":\"#1565C0\",\"fontColor\":\"#FFFFFF\",\"borderRadius\":8,\"fontSize\":16},"
          + "\"onAction\":{\"action\":\"ok\",\"effect\":\"REDIRECT\",\"target\":\"app://home\","
          + "\"platform\":\"ANDROID\",\"requireDismiss\":true,\"isDismissed\":false}}";

  /**
   * The placeholder is replaced before parsing, so the layout text must be valid JSON by itself; a
   * parse error surfaces as the thrown exception.
   */
  private static FlowStep step(String layout) throws Exception {
    return new FlowStep(new JSONObject(STEP.replace("LAYOUT", layout)));
  }

  @Test
  public void stepWithLayoutTreeIsReadThroughTheViewBuildersNames() throws Exception {
    // The root has a fixed width of 300, a bgImage ending in .json, and two children in order: a
    // TEXT node, then BUTTON.
    FlowStep step = step("{\"layoutType\":\"CONTAINER\",\"padding\":[16,16,16,16],\"width\":300,"
        + "\"layoutDirection\":\"VERTICAL\",\"styles\":{\"bgColor\":\"#FFFFFF\",\"borderRadius\":12,"
        + "\"bgImage\":\"anim.json\"},\"layouts\":[{\"layoutType\":\"TEXT\",\"padding\":[4,4,4,4],"
        + "\"value\":\"Hello\"}," + BUTTON + "]}");

    assertTrue(step.valid);
    // The JSON value is null, yet the field holds an empty string rather than null.
    assertEquals("", step.clientElementId); // JSON null
    assertEquals("#333333", step.closeColor);
    assertEquals(20, (int) step.closeSize);
    // No key for close padding is sent, so the expected 8 is a default.
    assertEquals(8, (int) step.closePadding);
    Layout root = step.layout;
    assertEquals("CONTAINER", root.layoutType);
    assertEquals(300f, root.width, 0f);
    assertEquals("#FFFFFF", root.styles.bgColor);
    assertEquals(12, (int) root.styles.borderRadius);
    // No bgType key is sent; the expected LOTTIE follows from the bgImage value anim.json.
    assertEquals("LOTTIE", root.styles.bgType);
    assertEquals(2, root.layouts.size());
    assertEquals("Hello", root.layouts.get(0).value);
    assertEquals("NONE", root.layouts.get(0).action.type); // no onAction: no click reported
    assertEquals("", root.layouts.get(0).action.name);
    assertNull(root.layouts.get(0).action.shouldDismiss);
    Layout button = root.layouts.get(1);
    assertEquals(2, (int) button.weight);
    assertEquals(16f, button.styles.fontSize, 0f);
    // Index 1 is the second entry of the padding array [8,16,8,16].
    assertEquals(16f, button.padding[1], 0f);
    assertEquals("ok", button.action.name);
    assertEquals("REDIRECT", button.action.type);
    assertEquals("app://home", button.action.value);
    // The platform key ends up in action.data.
    assertEquals("ANDROID", button.action.data);
    assertEquals(true, button.action.shouldDismiss);
    assertEquals(false, button.action.shouldComplete);
  }

  @Test
  public void aFailingPartInvalidatesTheLayoutAndTheStep() throws Exception {
    // a child without the required padding invalidates its parent, and the parent's step
    Layout noPadding = new Layout(new JSONObject("{\"layoutType\":\"CONTAINER\",\"padding\":[0,0,0,0],"
        + "\"layouts\":[{\"layoutType\":\"TEXT\"}]}"));
    // The child has no padding key, so it fails and the container fails with it, even though the
    // container's own padding is present.
    assertFalse(noPadding.valid);
    // The same rule seen through a step: an empty child object turns the step's valid flag off.
    assertFalse(step("{\"layoutType\":\"CONTAINER\",\"padding\":[0,0,0,0],\"layouts\":[{}]}").valid);
    // styles that fail to parse invalidate the node
    assertFalse(new Layout(new JSONObject(
        "{\"padding\":[0,0,0,0],\"styles\":{\"shouldAnimate\":\"yes\"}}")).valid);
    // a malformed onAction keeps the default action and the node stays valid
    Layout badAction = new Layout(new JSONObject("{\"padding\":[0,0,0,0],\"onAction\":\"tap\"}"));
    // Here onAction is a plain string instead of an object.
    assertTrue(badAction.valid);
    assertEquals("NONE", badAction.action.type);
    // a step missing a required key is invalid
    JSONObject noDelay = new JSONObject(STEP.replace("LAYOUT", "{\"padding\":[0,0,0,0]}"));
    // Only delay is removed, so the failure can be traced to that one key.
    noDelay.remove("delay");
    assertFalse(new FlowStep(noDelay).valid);
  }
}
