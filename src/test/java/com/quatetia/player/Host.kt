package com.quatetia.player

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore.Audio.Media
import androidx.recyclerview.widget.RecyclerView
import app.library.list.MediaPlayerFactory
import app.ui.library.AudioFragment
import app.ui.library.FolderFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.MediaStoreProvider

/*
 * The part Android plays around the app, for the tests and the start: the storage permission, the
 * media provider with its rows, and carrying out the service and activity starts the app asks for.
 */

val app: Application get() = RuntimeEnvironment.getApplication()

/** A new media provider, and none of a former run's lists or player left in the app's statics. */
fun mediaStore() {
    // These statics outlive a single test in the shared JVM, so each one is reset. folderMode true
    // means the folder tab shows folders, not a folder's songs.
    AudioFragment.audioList = null
    FolderFragment.folderMode = true
    ServiceClass.playlist = null
    ServiceClass.mediaPlayer = null
    Player.shuffleOn = false
    MediaPlayerFactory.instance.context = null
    // Granted by default; a test that wants a refusal denies it after this.
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
    // Registered under "media", the authority MediaStore's uris use.
    Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
}

/** Adds a music row as the media scanner would, and tells the player its duration. */
fun addSong(path: String, size: Long = 0, year: String? = null, modified: Long = 0, durationMs: Int? = 60_000): Uri {
    val values = ContentValues().apply {
        // The shown title comes from the file name: /music/rock/Anthem.wav gives Anthem.wav.
        put(Media.DISPLAY_NAME, path.substringAfterLast('/'))
        put(Media.SIZE, size)
        put(Media.YEAR, year)
        // MediaStore keeps this in seconds, not milliseconds.
        put(Media.DATE_MODIFIED, modified)
        put(Media.ALBUM_ID, 1L)
        // The parent folder of this path, such as rock, is what the folder tab lists.
        put(Media.DATA, path)
        put(Media.IS_MUSIC, 1)
    }
    val uri = app.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, values)!!
    // A null duration leaves the player no info for this source, so opening it fails.
    if (durationMs != null) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(durationMs, 0))
    return uri
}

/** Runs every task that is due on the main thread and on the background loopers. */
fun idle() = repeat(3) {
    // The short sleep lets background work post its results before the loopers are drained.
    Thread.sleep(20)
    // Three rounds run the tasks that earlier rounds posted.
    ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }
}

/** The song list (page 0) or the folder tab's list (page 1) of the main screen. */
fun list(activity: MainActivity, page: Int): RecyclerView =
    activity.supportFragmentManager.fragments[page].requireView()
        .findViewById(if (page == 0) R.id.recyclerViewSongs else R.id.recyclerViewFolder)

/**
 * setup runs create, start and resume; idle then drains the work they posted.
 */
fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

/** Creates the playback service, as Android does on the first start or bind, and offers its binder. */
fun createService(): ServiceController<ServiceClass> = Robolectric.buildService(ServiceClass::class.java).create().also {
    // Without this, the app's bindService call would find no service to bind.
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ServiceClass::class.java), it.get().onBind(Intent()))
}

/** Hands the service the start the app asked for, with the intent it sent. */
fun ServiceController<ServiceClass>.startRequested(): ServiceClass =
    withIntent(shadowOf(app).nextStartedService).startCommand(0, 1).get().also { idle() }

fun startRequestedService(): ServiceClass = createService().startRequested()

/** Opens the Player screen the app asked for. */
fun openRequestedPlayer(): Player =
    Robolectric.buildActivity(Player::class.java, shadowOf(app).nextStartedActivity).setup().get().also { idle() }
