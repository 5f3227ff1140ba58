/*
 * Checks JsonUtils.isFragmentEmpty on a DialogFragment whose getView returns a bare FrameLayout,
 * so no activity or fragment manager is needed. The fragment is empty with no children and stops
 * being empty once a tagged view is laid out at 100 by 50 and added.
 */
package so.plotline.insights.Helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import androidx.fragment.app.DialogFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

  @Test
  public void aDialogFragmentIsEmptyOnlyWithoutScannableElements() {
    FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
    DialogFragment dialog = new DialogFragment() {
      @Override
      public View getView() {
        return root;
      }
    };
    assertTrue(JsonUtils.isFragmentEmpty(dialog));
    View tagged = new View(root.getContext());
    tagged.setTag("buy");
    tagged.layout(0, 0, 100, 50);
    root.addView(tagged);
    assertFalse(JsonUtils.isFragmentEmpty(dialog));
  }
}
