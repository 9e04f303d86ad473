package com.meldetor.radroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import station.StandInStation;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void openingTheAppListsTheStoredStations() {
        StationStore.save(app, null, Arrays.asList(new Station("Jazz", "http://jazz", BufferProfile.LARGE, 128)));
        MainActivity activity = launch();
        assertEquals(Arrays.asList("Jazz [128 kbps] (Large)"), shown(activity));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void importingAPlaylistStoresAndListsItsStationsAndAReimportMerges() throws IOException {
        MainActivity activity = launch();
        Uri playlist = importPlaylist(activity, "#EXTM3U\n#EXTINF:-1,Jazz\nhttp://jazz\n"
                + "#EXTINF:-1,Rock\nhttp://rock\n\nhttp://pop\n");
        assertEquals(Arrays.asList("Jazz", "Rock", "Station 3"), shown(activity));
        assertEquals(playlist, StationStore.loadPlaylistUri(app));

        StationStore.setBufferProfile(app, "http://jazz", BufferProfile.HUGE);
        StationStore.setObservedBitrate(app, "http://jazz", 128);
        importPlaylist(activity, "#EXTINF:-1,Smooth Jazz\nhttp://jazz\n#EXTINF:-1,Pop\nhttp://pop\n");
        assertEquals(Arrays.asList("Smooth Jazz [128 kbps] (Huge)", "Pop"), shown(activity));
    }

    @Test
    public void aCancelledPickOrAPlaylistWithoutUrlsChangesNothing() throws IOException {
        MainActivity activity = launch();
        Uri playlist = importPlaylist(activity, "#EXTINF:-1,Jazz\nhttp://jazz\n");
        clickOpenPlaylist(activity);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        importPlaylist(activity, "#EXTM3U\n#EXTINF:-1,Nothing\n");
        assertEquals(Arrays.asList("Jazz"), shown(activity));
        assertEquals(playlist, StationStore.loadPlaylistUri(app));
    }

    /**
     * The whole app against the stand-in station: the intent the tap starts is handed to
     * RadioService as Android would, and its broadcast brings the bitrate into the list.
     */
    @Test
    public void aTapPlaysTheStation() throws Exception {
        try (StandInStation station = new StandInStation(0, null, "Song")) {
            StationStore.save(app, null, Arrays.asList(new Station("Jazz", "http://jazz"),
                    new Station("Rock", station.getUrl())));
            MainActivity activity = launch();
            list(activity).performItemClick(null, 1, 1);
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(RadioService.class.getName(), started.getComponent().getClassName());
            assertEquals(RadioService.ACTION_PLAY, started.getAction());
            assertEquals(station.getUrl(), started.getStringExtra(RadioService.EXTRA_URL));
            assertEquals("Rock", started.getStringExtra(RadioService.EXTRA_NAME));
            assertEquals(1, started.getIntExtra(RadioService.EXTRA_INDEX, -1));

            ServiceController<RadioService> service = Robolectric.buildService(RadioService.class, started)
                    .create().startCommand(0, 1);
            RadioServiceTest.idleUntil(() -> RadioServiceTest.text(Notification.EXTRA_SUB_TEXT)
                    .equals("Playing • 128 kbps"), 60_000);
            assertEquals(Arrays.asList("Jazz", "Rock [128 kbps]"), shown(activity));
            service.destroy();
        }
    }

    @Test
    public void aLongPressStoresAndShowsTheChosenProfile() {
        StationStore.save(app, null, Arrays.asList(new Station("Jazz", "http://jazz")));
        MainActivity activity = launch();
        ListView list = list(activity);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(BufferProfile.HUGE, StationStore.loadStations(app).get(0).getBufferProfile());
        assertEquals(Arrays.asList("Jazz (Huge)"), shown(activity));
    }

    @Test
    public void storedEntriesWithoutUrlAreSkippedAndBadValuesRepaired() {
        app.getSharedPreferences("radroid_prefs", 0).edit().putString("stations",
                "[{\"name\":\"Gone\"},{\"url\":\"http://jazz\",\"lastBitrateKbps\":-5,\"bufferProfile\":\"GIANT\"}]").commit();
        Station station = StationStore.loadStations(app).get(0);
        assertEquals(1, StationStore.loadStations(app).size());
        assertEquals("Station 2", station.getName());
        assertEquals(0, station.getLastBitrateKbps());
        assertEquals(BufferProfile.NORMAL, station.getBufferProfile());
    }

    /**
     * Launched as the launcher does, through the manifest's launcher entry.
     */
    private MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private Uri importPlaylist(MainActivity activity, String m3u) throws IOException {
        File file = File.createTempFile("playlist", ".m3u");
        Files.write(file.toPath(), m3u.getBytes(StandardCharsets.UTF_8));
        Uri uri = Uri.fromFile(file);
        clickOpenPlaylist(activity);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        return uri;
    }

    private void clickOpenPlaylist(MainActivity activity) {
        ((Button) content(activity).getChildAt(0)).performClick();
    }

    private ListView list(MainActivity activity) {
        return (ListView) content(activity).getChildAt(1);
    }

    private LinearLayout content(MainActivity activity) {
        return (LinearLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private List<String> shown(MainActivity activity) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
            shown.add(list(activity).getAdapter().getItem(i).toString());
        }
        return shown;
    }
}
