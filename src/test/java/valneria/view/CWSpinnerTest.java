/*
 * Checks how CWSpinner selects entries and reports them to its OnItemSelectedListener. Selections
 * made in edit mode move the position without calling the listener, and -1 is ignored. A click
 * opens a list dialog with the adapter's rows plus a trailing add entry. Picking that entry
 * reports -1 while the shown selection stays, restoreSelection keeps that selection without a new
 * report, and picking a real row both selects it and reports it.
 */
package valneria.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import valneria.summary.IconSpinnerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CWSpinnerTest {

    @Test
    public void addEntryReportsMinusOneAndKeepsTheSelection() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CWSpinner spinner = new CWSpinner(activity, null);
        // Setting the spinner as the content view lets it take part in layout, which the first
        // silent selection must come before.
        activity.setContentView(spinner);
        spinner.setDialogText("Category", "+ Add category");
        spinner.setAdapter(new IconSpinnerAdapter(activity, Arrays.asList("Food", "Bus", "Rent"),
                Arrays.asList(0, 0, 0)));
        final List<Integer> picked = new ArrayList<>();
        // Every reported position is collected, so silent selections can be told apart from
        // reported ones.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                picked.add(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Edit mode selects the record's entry at once and silently, the first entry too, before
        // the first layout; -1 (no match) is ignored.
        spinner.selectItem(0, true);
        ShadowLooper.idleMainLooper();
        spinner.selectItem(1, true);
        assertEquals(1, spinner.getSelectedItemPosition());
        spinner.selectItem(-1, true);
        ShadowLooper.idleMainLooper();
        assertEquals(1, spinner.getSelectedItemPosition());
        assertEquals(0, picked.size());

        spinner.performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The three rows and the "add" entry.
        assertEquals(4, choices.getAdapter().getCount());
        // Position 3 is the add entry, placed after the three rows at 0 to 2.
        choices.performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();
        // Only -1 was reported, and the spinner still shows position 1.
        assertEquals(Arrays.asList(-1), picked);
        assertEquals(1, spinner.getSelectedItemPosition());

        // After an "add" that added nothing the selection stays and nothing is reported.
        spinner.restoreSelection();
        ShadowLooper.idleMainLooper();
        assertEquals(1, spinner.getSelectedItemPosition());
        assertEquals(1, picked.size());

        // A real row is selected and reported.
        spinner.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        // Row 2 is the last position reported and also becomes the selection.
        assertEquals(2, (int) picked.get(picked.size() - 1));
        assertEquals(2, spinner.getSelectedItemPosition());
    }
}
