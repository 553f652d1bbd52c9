/*
 * Runs each launcher-listed screen through the same user-level checks under Robolectric, one
 * parameterized run per screen name. The setup starts Host, opens the launcher, taps the screen's
 * entry and builds the screen from the resulting intent, so every test starts on a live screen
 * with its track titles loaded. Tests drive clicks, context items and options items, then read
 * Host.audioService, registered receivers, menus, dialogs and started intents. Each action is
 * followed by Host.run before any assertion, and the setup calls Host.start before anything else.
 */
package com.sytabex.musikpopsunda;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every screen that the launcher lists, opened from the launcher as a user would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Builds the runs from the manifest text, so a screen added there gets tested without editing
     * this class; the path is relative, so tests must run from the module directory, and if
     * nothing matches there are no runs at all.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        List<Object[]> screens = new ArrayList<>();
        // Matches only relative names of the form ".Audio" plus digits; for android:name=".Audio3"
        // group 1 is "Audio3", which also becomes the run name through "{0}".
        Matcher m = Pattern.compile("<activity\\s+android:name=\"\\.(Audio\\d+)\"")
                .matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8"));
        while (m.find()) {
            screens.add(new Object[]{m.group(1)});
        }
        return screens;
    }

    private final String screen;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private String[] titles;

    public ScreensTest(String screen) {
        this.screen = screen;
    }

    /**
     * Looks resources up by name because each screen has its own per-screen arrays; getIdentifier
     * gives 0 when no such resource exists.
     */
    private int res(String type, String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, type, "com.sytabex.musikpopsunda");
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        Host.start();
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        // The launcher must produce an intent for exactly this screen's class; the screen is then
        // built from that intent so whatever the launcher put in it reaches the screen.
        Intent intent = Host.tap(launcher, screen);
        assertEquals("com.sytabex.musikpopsunda." + screen, intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        Host.run();
        // For the run "Audio3" this reads the array "Audio3_track_titles"; every test compares
        // against it.
        titles = activity.getResources().getStringArray(res("array", screen + "_track_titles"));
    }

    private RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        Host.run();
    }

    /**
     * The menu item's id is the index and its group selects the action; in these tests index is
     * the track position, with group 6 for track info, 4 for share and 1 for ringtone.
     */
    private boolean contextItem(int group, int index) throws Exception {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        boolean handled = activity.onContextItemSelected(item);
        Host.run();
        return handled;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Needs at least two titles, since next must land on titles[1] and prev must return to
     * titles[0].
     */
    @Test
    public void listsItsTracksAndPlaysATappedOne() throws Exception {
        RecyclerView recycler = recycler();
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.run();
        assertTrue(Host.audioService.isPlaying());
        assertEquals(titles[0], Host.audioService.getCurrentItem().title);
        assertEquals(titles[0], text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(Host.audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals(titles[1], Host.audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles[0], Host.audioService.getCurrentItem().title);
        // Stop is reached only through the options menu, so it is sent as a menu item.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Host.run();
        assertTrue(Host.audioService.isStopped());
    }

    @Test
    public void receiversTakeOnlyThisAppsBroadcasts() {
        // Another app's STATE_CHANGED with an unknown state would crash the screen.
        List<ShadowApplication.Wrapper> receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers();
        // At least three receivers must exist, and each must carry the not-exported flag, which
        // AppUtils.registerAppReceiver sets only on its API 33 path.
        assertTrue(receivers.size() >= 3);
        for (ShadowApplication.Wrapper receiver : receivers) {
            assertTrue(receiver.broadcastReceiver.toString(), (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
        }
    }

    @Test
    public void shuffleAndRepeatChangeAndPersist() throws Exception {
        // One click each turns shuffle on and repeat to single; recreate then shows whether both
        // survive a new activity.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        controller.recreate();
        activity = controller.get();
        Host.run();
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        // Called by hand so the checked states are refreshed from the recreated screen before they
        // are read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoShowsTheDialog() throws Exception {
        assertTrue(contextItem(6, 0));
        // Polls up to 100 times, 20 ms apart, until the latest dialog is the AlertDialog, because
        // the info may arrive after a progress dialog.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
            Thread.sleep(20);
            Host.run();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = (TextView) dialog.findViewById(R.id.title_text);
        assertEquals(titles[0], title.getText().toString());
    }

    @Test
    public void trackInfoProgressOutlivesARecreationBeforeThePlaylistComes() throws Exception {
        // The lookup never ends, so the progress dialog (3) is up when the screen is recreated, and
        // the screen's manager is loading, so the new screen has no playlist when the dialog comes back.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        assertTrue(contextItem(6, 0));
        Class<? extends Service> manager = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager").asSubclass(Service.class);
        // Finds the status setter by its single PlaylistStatus parameter rather than by name, and
        // invokes every such method with LOADING on a freshly created manager.
        for (Method setStatus : manager.getDeclaredMethods()) {
            if (setStatus.getParameterCount() == 1 && setStatus.getParameterTypes()[0] == PlaylistStatus.class) {
                setStatus.setAccessible(true);
                setStatus.invoke(Robolectric.buildService(manager).create().get(), PlaylistStatus.LOADING);
            }
        }
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // A device keeps a managed dialog that shows in the saved state; Robolectric's showDialog doesn't.
        Bundle dialogs = new Bundle();
        // Writes dialog 3 and its saved state under the keys an Activity uses for managed dialogs,
        // so the restore below sees it as showing.
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
        saved.putBundle("android:savedDialogs", dialogs);
        controller.pause().stop().destroy();
        // Restores a new screen of the same class and intent from the bundle; the dialog must be
        // showing again even though no playlist has arrived.
        activity = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(saved).get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shareSendsListeningToTheTitle() throws Exception {
        assertTrue(contextItem(4, 1));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing track 1 must send the listening_to text formatted with titles[1].
        assertEquals(activity.getString(R.string.listening_to, titles[1]), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsATrackAsRingtone() throws Exception {
        // Sets up everything a ringtone write needs: mounted storage, both permissions, the
        // WRITE_SETTINGS app op so canWrite is true, and a fake provider for the "media"
        // authority.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        android.app.AppOpsManager appOps = activity.getSystemService(android.app.AppOpsManager.class);
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        assertTrue(android.provider.Settings.System.canWrite(activity));
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
        // Group 1 at index 0 sets the first track; success shows as a non-null default ringtone
        // URI.
        assertTrue(contextItem(1, 0));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }
}
