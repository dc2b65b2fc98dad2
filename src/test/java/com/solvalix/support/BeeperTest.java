/*
 * Opens BeeperActivity directly and checks its two sound choosers. Picking a list item plays the
 * matching wav asset. Confirming stores the choice in default preferences and renames the button.
 * Item 0 drops the player. The help menu item starts a view intent. MediaPlayer runs on
 * Robolectric's shadow, so the test first makes asset sources distinguishable and playable. pick
 * and confirm split a choice into two steps so playback can be inspected while the dialog is still
 * open.
 */
package com.solvalix.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Reminder sounds: the library screen started directly.
 */
@RunWith(RobolectricTestRunner.class)
public class BeeperTest {

    /** Opens the sound list of a button and picks an item; returns the list, still open. */
    static AlertDialog pick(android.widget.Button button, int item) {
        button.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Position and id are both the item number, and no item view is passed.
        list.performItemClick(null, item, item);
        return dialog;
    }

    static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button applies the choice; idling then runs whatever it posted.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void choosesPlaysAndStoresSounds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A data source from an asset's descriptor is named by its offset in the package, which
        // tells the assets apart; every source is playable.
        DataSource.setFileDescriptorTransform((fd, offset) -> "at " + offset);
        // Duration 100 ms and no preparation delay, for every source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));

        BeeperActivity screen = Robolectric.buildActivity(BeeperActivity.class,
                new Intent(app, BeeperActivity.class)).setup().get();
        // The default captions before any choice are "Sound 1" and "Sound 10".
        assertEquals("Sound 1", screen.button1.getText().toString());
        assertEquals("Sound 10", screen.button2.getText().toString());

        AlertDialog list = pick(screen.button1, 5);
        // Item 5 maps to the zero-padded asset bpr05.wav. Its start offset is what the transform
        // turned into a source name, so equality proves this exact asset was loaded.
        long offset = app.getAssets().openFd("bpr05.wav").getStartOffset();
        assertEquals(DataSource.toDataSource("at " + offset), shadowOf(screen.player).getDataSource());
        // Playback starts on the pick itself, before confirming.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(screen.player).getState());
        confirm(list);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The choice is stored as a string under bpr1, and the second button stores under bpr2.
        assertEquals("5", prefs.getString("bpr1", null));
        assertEquals("Sound 5", screen.button1.getText().toString());

        confirm(pick(screen.button2, 0));
        // Item 0 leaves the player null, stores "0" and shows the noSound caption.
        assertNull(screen.player);
        assertEquals("0", prefs.getString("bpr2", null));
        assertEquals(app.getString(StringResources.noSound), screen.button2.getText().toString());

        shadowOf(screen).clickMenuItem(ViewIds.helpItem);
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://vendor.example/a168.htm", help.getDataString());
    }
}
