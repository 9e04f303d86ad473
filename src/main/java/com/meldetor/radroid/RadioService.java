/*
 * Plays internet radio streams as a foreground service, driven by PLAY, NEXT, PREVIOUS and STOP
 * intents sent from the app or from its own notification buttons. A play request reloads the
 * stations from StationStore and resolves which station to play; beginPlayback then resets the
 * per-station state, posts the notification and has startPlayback build a fresh ExoPlayer. The
 * player listener, the prepare watchdog and the delayed retries share the service fields, and each
 * carries the playToken of its attempt, so only the latest attempt acts. Failures go through
 * scheduleRetry, which keeps the same token, waits longer on each retry and stops the service
 * after five retries. ICY headers and in-stream titles update the notification, are saved through
 * StationStore and are broadcast within the package.
 */
package com.meldetor.radroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.metadata.icy.IcyHeaders;
import androidx.media3.extractor.metadata.icy.IcyInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RadioService extends Service {
    private static final String TAG = "RaDroidService";
    private static final String CHANNEL_ID = "radroid_playback_v2";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Base step for the linear retry backoff: the n-th retry waits n times this, so retries one to
     * five wait 1.5, 3, 4.5, 6 and 7.5 seconds.
     */
    private static final long RETRY_BASE_DELAY_MS = 1500;

    public static final String ACTION_PLAY = "com.meldetor.radroid.action.PLAY";
    public static final String ACTION_STOP = "com.meldetor.radroid.action.STOP";
    public static final String ACTION_NEXT = "com.meldetor.radroid.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.meldetor.radroid.action.PREVIOUS";
    /**
     * Broadcast sent only to this app's package when a station starts or its stream metadata
     * changes; it carries EXTRA_URL, EXTRA_BUFFER_PROFILE and EXTRA_BITRATE_KBPS.
     */
    public static final String ACTION_STATION_DATA_CHANGED = "com.meldetor.radroid.action.STATION_DATA_CHANGED";

    /**
     * EXTRA_URL is read from PLAY intents and also written into the change broadcast; EXTRA_NAME
     * and EXTRA_INDEX are only read here, and the last two extras are only written.
     */
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_NAME = "extra_name";
    public static final String EXTRA_INDEX = "extra_index";
    public static final String EXTRA_BUFFER_PROFILE = "extra_buffer_profile";
    public static final String EXTRA_BITRATE_KBPS = "extra_bitrate_kbps";

    /**
     * Main-looper handler for the retry and prepare-timeout runnables; stopPlayback clears every
     * pending message on it at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExoPlayer player;
    /**
     * Retries made since the last READY state; reset by READY and by each new user request, and
     * capped at five in scheduleRetry.
     */
    private int retryCount = 0;
    private String currentUrl;
    private String currentName;
    /**
     * Last non-blank stream title, cleared for each new station so the notification falls back to
     * currentState until a title arrives.
     */
    private String currentTrackTitle;
    /**
     * Observed bitrate in kbps; 0 means unknown and hides it from the notification subtext.
     */
    private int currentBitrateKbps = 0;
    // Incremented on every new playback attempt so callbacks from older players are ignored.
    private int playToken = 0;
    /**
     * Status text shown in the notification: Stopped, Connecting, Buffering, Ready, Playing or
     * Reconnecting.
     */
    private String currentState = "Stopped";
    /**
     * Pending watchdog for the current attempt, kept so it can be removed once the stream is ready
     * or a retry starts.
     */
    private Runnable prepareTimeoutRunnable;
    /**
     * True once the current attempt has reached READY; it chooses between Connecting and
     * Buffering, lets onIsPlayingChanged update the state, and disarms the watchdog.
     */
    private boolean playbackPrepared = false;
    private BufferProfile currentBufferProfile = BufferProfile.NORMAL;

    /**
     * In-memory copy of the stored stations, reloaded before each PLAY, NEXT or PREVIOUS;
     * currentIndex is -1 when the playing URL is not in it.
     */
    private final List<Station> playlist = new ArrayList<>();
    private int currentIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action, including the null intent of a sticky restart, are ignored
        // and the service does not ask to be restarted again.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }

        final String action = intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopPlayback();
            // stopForeground(true) removes the notification here, unlike the retry-exhaustion
            // path, which leaves it posted.
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
            return START_STICKY;
        }

        if (ACTION_NEXT.equals(action)) {
            playRelativeStation(1);
            return START_STICKY;
        }

        if (ACTION_PREVIOUS.equals(action)) {
            playRelativeStation(-1);
            return START_STICKY;
        }

        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent) {
        // The store is reloaded first so the requested index and URL are matched against the
        // latest saved stations.
        loadPlaylistFromStore();
        String url = intent.getStringExtra(EXTRA_URL);
        String name = intent.getStringExtra(EXTRA_NAME);
        int requestedIndex = intent.getIntExtra(EXTRA_INDEX, -1);
        // A blank URL drops the request without touching any playback state.
        if (url == null || url.trim().isEmpty()) {
            return;
        }

        // resolveStationIndex keeps the requested index only if its URL matches; an unknown URL
        // gives -1, and getStationForPlayback then builds a Station that is not added to the
        // playlist.
        currentIndex = resolveStationIndex(requestedIndex, url);
        Station station = getStationForPlayback(currentIndex, url, name);
        beginPlayback(
                url,
                station != null ? station.getName() : name,
                station != null ? station.getBufferProfile() : BufferProfile.NORMAL,
                true);
    }

    private void playRelativeStation(int delta) {
        loadPlaylistFromStore();
        if (playlist.isEmpty()) {
            return;
        }
        // An out-of-range index, such as -1 after playing a URL not in the list or an index past a
        // shrunken playlist, is recovered from currentUrl, falling back to 0, so NEXT from an
        // unknown station plays the second entry.
        if (currentIndex < 0 || currentIndex >= playlist.size()) {
            currentIndex = resolveStationIndex(-1, currentUrl);
            if (currentIndex < 0) {
                currentIndex = 0;
            }
        }
        // wrapIndex makes the list circular: with three stations, NEXT from index 2 gives 0, and
        // PREVIOUS from index 0 gives -1 % 3 = -1, corrected to 2.
        currentIndex = wrapIndex(currentIndex + delta, playlist.size());
        Station station = playlist.get(currentIndex);
        beginPlayback(station.getUrl(), station.getName(), station.getBufferProfile(), true);
    }

    /**
     * Starts a new attempt for a user-chosen station. Both callers here pass resetRetry true;
     * retries skip this method and call startPlayback directly, so the token and the retry count
     * survive.
     */
    private void beginPlayback(String url, String name, BufferProfile bufferProfile, boolean resetRetry) {
        if (resetRetry) {
            retryCount = 0;
        }
        currentUrl = url;
        currentName = sanitizeName(name, url);
        currentBufferProfile = bufferProfile != null ? bufferProfile : BufferProfile.NORMAL;
        // Per-station metadata is cleared so the notification does not keep the previous station's
        // title or bitrate.
        currentTrackTitle = null;
        currentBitrateKbps = 0;
        currentState = "Connecting";
        playbackPrepared = false;
        // The new token makes every listener, watchdog and retry left from earlier attempts return
        // early.
        playToken++;
        // The foreground notification is posted before the player is built, so the service is
        // already in the foreground while it connects.
        startForeground(NOTIFICATION_ID, buildNotification());
        broadcastStationDataChanged();
        startPlayback(url, currentName, playToken);
    }

    /**
     * Builds and starts a fresh ExoPlayer for one attempt; every callback captures the token
     * passed in and acts only while it is still current. Any exception while building goes to
     * scheduleRetry, like a playback error.
     */
    private void startPlayback(final String url, final String name, final int token) {
        // Any earlier player is released first, so only one stream plays at a time.
        stopPlaybackResources();
        playbackPrepared = false;

        try {
            Log.d(TAG, "startPlayback exoplayer profile=" + currentBufferProfile + " url=" + url);

            Map<String, String> requestHeaders = new HashMap<>();
            // Icy-MetaData: 1 asks ICY-capable servers to put title metadata into the stream,
            // which then reaches onMetadata as IcyInfo.
            requestHeaders.put("Icy-MetaData", "1");

            // Connects time out after 20 s and reads after 40 s; cross-protocol redirects let an
            // http URL redirect to https.
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent("RaDroid/0.2")
                    .setConnectTimeoutMs(20000)
                    .setReadTimeoutMs(40000)
                    .setAllowCrossProtocolRedirects(true)
                    .setDefaultRequestProperties(requestHeaders);

            // DefaultDataSource wraps the HTTP factory, so non-HTTP URIs such as local files also
            // resolve.
            DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(
                    getApplicationContext(),
                    httpFactory);

            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
            // The true flag on setAudioAttributes makes the player handle audio focus,
            // WAKE_MODE_NETWORK keeps the CPU and Wi-Fi awake while streaming, and becoming-noisy
            // handling pauses when audio output is unplugged. The stuck-buffering timeout uses the
            // same per-profile value as the prepare watchdog.
            final ExoPlayer exoPlayer = new ExoPlayer.Builder(getApplicationContext())
                    .setMediaSourceFactory(mediaSourceFactory)
                    .setLoadControl(buildLoadControl(currentBufferProfile))
                    .setAudioAttributes(
                            new AudioAttributes.Builder()
                                    .setUsage(C.USAGE_MEDIA)
                                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                                    .build(),
                            true)
                    .setWakeMode(C.WAKE_MODE_NETWORK)
                    .setHandleAudioBecomingNoisy(true)
                    .setStuckBufferingDetectionTimeoutMs(getStuckBufferingTimeoutMs(currentBufferProfile))
                    .setName("RaDroid")
                    .build();

            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    if (token != playToken) {
                        return;
                    }
                    if (playbackState == Player.STATE_BUFFERING) {
                        // Until the first READY of this attempt, buffering is still shown as
                        // Connecting.
                        currentState = playbackPrepared ? "Buffering" : "Connecting";
                        updateNotification();
                    } else if (playbackState == Player.STATE_READY) {
                        cancelPrepareTimeout();
                        playbackPrepared = true;
                        // Reaching READY resets retryCount, so a later drop starts the backoff
                        // again at 1.5 s.
                        retryCount = 0;
                        // Ready means loaded but not playing, for example after a becoming-noisy
                        // pause.
                        currentState = exoPlayer.isPlaying() ? "Playing" : "Ready";
                        Log.d(TAG, "ready exoplayer url=" + url);
                        updateNotification();
                    } else if (playbackState == Player.STATE_ENDED) {
                        // A live stream that ends is treated as a dropped connection and retried.
                        Log.w(TAG, "playback_ended url=" + url);
                        scheduleRetry(url, name, token);
                    }
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    if (token != playToken) {
                        return;
                    }
                    // Play and pause changes before the first READY are ignored, so they do not
                    // overwrite Connecting.
                    if (playbackPrepared) {
                        currentState = isPlaying ? "Playing" : "Ready";
                        updateNotification();
                    }
                }

                @Override
                public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
                    if (token != playToken || mediaMetadata == null) {
                        return;
                    }
                    // Only a changed, non-blank title refreshes the notification; this path sends
                    // no broadcast.
                    if (applyMediaMetadata(mediaMetadata)) {
                        updateNotification();
                    }
                }

                @Override
                public void onMetadata(Metadata metadata) {
                    if (token != playToken || metadata == null) {
                        return;
                    }
                    boolean changed = applyStreamMetadata(metadata);
                    // Only ICY data can change the bitrate or name, so only this path notifies
                    // listeners outside the service. Titles arrive here in-stream; the headers
                    // come through onTracksChanged.
                    if (changed) {
                        updateNotification();
                        broadcastStationDataChanged();
                    }
                }

                @Override
                public void onTracksChanged(Tracks tracks) {
                    // Media3 puts IcyHeaders (icy-br, icy-name) into the track formats' metadata.
                    for (Tracks.Group group : tracks.getGroups()) {
                        for (int i = 0; i < group.length; i++) {
                            // Formats without metadata pass null, which onMetadata discards; the
                            // token check there also covers this callback.
                            onMetadata(group.getTrackFormat(i).metadata);
                        }
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    if (token != playToken) {
                        return;
                    }
                    Log.e(TAG, "player_error code=" + error.getErrorCodeName() + " url=" + url, error);
                    scheduleRetry(url, name, token);
                }
            });

            // The station name is attached to the media item as metadata typed as a radio station.
            MediaMetadata mediaMetadata = new MediaMetadata.Builder()
                    .setStation(currentName)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                    .build();
            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(url)
                    .setMediaMetadata(mediaMetadata)
                    .build();

            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.prepare();
            exoPlayer.play();
            // The player is stored only after prepare and play return, and the watchdog for this
            // token is armed last.
            player = exoPlayer;
            schedulePrepareTimeout(url, name, token);
        } catch (Exception e) {
            Log.e(TAG, "startPlayback_failed url=" + url, e);
            scheduleRetry(url, name, token);
        }
    }

    /**
     * Maps a buffer profile to streaming buffer durations: the first two values bound how much
     * stays buffered, and the last two are how much must be buffered before playback starts and
     * before it resumes after a stall. NORMAL, for example, starts after 1 s and resumes after 3
     * s; HUGE waits 8 s and 15 s.
     */
    private DefaultLoadControl buildLoadControl(BufferProfile profile) {
        final int minBufferMs;
        final int maxBufferMs;
        final int bufferForPlaybackMs;
        final int bufferForPlaybackAfterRebufferMs;
        switch (profile) {
            case HUGE:
                minBufferMs = 60_000;
                maxBufferMs = 240_000;
                bufferForPlaybackMs = 8_000;
                bufferForPlaybackAfterRebufferMs = 15_000;
                break;
            case LARGE:
                minBufferMs = 30_000;
                maxBufferMs = 120_000;
                bufferForPlaybackMs = 3_000;
                bufferForPlaybackAfterRebufferMs = 7_000;
                break;
            case NORMAL:
            default:
                minBufferMs = 15_000;
                maxBufferMs = 60_000;
                bufferForPlaybackMs = 1_000;
                bufferForPlaybackAfterRebufferMs = 3_000;
                break;
        }
        // With time put before size, the profile's byte target does not cut buffering short of
        // minBufferMs.
        return new DefaultLoadControl.Builder()
                .setBufferDurationsMsForStreaming(
                        minBufferMs,
                        maxBufferMs,
                        bufferForPlaybackMs,
                        bufferForPlaybackAfterRebufferMs)
                .setTargetBufferBytes(profile.getMaxBufferBytes())
                .setPrioritizeTimeOverSizeThresholdsForStreaming(true)
                .build();
    }

    /**
     * Per-profile limit on how long connecting or buffering may take: 35 s for NORMAL, 60 s for
     * LARGE and 90 s for HUGE. Both the player and the prepare watchdog use it.
     */
    private int getStuckBufferingTimeoutMs(BufferProfile profile) {
        switch (profile) {
            case HUGE:
                return 90_000;
            case LARGE:
                return 60_000;
            case NORMAL:
            default:
                return 35_000;
        }
    }

    /**
     * Takes the first non-blank of title, display title and subtitle, and returns true only if the
     * stored title changed.
     */
    private boolean applyMediaMetadata(MediaMetadata mediaMetadata) {
        String candidateTitle = firstNonEmpty(
                mediaMetadata.title,
                mediaMetadata.displayTitle,
                mediaMetadata.subtitle);
        return updateTrackTitle(candidateTitle);
    }

    /**
     * Walks every metadata entry: IcyHeaders can set the bitrate and the station name, and IcyInfo
     * sets the track title. Returns true if any of them changed.
     */
    private boolean applyStreamMetadata(Metadata metadata) {
        boolean changed = false;
        for (int i = 0; i < metadata.length(); i++) {
            Metadata.Entry entry = metadata.get(i);
            if (entry instanceof IcyHeaders) {
                IcyHeaders headers = (IcyHeaders) entry;
                // For example, 128000 becomes 128 kbps; integer division drops the remainder, so
                // 999 bps gives 0, which updateBitrate ignores.
                if (headers.bitrate > 0) {
                    // IcyHeaders reports bits per second.
                    changed |= updateBitrate(headers.bitrate / 1000);
                }
                // The header name replaces the display name only when currentName equals the URL,
                // that is, when no name was given and sanitizeName fell back to the URL; names the
                // user gave are kept.
                if (headers.name != null && !headers.name.trim().isEmpty()
                        && currentName != null
                        && currentName.equals(currentUrl)) {
                    currentName = headers.name.trim();
                    changed = true;
                }
            } else if (entry instanceof IcyInfo) {
                changed |= updateTrackTitle(((IcyInfo) entry).title);
            }
        }
        return changed;
    }

    /**
     * Zero and repeated values are ignored, so the store is written only when the bitrate changes.
     * A new value is set on the in-memory playlist and passed to StationStore for the current URL.
     */
    private boolean updateBitrate(int bitrateKbps) {
        if (bitrateKbps <= 0 || bitrateKbps == currentBitrateKbps) {
            return false;
        }
        currentBitrateKbps = bitrateKbps;
        updateLoadedStationBitrate(currentUrl, bitrateKbps);
        StationStore.setObservedBitrate(this, currentUrl, bitrateKbps);
        return true;
    }

    /**
     * Blank or unchanged titles return false, so callers skip redundant notification updates.
     */
    private boolean updateTrackTitle(String title) {
        String normalized = normalizeTitle(title);
        if (normalized == null) {
            return false;
        }
        if (normalized.equals(currentTrackTitle)) {
            return false;
        }
        currentTrackTitle = normalized;
        return true;
    }

    private String normalizeTitle(String title) {
        if (title == null) {
            return null;
        }
        String candidate = title.trim();
        return candidate.isEmpty() ? null : candidate;
    }

    /**
     * Returns the first value that is non-blank after trimming, in trimmed form, or null when
     * there is none.
     */
    private String firstNonEmpty(CharSequence... values) {
        if (values == null) {
            return null;
        }
        for (CharSequence value : values) {
            if (value == null) {
                continue;
            }
            String normalized = value.toString().trim();
            if (!normalized.isEmpty()) {
                return normalized;
            }
        }
        return null;
    }

    /**
     * Shared failure path for player errors, stream end, build exceptions and the watchdog. Stale
     * tokens are ignored; the player is released at once, then the service either stops after five
     * retries or posts a delayed restart with the same token.
     */
    private void scheduleRetry(final String url, final String name, final int token) {
        if (token != playToken) {
            return;
        }
        cancelPrepareTimeout();
        stopPlaybackResources();
        // The sixth failure in a row ends here, after 22.5 s of waiting in total across the five
        // retries.
        if (retryCount >= 5) {
            currentState = "Stopped";
            updateNotification();
            // stopForeground(false) leaves the Stopped notification posted while the service stops
            // itself.
            stopForeground(false);
            stopSelf();
            return;
        }

        retryCount++;
        currentState = "Reconnecting";
        Log.w(TAG, "retry #" + retryCount + " url=" + url);
        updateNotification();
        long delay = RETRY_BASE_DELAY_MS * retryCount;
        handler.postDelayed(() -> {
            // The token is checked again because a stop or a new station may arrive during the
            // delay.
            if (token != playToken) {
                return;
            }
            currentState = "Connecting";
            updateNotification();
            // startPlayback is called directly, not beginPlayback, so retryCount keeps growing and
            // the same token stays valid.
            startPlayback(url, name, token);
        }, delay);
    }

    private void stopPlayback() {
        // Removing all handler messages cancels pending retries and the watchdog; bumping the
        // token makes any event still in flight from the released player return early.
        handler.removeCallbacksAndMessages(null);
        playToken++;
        currentState = "Stopped";
        cancelPrepareTimeout();
        stopPlaybackResources();
    }

    /**
     * Releases and forgets the player; exceptions from release are swallowed, so teardown
     * continues.
     */
    private void stopPlaybackResources() {
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is driven only by start intents.
        return null;
    }

    /**
     * Rebuilt from the current fields on every update. A tap opens MainActivity, reusing an
     * existing instance, and the three actions send PREVIOUS, STOP and NEXT back to this service.
     */
    private Notification buildNotification() {
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                100,
                launchIntent,
                pendingIntentFlags());

        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(currentName != null ? currentName : "RaDroid")
                .setContentText(buildContentText())
                .setSubText(buildSubText())
                .setContentIntent(contentIntent)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, "Prev",
                        buildServicePendingIntent(ACTION_PREVIOUS, 101))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop",
                        buildServicePendingIntent(ACTION_STOP, 102))
                .addAction(android.R.drawable.ic_media_next, "Next",
                        buildServicePendingIntent(ACTION_NEXT, 103));

        // Indices 0, 1 and 2 are Prev, Stop and Next in the order they were added, so all three
        // show in the compact view.
        builder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2));
        return builder.build();
    }

    private String buildContentText() {
        // Shows the track title when one is known, otherwise the status text.
        if (currentTrackTitle != null && !currentTrackTitle.trim().isEmpty()) {
            return currentTrackTitle;
        }
        return currentState;
    }

    private String buildSubText() {
        // Status plus an optional bitrate and the label of any non-NORMAL profile, for example
        // Playing • 128 kbps followed by the label.
        StringBuilder builder = new StringBuilder(currentState);
        if (currentBitrateKbps > 0) {
            builder.append(" • ").append(String.format(Locale.US, "%d kbps", currentBitrateKbps));
        }
        if (currentBufferProfile != null && currentBufferProfile != BufferProfile.NORMAL) {
            builder.append(" • ").append(currentBufferProfile.getLabel());
        }
        return builder.toString();
    }

    private PendingIntent buildServicePendingIntent(String action, int requestCode) {
        Intent intent = new Intent(this, RadioService.class);
        intent.setAction(action);
        return PendingIntent.getService(this, requestCode, intent, pendingIntentFlags());
    }

    private int pendingIntentFlags() {
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent, and
        // FLAG_IMMUTABLE is required on recent Android versions for PendingIntents that need no
        // mutation.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    private void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * Low importance keeps the playback notification silent. onCreate calls this before any
     * startForeground uses the channel.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Radio Playback",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Background internet radio playback");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private void loadPlaylistFromStore() {
        playlist.clear();
        playlist.addAll(StationStore.loadStations(this));
    }

    /**
     * Prefers the station at the resolved index, then the first station with the same URL, and
     * otherwise makes a Station from the given name and URL with the default profile and no
     * bitrate.
     */
    private Station getStationForPlayback(int index, String url, String name) {
        if (index >= 0 && index < playlist.size()) {
            return playlist.get(index);
        }
        for (Station station : playlist) {
            if (url.equals(station.getUrl())) {
                return station;
            }
        }
        return new Station(sanitizeName(name, url), url);
    }

    /**
     * Updates every loaded station whose URL matches, duplicates included.
     */
    private void updateLoadedStationBitrate(String url, int bitrateKbps) {
        for (Station station : playlist) {
            if (url.equals(station.getUrl())) {
                station.setLastBitrateKbps(bitrateKbps);
            }
        }
    }

    /**
     * Watchdog for the initial connect: an attempt that has not reached READY within the profile
     * timeout is retried. Only one is pending at a time, because the previous one is cancelled
     * first.
     */
    private void schedulePrepareTimeout(final String url, final String name, final int token) {
        cancelPrepareTimeout();
        long timeoutMs = getStuckBufferingTimeoutMs(currentBufferProfile);
        prepareTimeoutRunnable = () -> {
            if (token != playToken || playbackPrepared) {
                return;
            }
            Log.w(TAG, "prepare_timeout url=" + url);
            scheduleRetry(url, name, token);
        };
        handler.postDelayed(prepareTimeoutRunnable, timeoutMs);
    }

    private void cancelPrepareTimeout() {
        if (prepareTimeoutRunnable != null) {
            handler.removeCallbacks(prepareTimeoutRunnable);
            prepareTimeoutRunnable = null;
        }
    }

    private void broadcastStationDataChanged() {
        // Skipped when no URL is set yet. The explicit package keeps the broadcast inside this
        // app; the name and title are not included.
        if (currentUrl == null || currentUrl.trim().isEmpty()) {
            return;
        }
        Intent intent = new Intent(ACTION_STATION_DATA_CHANGED);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_URL, currentUrl);
        intent.putExtra(EXTRA_BUFFER_PROFILE, currentBufferProfile.name());
        intent.putExtra(EXTRA_BITRATE_KBPS, currentBitrateKbps);
        sendBroadcast(intent);
    }

    /**
     * Example: with stations [u1, u2], a request for index 0 with URL u2 returns 1; an unknown or
     * null URL returns -1. With duplicate URLs, the first match wins.
     */
    private int resolveStationIndex(int requestedIndex, String url) {
        if (requestedIndex >= 0 && requestedIndex < playlist.size()) {
            Station requested = playlist.get(requestedIndex);
            if (url != null && url.equals(requested.getUrl())) {
                return requestedIndex;
            }
        }
        if (url == null) {
            return -1;
        }
        for (int i = 0; i < playlist.size(); i++) {
            if (url.equals(playlist.get(i).getUrl())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Floor modulo that maps any int into 0..size-1; Java's % keeps the sign of the dividend,
     * hence the correction. Returns -1 for an empty list.
     */
    private int wrapIndex(int value, int size) {
        if (size <= 0) {
            return -1;
        }
        int result = value % size;
        return result < 0 ? result + size : result;
    }

    /**
     * Returns the name as given, untrimmed, if it is non-blank, else the URL, else Radio. The URL
     * fallback is what lets applyStreamMetadata detect a missing name.
     */
    private String sanitizeName(String name, String url) {
        if (name != null && !name.trim().isEmpty()) {
            return name;
        }
        if (url != null && !url.trim().isEmpty()) {
            return url;
        }
        return "Radio";
    }
}
