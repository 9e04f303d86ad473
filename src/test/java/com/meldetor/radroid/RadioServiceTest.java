package com.meldetor.radroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import station.StandInStation;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInStation station;
    private ServiceController<RadioService> service;

    @After
    public void tearDown() throws IOException {
        if (service != null) {
            service.destroy();
        }
        if (station != null) {
            station.close();
        }
    }

    @Test
    public void playShowsConnectingThenPlayingAndTheStreamTitle() throws Exception {
        station = new StandInStation(0, null, "First Song", "Second Song");
        send(play(station.getUrl(), "Jazz", -1));
        Notification first = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Connecting", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Jazz", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        idleUntil(() -> text(Notification.EXTRA_SUB_TEXT).startsWith("Playing"), 60_000);
        idleUntil(() -> text(Notification.EXTRA_TEXT).endsWith("Song"), 60_000);
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification().contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void icyHeadersGiveTheBitrateAndAMissingName() throws Exception {
        station = new StandInStation(0, null, "Song");
        StationStore.save(app, null, Arrays.asList(new Station("Jazz", station.getUrl())));
        send(play(station.getUrl(), "Jazz", 0));
        idleUntil(() -> text(Notification.EXTRA_SUB_TEXT).equals("Playing • 128 kbps"), 60_000);
        assertEquals(128, StationStore.loadStations(app).get(0).getLastBitrateKbps());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(
                intent -> intent.getIntExtra(RadioService.EXTRA_BITRATE_KBPS, 0) == 128));

        send(play(station.getUrl() + "?unnamed", null, -1));
        idleUntil(() -> text(Notification.EXTRA_TITLE).equals(StandInStation.NAME), 60_000);
    }

    @Test
    public void nextAndPreviousWrapAroundTheStoredStations() throws Exception {
        station = new StandInStation(0, null, "Song");
        StationStore.save(app, null, Arrays.asList(new Station("Jazz", station.getUrl() + "?1"),
                new Station("Rock", station.getUrl() + "?2", BufferProfile.LARGE, 0),
                new Station("Pop", station.getUrl() + "?3")));
        send(play(station.getUrl() + "?1", "Jazz", 0));
        send(new Intent(RadioService.ACTION_PREVIOUS));
        assertEquals("Pop", text(Notification.EXTRA_TITLE));
        send(new Intent(RadioService.ACTION_NEXT));
        assertEquals("Jazz", text(Notification.EXTRA_TITLE));
        send(new Intent(RadioService.ACTION_NEXT));
        assertEquals("Rock", text(Notification.EXTRA_TITLE));
        idleUntil(() -> text(Notification.EXTRA_SUB_TEXT).equals("Playing • 128 kbps • Large"), 60_000);
    }

    @Test
    public void stopRemovesTheNotificationAndStopsTheService() throws Exception {
        station = new StandInStation(0, null, "Song");
        send(play(station.getUrl(), "Jazz", -1));
        idleUntil(() -> text(Notification.EXTRA_SUB_TEXT).startsWith("Playing"), 60_000);
        send(new Intent(RadioService.ACTION_STOP));
        assertNull(notification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void anUnreachableStationStopsAfterFiveRetries() throws Exception {
        long start = SystemClock.uptimeMillis();
        send(play("http://127.0.0.1:" + freePort() + "/stream", "Jazz", -1));
        idleUntil(() -> text(Notification.EXTRA_TEXT).equals("Reconnecting"), 60_000);
        idleUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 300_000);
        // The five retries wait 1.5 + 3 + 4.5 + 6 + 7.5 s.
        assertTrue(SystemClock.uptimeMillis() - start >= 22_500);
        assertEquals("Stopped", text(Notification.EXTRA_TEXT));
    }

    @Test
    public void aRetryThatConnectsPlaysOn() throws Exception {
        int port = freePort();
        send(play("http://127.0.0.1:" + port + "/stream", "Jazz", -1));
        idleUntil(() -> text(Notification.EXTRA_TEXT).equals("Reconnecting"), 60_000);
        station = new StandInStation(port, null, "Song");
        idleUntil(() -> text(Notification.EXTRA_SUB_TEXT).startsWith("Playing"), 60_000);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aBlankUrlOrNextWithoutStationsPlaysNothing() {
        send(play(" ", "Jazz", -1));
        send(new Intent(RadioService.ACTION_NEXT));
        assertNull(notification());
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private Intent play(String url, String name, int index) {
        return new Intent(app, RadioService.class).setAction(RadioService.ACTION_PLAY)
                .putExtra(RadioService.EXTRA_URL, url)
                .putExtra(RadioService.EXTRA_NAME, name)
                .putExtra(RadioService.EXTRA_INDEX, index);
    }

    private void send(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(RadioService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    static Notification notification() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getNotification(1);
    }

    static String text(String key) {
        CharSequence text = notification().extras.getCharSequence(key);
        return text != null ? text.toString() : "";
    }

    /**
     * ExoPlayer loads on real threads, while the main looper and the player's clock run on
     * Robolectric's time, so both are driven by turns.
     */
    static void idleUntil(BooleanSupplier condition, long limitMs) throws InterruptedException {
        for (long idled = 0; !condition.getAsBoolean(); idled += 100) {
            assertTrue("timed out; notification: " + text(Notification.EXTRA_SUB_TEXT) + " / "
                    + text(Notification.EXTRA_TEXT), idled < limitMs);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
