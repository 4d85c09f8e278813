/*
 * Drives KwaiWallPaperService under Robolectric, doing the host's steps by hand: start() is
 * called, the service is set up, and an engine is created and given a surface; visibility and
 * destroy calls follow. setUp registers one playable clip with ShadowMediaPlayer, plus one path
 * that throws when loaded. A create listener records every player so tests can inspect the newest
 * one. Preparation is asynchronous in the shadow, so tests advance the main looper clock before
 * checking playback.
 */
package com.kwai.kwad.wallpaper.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KwaiWallPaperServiceTest {

    private static final String     VIDEO      = "/sdcard/clip.mp4";

    private static final String     UNPLAYABLE = "/sdcard/broken.mp4";

    private final List<MediaPlayer> mPlayers   = new ArrayList<>();

    private Application             mApplication;

    private ComponentName           mComponent;

    private KwaiWallPaperService    mService;

    @Before
    public void setUp() throws Exception {
        mApplication = RuntimeEnvironment.getApplication();
        mComponent = new ComponentName(mApplication, KwaiWallPaperService.class);
        // MediaInfo(10000, 100) is a 10 s clip that takes 100 ms to prepare, so a test must idle
        // past 100 ms before the player plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new MediaInfo(10000, 100));
        // Setting this path as a data source throws the IOException, so loading it fails as an
        // unreadable file would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(UNPLAYABLE), new IOException("unplayable"));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // A new player is at full volume, as on a device.
            player.setVolume(1f, 1f);
            // Players are kept in creation order; lastPlayer reads the end, and the list spans
            // every loop iteration within one test.
            mPlayers.add(player);
        });
    }

    @Test
    public void startOpensChooserWhenOursIsNotTheWallpaper() {
        KwaiWallPaperService.start(mApplication, VIDEO);

        Intent chooser = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(mComponent, chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertNull(shadowOf(mApplication).getNextStartedService());
    }

    /**
     * After setupService, the first start is still expected to open the chooser; only the second
     * start launches the service directly.
     */
    @Test
    public void startStartsServiceWhenOursIsTheWallpaperUnlessServiceWasRecreated() {
        shadowOf(mApplication).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
        WallpaperManager.getInstance(mApplication).setWallpaperComponent(mComponent);
        Robolectric.setupService(KwaiWallPaperService.class);

        KwaiWallPaperService.start(mApplication, VIDEO);
        assertEquals(mComponent, shadowOf(mApplication).getNextStartedActivity()
                .getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertNull(shadowOf(mApplication).getNextStartedService());

        KwaiWallPaperService.start(mApplication, VIDEO);
        assertEquals(mComponent, shadowOf(mApplication).getNextStartedService().getComponent());
        assertNull(shadowOf(mApplication).getNextStartedActivity());
    }

    @Test
    public void surfaceCreatedPlaysStoredVideoMutedAndLooping() {
        for (String path : new String[] {VIDEO, "file://" + VIDEO}) {
            WallpaperService.Engine engine = startEngine(path);
            idle(200);
            MediaPlayer player = lastPlayer();
            assertEquals(DataSource.toDataSource(VIDEO), shadowOf(player).getDataSource());
            assertTrue(player.isPlaying());
            assertTrue(player.isLooping());
            assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
            assertEquals(0f, shadowOf(player).getRightVolume(), 0f);

            // A second surface creation must reuse the running player rather than create another.
            engine.onSurfaceCreated(engine.getSurfaceHolder());
            assertSame(player, lastPlayer());
        }
    }

    @Test
    public void emptyOrUnplayablePathPreparesNoPlayer() {
        // Each path still yields a player, which the service is expected to have released (END)
        // instead of preparing.
        for (String path : new String[] {"", UNPLAYABLE}) {
            startEngine(path);
            assertEquals(State.END, shadowOf(lastPlayer()).getState());
        }
        assertTrue(ShadowLog.getLogsForTag("KwaiWallPaperService").stream()
                .anyMatch(log -> log.msg.equals("videoUrl is null")));
    }

    @Test
    public void hiddenReleasesPlayingPlayerAndShownResumesAtKeptPosition() {
        WallpaperService.Engine engine = startEngine(VIDEO);
        // A hide/show pair before any playback must not create a second player, as the size check
        // below confirms.
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        idle(3000);
        MediaPlayer first = lastPlayer();
        assertTrue(first.isPlaying());
        assertEquals(1, mPlayers.size());

        engine.onVisibilityChanged(false);
        assertEquals(State.END, shadowOf(first).getState());

        engine.onVisibilityChanged(true);
        idle(200);
        assertTrue(lastPlayer().isPlaying());
        // Idling 3000 ms with a 100 ms prepare delay gives about 2900 ms of playback, so the new
        // player must resume at or beyond that kept position.
        assertTrue(lastPlayer().getCurrentPosition() >= 2900);
    }

    @Test
    public void onDestroyReleasesPlayer() {
        startEngine(VIDEO);
        idle(200);
        mService.onDestroy();
        assertEquals(State.END, shadowOf(lastPlayer()).getState());
    }

    /**
     * Mimics the host: start() receives the path, then the service is created and its engine gets
     * onCreate and onSurfaceCreated in that order. mService is kept so a test can call onDestroy.
     */
    private WallpaperService.Engine startEngine(String path) {
        KwaiWallPaperService.start(mApplication, path);
        mService = Robolectric.setupService(KwaiWallPaperService.class);
        WallpaperService.Engine engine = mService.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        return engine;
    }

    /**
     * Throws IndexOutOfBoundsException if no player has been created yet.
     */
    private MediaPlayer lastPlayer() {
        return mPlayers.get(mPlayers.size() - 1);
    }

    /**
     * Advances the paused main looper's clock and runs the tasks that fall due within it, such as
     * prepare completions.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
