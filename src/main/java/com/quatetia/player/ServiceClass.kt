/*
 * Runs music playback as a bound and started service. onStartCommand picks a playlist index or a
 * single URI, and loadAndPlay builds a MediaPlayer for it, reads the title, artist and cover art,
 * and sends them to the UI as local broadcasts. Notification buttons send broadcasts back to
 * controlReceiver, which routes them to togglePlayback, playNext, playPrevious or stopSelf. The
 * companion object shares the player, playlist, play icon and listener with other classes.
 * onCreate must run first because it builds the PendingIntents and the channel that
 * showNotification reads.
 */
package com.quatetia.player

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.OpenableColumns
import android.content.ContentUris

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.app.NotificationCompat.MediaStyle

import app.library.list.MediaPlayerFactory
import app.library.list.model.Audio

import java.io.File

class ServiceClass : Service(), AppController.PlaybackCallback, MediaPlayer.OnCompletionListener {

	/**
	 * Bound clients get the LocalBinder, whose service property returns this instance so they can
	 * call its methods directly.
	 */
	private val binder: IBinder = LocalBinder()
	private lateinit var songTitle: String
	private lateinit var artistName: String
	private var albumArt: Bitmap? = null
	private var trackIndex: Int = 0
	/**
	 * When non-null, this single URI is played in place of the playlist entry at trackIndex.
	 */
	private var sourceUri: Uri? = null

	private lateinit var pendingPlay: PendingIntent
	private lateinit var pendingPrevious: PendingIntent
	private lateinit var pendingNext: PendingIntent
	private lateinit var pendingDelete: PendingIntent
	private val channelId = "channel1"
	private lateinit var playerIntent: PendingIntent
	private var isForeground: Boolean=false
	private val handler = Handler(Looper.getMainLooper())
	/**
	 * Set only when a focus loss paused playback, so regaining focus resumes that pause and leaves
	 * a user's own pause alone.
	 */
	private var pausedByFocus: Boolean=false

	/**
	 * Reposts itself every 1000 ms until onDestroy removes it. It skips the update until art is
	 * loaded, because the listener takes a non-null Bitmap.
	 */
	private val progressTask= object : Runnable{
		override fun run() {
			if(albumArt!=null)
				listener?.updateNowPlaying(songTitle, artistName, albumArt!!)
			handler.postDelayed(this, 1000)
		}

	}
	/**
	 * Handles the "msg" extra of the PendingIntents built in onCreate. Missing or unknown values
	 * do nothing.
	 */
	private val controlReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			when(intent.getStringExtra("msg")) {
				"play" -> togglePlayback()
				"next" -> playNext()
				"previous" -> playPrevious()
				"delete" -> stopSelf()
			}
		}
	}

	inner class LocalBinder : Binder() {
		val service: ServiceClass get() = this@ServiceClass
	}

	override fun onBind(intent: Intent): IBinder {
		return binder
	}

	/**
	 * On play, a notification failure is swallowed but isForeground still becomes true, so later
	 * toggles try to refresh the notification.
	 */
	override fun onPlayStateChanged(playing: Boolean) {
		if (playing) {
			try {
				showNotification()
			} catch (e: Exception) {
			}
			isForeground = true
		} else {
			isForeground = false
			stopForeground(true)
		}
	}

	/**
	 * Reads the lateinit title and artist, so it throws if loadAndPlay has not yet set them.
	 * Compact view shows actions 0, 1 and 2, which are previous, play and next.
	 */
	fun showNotification() {
		val notification = NotificationCompat.Builder(this, channelId)
			.apply {
				setSmallIcon(R.drawable.ic_notification)
				setContentTitle(songTitle)
				setContentText(artistName)
				setLargeIcon(albumArt)
				setSound(null)
				setShowWhen(false)
				setColorized(true)
				color = Color.BLACK
				setContentIntent(playerIntent)
				addAction(R.drawable.ic_previous, "Previous", pendingPrevious)
				addAction(playIconRes, "Play", pendingPlay)
				addAction(R.drawable.ic_next, "Next", pendingNext)
				setDeleteIntent(pendingDelete)
				priority = NotificationCompat.PRIORITY_HIGH
				setStyle(MediaStyle()
					.setShowActionsInCompactView(0, 1, 2)
				)
				setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
			}.build()

			// When the player is not playing, the service leaves foreground state but keeps the
			// notification shown.
			startForeground(1, notification)
			if (mediaPlayer?.isPlaying != true)
				stopForeground(false)

	}

	/**
	 * Non-content URIs use the last path segment. For content URIs it returns the display name,
	 * and any query failure, such as no row or a missing column, gives null.
	 */
	fun resolveFileName(context: Context, uri: Uri): String? {
		if (uri.scheme != "content") return uri.path?.let { File(it).name }
		return runCatching {
			context.contentResolver.query(uri, null, null, null, null)?.use { c ->
				c.moveToFirst()
				c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
			}
		}.getOrNull()
	}

	/**
	 * The source is sourceUri if set, else playlist[trackIndex]. An out-of-range index leaves
	 * mediaPlayer null. The title falls back from metadata to the file name or playlist title, and
	 * toString turns a null result into "null".
	 */
	fun loadAndPlay() {
		try {
			mediaPlayer = MediaPlayerFactory.create(sourceUri ?: playlist?.get(trackIndex)?.uri)
			mediaPlayer?.start()
		} catch (e: IndexOutOfBoundsException) {
			mediaPlayer = null
		}
		mediaPlayer?.setOnCompletionListener(this)
		val mmr = MediaMetadataRetriever()
		val ctx = applicationContext
		try {
			mmr.setDataSource(ctx, sourceUri ?: playlist?.get(trackIndex)?.uri)
			artistName = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST).orEmpty()
			songTitle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
				?: sourceUri.let { if (it != null) resolveFileName(this, it) else playlist?.get(trackIndex)?.title }.toString()
		} catch (e: Exception) {
			songTitle = sourceUri.let { if (it != null) resolveFileName(this, it) else playlist?.get(trackIndex)?.title }.toString()
			artistName = ""
		}
		val resolver = ctx.contentResolver

		// Playlist tracks take art from the MediaStore album-art URI by albumId, and single URIs
		// take the embedded picture. A missing picture throws at the !! and lands in the catch,
		// which loads the default art and broadcasts "no".
		try {
			if (sourceUri == null) {
				val artUri = Uri.parse("content://media/external/audio/albumart")
				val coverUri = playlist?.get(trackIndex)?.let { ContentUris.withAppendedId(artUri, it.albumId) }
				albumArt = coverUri?.let { resolver.openInputStream(it)?.use { s -> BitmapFactory.decodeStream(s) } }
			} else {
				// resolveFileName(...).toString() gives the text "null" when no name was found, so
				// this retries the lookup.
				if (songTitle == "null")
					songTitle = resolveFileName(this, sourceUri!!).toString()
				else
					NowPlaying.songTitle = songTitle
				NowPlaying.artistName = artistName
				val picture = mmr.embeddedPicture!!
				albumArt = BitmapFactory.decodeByteArray(picture, 0, picture.size)
				NowPlaying.albumArt = albumArt
			}
			// Each broadcast carries a single extra: art under "uri", then "artist", then "title".
			Intent("com.example.quatetia.apk").apply {
				putExtra("uri", albumArt)
			}.also {
				LocalBroadcastManager.getInstance(this).sendBroadcast(it)
			}
		} catch (e: Exception) {
			albumArt = BitmapFactory.decodeResource(resources, R.mipmap.art)
			Intent("com.example.quatetia.apk").apply {
				putExtra("no", "no")
			}.also {
				LocalBroadcastManager.getInstance(this).sendBroadcast(it)
			}
		}
		// Released only after every extraction, including embeddedPicture.
		mmr.release()

		Intent("com.example.quatetia.apk").apply {
			putExtra("artist", artistName)
		}.also {
			LocalBroadcastManager.getInstance(this).sendBroadcast(it)
		}
		Intent("com.example.quatetia.apk").apply {
			putExtra("title", songTitle)
		}.also {
			LocalBroadcastManager.getInstance(this).sendBroadcast(it)
		}
	}



	override fun onCreate() {
		super.onCreate()
		// Give the player factory a context once
		val factory = synchronized(MediaPlayerFactory::class.java) { MediaPlayerFactory.instance }
		if (factory.context == null) factory.context = applicationContext
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val channel = NotificationChannel(
				channelId,
				"Channel Music",
				NotificationManager.IMPORTANCE_DEFAULT
			)
			channel.description = "This is Channel 1"
			channel.setSound(null, null)
			getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
		}
		// Each PendingIntent gets its own request code, 11 to 55. Intents that differ only in
		// extras would otherwise match as one PendingIntent, and FLAG_UPDATE_CURRENT would
		// overwrite its "msg".
		registerReceiver(controlReceiver, IntentFilter("com.example.demo.apk"))
		pendingPlay = PendingIntent.getBroadcast(
			this,
			11,
			Intent("com.example.demo.apk").apply { putExtra("msg", "play") },
			PendingIntent.FLAG_UPDATE_CURRENT
		)
		pendingNext = PendingIntent.getBroadcast(
			this,
			22,
			Intent("com.example.demo.apk").apply { putExtra("msg", "next") },
			PendingIntent.FLAG_UPDATE_CURRENT
		)
		pendingPrevious = PendingIntent.getBroadcast(
			this,
			33,
			Intent("com.example.demo.apk").apply { putExtra("msg", "previous") },
			PendingIntent.FLAG_UPDATE_CURRENT
		)
		pendingDelete = PendingIntent.getBroadcast(
			this,
			44,
			Intent("com.example.demo.apk").apply { putExtra("msg", "delete") },
			PendingIntent.FLAG_UPDATE_CURRENT
		)
		playerIntent = PendingIntent.getActivity(
			this,
			55,
			Intent(this, Player::class.java).apply {
				putExtra("msg", "stop")
				flags = Intent.FLAG_ACTIVITY_NEW_TASK
			},
			PendingIntent.FLAG_UPDATE_CURRENT
		)
		// Request and hold audio focus for media playback
		(getSystemService(AUDIO_SERVICE) as AudioManager).requestAudioFocus(
			AudioManager.OnAudioFocusChangeListener { focusChange ->
				if (focusChange != AudioManager.AUDIOFOCUS_GAIN && mediaPlayer?.isPlaying == true && !pausedByFocus) {
					// Any change other than GAIN pauses a playing player once. The flag is set
					// afterwards, so only a later GAIN resumes.
					togglePlayback()
					pausedByFocus = true
				} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && pausedByFocus) {
					pausedByFocus = false
					togglePlayback()
				}
			},
			AudioManager.STREAM_MUSIC,
			AudioManager.AUDIOFOCUS_GAIN
		)

		// Makes this service receive onPlayStateChanged calls.
		AppController.instance.playbackCallback = this
	}

	/**
	 * Stops the ticker, resets the player, and clears the static references that point at this
	 * service.
	 */
	override fun onDestroy() {
		handler.removeCallbacks(progressTask)
		try { mediaPlayer?.reset() } catch (e: Exception) {}
		listener = null
		Player.serviceInstance = null
		unregisterReceiver(controlReceiver)
		super.onDestroy()
	}

	override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
		// A "uri" extra set on the next line wins. For example, with a playlist present and a URI
		// passed, sourceUri ends up as that URI.
		if (playlist != null){ sourceUri = null; }
		trackIndex = intent.getIntExtra("position", 0)
		intent.getParcelableExtra<Uri?>("uri")?.let { sourceUri = it }
		playIconRes = R.drawable.ic_pause
		// Start updating NowPlaying UI when playback starts
		handler.removeCallbacks(progressTask)
		// Removing first keeps a single ticker chain, and a delay of 0 sends the first update at
		// once.
		handler.postDelayed(progressTask,0)
		Player.shuffleOn=false
		loadAndPlay()
		try {
			// Opens Player. If sending fails, the activity is started directly as a new task.
			playerIntent.send()
		} catch (e:Exception){
			startActivity(Intent(this,Player::class.java).apply {
				this.flags=Intent.FLAG_ACTIVITY_NEW_TASK
			})
		}
		// Ensure playback callback is set on every start
		AppController.instance.playbackCallback = this
		stopForeground(true)
		// The system will not restart the service after killing it.
		return START_NOT_STICKY
	}

	/**
	 * The icon shows the next action available: after pausing it becomes play, and after starting
	 * it becomes pause.
	 */
	fun togglePlayback() {
		playIconRes =
			if (mediaPlayer?.isPlaying== true) {
				mediaPlayer?.pause()
			R.drawable.ic_play
		}
		else {
			mediaPlayer?.start()
			R.drawable.ic_pause
		}
		if (isForeground == true) showNotification()
	}

	fun playNext() {
		playIconRes = R.drawable.ic_pause
		// Wraps to the start. With 5 tracks, index 4 becomes 0. A null playlist counts as size 1,
		// so the index becomes 0.
		trackIndex = if (trackIndex == (playlist?.size?:1) - 1) 0 else trackIndex + 1
		loadAndPlay()
		if (isForeground == true) showNotification()
	}

	fun playPrevious() {
		playIconRes = R.drawable.ic_pause
		// Wraps to the end. With 5 tracks, index 0 becomes 4.
		this.trackIndex = if (trackIndex == 0) (playlist?.size?:1) - 1 else trackIndex - 1
		loadAndPlay()
		if (isForeground == true) showNotification()
	}

	/**
	 * Auto-advances, so the last track wraps to the first.
	 */
	override fun onCompletion(mp: MediaPlayer) {
		playNext()
	}

	companion object {
		/**
		 * Shared through statics so activities can reach the player and playlist without binding.
		 */
		@JvmField var mediaPlayer: MediaPlayer? = null
		@JvmField var playlist: ArrayList<Audio>? = null
		@JvmField var playIconRes = R.drawable.ic_pause
		@JvmField var listener: NowPlayingListener? = null
	}
	interface NowPlayingListener {
		fun updateNowPlaying(title: String, artist: String, art: Bitmap)
	}
}
