/*
 * Checks under Robolectric that two fixed resource numbers still resolve to a string and a view
 * with the expected entry names.
 */
package pl.draterel.store_logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    /** The numbers that unnamed.StringIds and unnamed.ViewIds hold resolve to the resources of those names. */
    @Test
    public void pinnedStringAndViewIdsResolve() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("Store Logger", activity.getString(2131886206));
        assertEquals("app_name", activity.getResources().getResourceEntryName(2131886206));
        // The view number can only be found once activity_start is inflated, because findViewById
        // searches the content view.
        activity.setContentView(R.layout.activity_start);
        View version = activity.findViewById(2131297001);
        assertTrue(version instanceof TextView);
        // Checking the entry name ties the number to the name, not just to any TextView.
        assertEquals("textViewStartVersion", activity.getResources().getResourceEntryName(2131297001));
    }
}
