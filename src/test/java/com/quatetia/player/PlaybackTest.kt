/*
 * Robolectric tests of playback, in which the tests carry out the service and activity starts the
 * app requests by hand. A tapped song starts the service and opens the Player screen. The service,
 * its notification, audio focus and the screen's controls are then driven and checked against the
 * data source the player holds. The shadow MediaPlayer knows each song's duration from addSong,
 * and later() advances the main clock so that timed screen updates run.
 */
package com.quatetia.player

import android.app.Notification
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.ui.library.AudioFragment
import app.ui.library.FolderFragment
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {

    /**
     * The songs' URIs in insertion order; track() maps the playing data source back to an index
     * here, or -1.
     */
    private lateinit var songs: List<Uri>

    @Before
    fun library() {
        mediaStore()
        songs = listOf(
            addSong("/music/rock/Anthem.wav", durationMs = 215_000),
            addSong("/music/rock/Blast.wav"),
            addSong("/music/jazz/Cool.wav")
        )
    }

    /** Clicks a song on the songs tab, starts the service it asks for and opens the Player screen. */
    private fun play(position: Int): Pair<ServiceClass, Player> {
        list(launchMain(), 0).getChildAt(position).performClick()
        val service = startRequestedService()
        val player = openRequestedPlayer()
        later(1)
        return service to player
    }

    /**
     * idleFor moves the main looper's clock forward and runs every task due within that span.
     */
    private fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The playlist index of the track the player holds. */
    private fun track() = songs.indexOfFirst { DataSource.toDataSource(app, it) == shadowOf(ServiceClass.mediaPlayer).dataSource }

    private fun notification(service: ServiceClass): Notification = shadowOf(service).lastForegroundNotification

    private fun tap(player: Player, id: Int) {
        player.findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun clickedSongPlaysThroughTheServiceOnThePlayerScreen() {
        val (_, player) = play(1)
        // The playlist is the songs tab's own list, and clicking row 1 plays songs[1].
        assertEquals(AudioFragment.audioList, ServiceClass.playlist)
        assertEquals(1, track())
        assertTrue(ServiceClass.mediaPlayer!!.isPlaying)
        assertEquals("Blast.wav", player.findViewById<TextView>(R.id.name).text)
        assertNotNull(player.artView.drawable)

        // searching the list later leaves the playlist as it was
        AudioFragment.audioAdapter!!.filter.filter("cool")
        // Filtering for cool shows one row, but the playlist keeps all three songs.
        idle()
        assertEquals(3, ServiceClass.playlist!!.size)
    }

    @Test
    fun folderSongClickPlaysThatFoldersList() {
        val activity = launchMain()
        MainActivity.viewPager!!.currentItem = 1
        // The folder is opened by calling the fragment directly rather than clicking its row.
        activity.supportFragmentManager.fragments[1].let { it as FolderFragment }.openFolder("jazz", "/music/jazz")
        idle()
        list(activity, 1).getChildAt(0).performClick()
        startRequestedService()
        assertEquals(FolderFragment.audioList, ServiceClass.playlist)
        // Jazz's only song is Cool.wav, which is index 2 in songs.
        assertEquals(2, track())
    }

    @Test
    fun notificationActionsControlPlayback() {
        val (service, _) = play(0)
        val actions = notification(service).actions
        // The actions come in order Previous, Play, Next, hence indexes 0, 1 and 2 below.
        assertEquals(listOf("Previous", "Play", "Next"), actions.map { it.title })
        assertEquals(R.drawable.ic_notification, notification(service).smallIcon.resId)
        actions[2].actionIntent.send()
        idle()
        assertEquals(1, track())
        assertEquals("Blast.wav", notification(service).extras.getString(Notification.EXTRA_TITLE))
        // Play toggles: the first send pauses and takes the service out of the foreground, the
        // second resumes.
        actions[1].actionIntent.send()
        idle()
        assertFalse(ServiceClass.mediaPlayer!!.isPlaying)
        assertTrue(shadowOf(service).isForegroundStopped)
        actions[1].actionIntent.send()
        idle()
        assertTrue(ServiceClass.mediaPlayer!!.isPlaying)
        actions[0].actionIntent.send()
        idle()
        assertEquals(0, track())

        // a finished track moves on to the next
        shadowOf(ServiceClass.mediaPlayer).invokeCompletionListener()
        // Firing the completion listener moves from track 0 to 1 without any idling.
        assertEquals(1, track())

        // losing audio focus pauses, a further loss keeps it paused, getting it back resumes
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        // A gain while playing keeps it playing; a transient loss pauses, the following full loss
        // leaves it paused, and a new gain resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(ServiceClass.mediaPlayer!!.isPlaying)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertFalse(ServiceClass.mediaPlayer!!.isPlaying)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(ServiceClass.mediaPlayer!!.isPlaying)

        // Dismissing the notification sends its delete intent, which stops the service.
        notification(service).deleteIntent.send()
        idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun nextAndPreviousWrapAround() {
        val (service, _) = play(2)
        // With three songs, next from index 2 wraps to 0 and previous from 0 wraps back to 2.
        service.playNext()
        assertEquals(0, track())
        service.playPrevious()
        assertEquals(2, track())
    }

    @Test
    fun playerScreenShowsAndControlsPlayback() {
        val (service, player) = play(0)
        assertEquals("Anthem.wav", player.songNameView.text)
        // A song without artist tags shows an empty artist.
        assertEquals("", player.artistNameView.text)
        // 215 seconds is 3 × 60 + 35, shown as 03:35; the seek bar counts the same seconds.
        assertEquals("03:35", player.findViewById<TextView>(R.id.music_end).text)
        assertEquals(215, player.seekBar.max)
        later(5)
        assertEquals("00:05", player.findViewById<TextView>(R.id.music_start).text)
        assertEquals(5, player.seekBar.progress)

        // A user move to 100 seconds seeks to 100 × 1000 = 100,000 ms.
        shadowOf(player.seekBar).onSeekBarChangeListener.onProgressChanged(player.seekBar, 100, true)
        idle()
        assertEquals(100_000, ServiceClass.mediaPlayer!!.currentPosition)

        tap(player, R.id.play)
        assertFalse(ServiceClass.mediaPlayer!!.isPlaying)
        tap(player, R.id.play)
        assertTrue(ServiceClass.mediaPlayer!!.isPlaying)
        tap(player, R.id.next)
        assertEquals(1, track())
        tap(player, R.id.previous)
        assertEquals(0, track())

        // one update a second however often the service starts, and none to a closed screen
        service.onStartCommand(Intent(), 0, 2)
        // A second start command must not add a second updater: after five more seconds the
        // screen's scope has at most one child job.
        later(5)
        assertTrue(player.lifecycleScope.coroutineContext.job.children.count() <= 1)
        val controller = Robolectric.buildActivity(Player::class.java).setup().also { idle() }
        // Destroying a Player clears the service's listener, so no update reaches a closed screen.
        controller.destroy()
        assertNull(ServiceClass.listener)
    }

    @Test
    fun repeatOneTogglesAndShuffleOffRestoresTheOrder() {
        val (_, player) = play(0)
        tap(player, R.id.repeat)
        assertTrue(ServiceClass.mediaPlayer!!.isLooping)
        tap(player, R.id.repeat)
        assertFalse(ServiceClass.mediaPlayer!!.isLooping)

        // Shuffle keeps the same songs, and turning it off restores exactly this copied order.
        val order = ArrayList(ServiceClass.playlist!!)
        tap(player, R.id.shuffle)
        assertTrue(Player.shuffleOn)
        assertEquals(order.toSet(), ServiceClass.playlist!!.toSet())
        tap(player, R.id.shuffle)
        assertFalse(Player.shuffleOn)
        assertEquals(order, ServiceClass.playlist)
    }

    @Test
    fun audioFileOpenedFromAnotherAppPlays() {
        // The service is created first so its binder is ready when the Player binds.
        val service = createService()
        // Opening an audio URI hands playback to the service and finishes the screen at once.
        val player = Robolectric.buildActivity(Player::class.java, Intent(Intent.ACTION_VIEW, songs[2])).setup().get()
        assertTrue(player.isFinishing)
        service.startRequested()
        assertEquals(2, track())
        assertTrue(ServiceClass.mediaPlayer!!.isPlaying)
        assertEquals("Cool.wav", NowPlaying.songTitle)
    }

    @Test
    fun rangeMapsToTheTextBetweenItsEnds() {
        // Both ends are included, giving characters 2, 3 and 4 of hello world.
        assertEquals("llo", RangeSubstring("hello world").invoke(2..4))
    }
}
