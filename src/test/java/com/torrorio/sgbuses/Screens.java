package com.torrorio.sgbuses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torrorio.sgbuses.stubs.ArrivalTimeServer;

import java.io.IOException;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Drives screens as a user does: taps, long presses, quick actions and the screen each opens. */
class Screens {
    /**
     * Shared by every launch and created once, so its port stays the same across tests.
     */
    private static ArrivalTimeServer arrivals;

    /** Launches SGBuses, which installs the bundled database, with arrival times from the stand-in. */
    static SGBuses launch() {
        try {
            if (arrivals == null) {
                arrivals = new ArrivalTimeServer(Clock.systemUTC());
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Set on every launch because the URL field is static and shared by all screens.
        Element.arrivalTimeServiceURL = arrivals.baseURL();
        return Robolectric.buildActivity(SGBuses.class).setup().get();
    }

    /** Runs the main looper until the condition holds, for work that other threads finish. */
    static void waitFor(BooleanSupplier condition) {
        // At most 250 rounds of 20 ms, about five seconds, before giving up.
        for (int wait = 0; wait < 250 && !condition.getAsBoolean(); wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle and check, so work that ends during the final sleep still counts; otherwise
        // the test fails with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Opens the screen that the intent names or that the manifest resolves it to. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        // Intents without a class, such as ACTION_SEARCH, are resolved through the manifest.
        ResolveInfo target = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("nothing answers " + intent, target);
        try {
            Class<T> type = (Class<T>) Class.forName(target.activityInfo.name);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the screen that the given one started last. */
    static <T extends Activity> T openNext(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        return open(intent);
    }

    /** The stop id of the first pin on the map that the screen opened last. */
    static String mapStop(Activity from) {
        Intent map = shadowOf(from).getNextStartedActivity();
        assertEquals(MapViewController.class.getName(), map.getComponent().getClassName());
        return (String) ((Map) ((List) ((Map) map.getSerializableExtra("data")).get("pois")).get(0)).get("real_stop_id");
    }

    static View row(ListActivity screen, int position) {
        ListView list = screen.getListView();
        shadowOf(Looper.getMainLooper()).idle();
        // The list has no window, so it is measured and laid out by hand to create its row views;
        // 4000 px is tall enough for every row these tests read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Children are counted from the first visible row, not from the start of the adapter.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int count(ListActivity screen) {
        return screen.getListAdapter().getCount();
    }

    static void tap(ListActivity screen, int position) {
        ListView list = screen.getListView();
        // The position doubles as the row id.
        list.performItemClick(row(screen, position), position, position);
    }

    static void longPress(ListActivity screen, int position) {
        ListView list = screen.getListView();
        // Calls the long-press listener directly, as a long press on the row would.
        list.getOnItemLongClickListener().onItemLongClick(list, row(screen, position), position, position);
    }

    /** Taps the quick-action item with this title in the popup shown last. */
    static void tapAction(String title) {
        PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no quick action shown", popup);
        // Quick-action items are TextViews inside the first child of the popup's content.
        ViewGroup track = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
        for (int i = 0; i < track.getChildCount(); i++) {
            TextView item = (TextView) track.getChildAt(i);
            if (item.getText().toString().equals(title)) {
                item.performClick();
                // Lets whatever the item started run before returning.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no quick action " + title);
    }
}
