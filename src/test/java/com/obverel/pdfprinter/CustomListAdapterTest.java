/*
 * Checks that CustomListAdapter shows each ListModel row with its status text and an icon that
 * depends on the status: the error icon for an error status and the done icon for "Completed.".
 */
package com.obverel.pdfprinter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CustomListAdapterTest {

    @Test
    public void rowsShowStatusWithErrorOrDoneIcon() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<ListModel> rows = new ArrayList<>();
        for (String status : new String[]{"Error: Attempt 1 failed.", "Completed."}) {
            ListModel row = new ListModel();
            row.setStatus(status);
            rows.add(row);
        }
        // A plain Activity is enough as host; the adapter also gets its resources for the icons.
        CustomListAdapter adapter = new CustomListAdapter(activity, rows, activity.getResources());
        ListView list = new ListView(activity);
        int[] icons = {R.drawable.ic_error_black_24dp, R.drawable.ic_done_black_24dp};
        for (int i = 0; i < rows.size(); i++) {
            // No view is given for reuse, so each call builds a new row; the ListView serves only
            // as parent.
            View row = adapter.getView(i, null, list);
            assertEquals(rows.get(i).getStatus(), ((TextView) row.findViewById(R.id.text1)).getText().toString());
            ImageView image = row.findViewById(R.id.image1);
            // Robolectric records which resource a drawable came from, so the icon is compared by
            // its id.
            assertEquals(icons[i], shadowOf(image.getDrawable()).getCreatedFromResId());
        }
    }
}
