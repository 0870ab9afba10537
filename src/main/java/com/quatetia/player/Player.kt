/*
 * Shows the now-playing screen for the playback service, ServiceClass. It binds to the service,
 * stores the bound instance in a companion field and registers itself as the service's listener,
 * so updateNowPlaying can fill in title, artist, artwork, duration and seek bar. When opened with
 * a VIEW intent, it passes the URI on to the service and finishes. The buttons act on the static
 * MediaPlayer and playlist of ServiceClass, or on the bound instance, which stays null until the
 * connection arrives. onDestroy unbinds and removes the listener only if it still points to this
 * activity.
 */
package com.quatetia.player

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import app.library.list.ProgressUpdater
import app.library.list.SeekBarListener
import app.ui.library.AudioFragment

import kotlinx.coroutines.launch

import java.text.DecimalFormat
import java.util.Collections

open class Player : AppCompatActivity(),ServiceClass.NowPlayingListener {

  lateinit var progressBar: ProgressBar
  lateinit var playButton: ImageButton
  lateinit var artView: ImageView
  lateinit var seekBar: SeekBar
  lateinit var songNameView: TextView
  lateinit var artistNameView: TextView
  lateinit var repeatButton: ImageButton
  lateinit var constraintLayout: ConstraintLayout

  /**
   * Static, so every Player instance shares the bound service and the shuffle state, and both
   * outlive recreating the activity.
   */
  companion object {
    @JvmField var serviceInstance: ServiceClass? = null
    @JvmField var shuffleOn=false
    }

  override fun updateNowPlaying(titleSong: String, artist: String, artwork: Bitmap) {

      // Sets the play button to the icon resource the service currently reports.
      if (playButton.background != ContextCompat.getDrawable(this,ServiceClass.playIconRes)) playButton.setBackgroundResource(ServiceClass.playIconRes)
      artView.setImageBitmap(artwork)
      songNameView.text = titleSong
      artistNameView.text = artist
      var totalTime = 0

      try {
        // Duration is in milliseconds; if the player isn't in a state that can report it, the
        // duration stays 0.
        totalTime=ServiceClass.mediaPlayer?.duration ?: 0
      } catch (e: IllegalStateException) {
        // no action
      }
      // The seek bar counts whole seconds: 215,400 ms gives a max of 215 and an end label of
      // "03:35".
      seekBar.max =  totalTime/1000
      val endTime = this.findViewById<TextView>(R.id.music_end)
      endTime.text = formatTime(totalTime)
    val startTime = findViewById<TextView>(R.id.music_start)
    // Runs in lifecycleScope, so the progress updates are cancelled when the activity is
    // destroyed.
    lifecycleScope.launch(block = ProgressUpdater(this@Player, startTime))
      seekBar.setOnSeekBarChangeListener(SeekBarListener())
      // The spinner stays up and the player layout stays hidden until the first now-playing update
      // arrives.
      progressBar.visibility = View.GONE
      constraintLayout.visibility = View.VISIBLE


  }

  val serviceConnection: ServiceConnection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
      // Registering as the listener lets the service push track changes to this screen.
      serviceInstance = (service as ServiceClass.LocalBinder).service

      if (serviceInstance != null) {

        ServiceClass.listener = this@Player

//                observe the state of mediaPlayer and update the ui according to that
      }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
      TODO("Not yet implemented")
    }
  }





  override fun onBackPressed() {



      super.onBackPressed()



  }

  override fun onCreate(savedInstanceState: Bundle?) {


    // The window flags are set before the layout is inflated, so content draws behind transparent
    // status and navigation bars.
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.statusBarColor= Color.TRANSPARENT
    window.navigationBarColor=Color.TRANSPARENT
    val decorView = window.decorView
    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_player)

    if (Intent.ACTION_VIEW == intent.action) {


        // A VIEW intent from another app hands its URI to the service under the "uri" extra, and
        // the screen closes.
        val uri = intent.data
        val serviceIntent = Intent(this, ServiceClass::class.java)
        serviceIntent.putExtra("uri", uri)
        startService(serviceIntent)
        finish()



    }




    constraintLayout= findViewById(R.id.layoutPlayer)
    progressBar = findViewById(R.id.pg_bar)
    artView = findViewById(R.id.art)
    seekBar = findViewById(R.id.seekBar)
    playButton = findViewById(R.id.play)
    songNameView = findViewById(R.id.name)
    artistNameView = findViewById(R.id.artist)
    repeatButton= findViewById(R.id.repeat)


    val shuffleButton = findViewById<ImageButton>(R.id.shuffle)
    (constraintLayout.background as AnimationDrawable).apply {
      setEnterFadeDuration(2000)
      setExitFadeDuration(4000)
      start()
    }
    // BIND_AUTO_CREATE starts the service if it isn't running; the connection arrives later, so
    // the button handlers check serviceInstance for null first.
    bindService(Intent(this,ServiceClass::class.java), serviceConnection, BIND_AUTO_CREATE)
  }



  fun onPlay(view: View) {


    serviceInstance?.togglePlayback()
    // Reads the icon after togglePlayback, expecting the service to have updated playIconRes by
    // then.
    playButton.setBackgroundResource(ServiceClass.playIconRes)
  }
  fun onRepeat(view: View) {

    // Repeat toggles looping on the shared MediaPlayer, so it applies to whatever track is
    // playing.
    if (ServiceClass.mediaPlayer?.isLooping == true) {
      ServiceClass.mediaPlayer?.isLooping = false
      repeatButton.setBackgroundResource(R.drawable.ic_repeat)
    }
    else {
      ServiceClass.mediaPlayer?.isLooping = true

      repeatButton.setBackgroundResource(R.drawable.ic_repeat_one)
    }

  }

  override fun onResume() {
    super.onResume()
  }

  override fun onStop() {
    super.onStop()

  }

  override fun onDestroy() {
    super.onDestroy()

    Log.w("state","destroy")
    Log.w("destroy", "This method called")


    unbindService(serviceConnection)
    // Cleared only when this instance is still the listener, so a newer Player that registered
    // isn't removed.
    if (ServiceClass.listener === this) ServiceClass.listener = null
  }

  fun onShuffle(view: View) {
    // Turning shuffle on makes the playlist a shuffled copy, so the shown list keeps its order.
    // Turning it off rebuilds the playlist as a copy of AudioFragment.audioList, which restores the
    // original order.
    if (!shuffleOn && serviceInstance != null) {


      // A null playlist is left alone, yet shuffleOn still becomes true.
      ServiceClass.playlist?.let { ServiceClass.playlist = ArrayList(it).apply { Collections.shuffle(this) } }


      Toast.makeText(this, "Shuffle On", Toast.LENGTH_SHORT).show()
      shuffleOn = true
    }
    else if (serviceInstance != null && AudioFragment.audioList !== null) {

      ServiceClass.playlist  = ArrayList(AudioFragment.audioList!!)


      Toast.makeText(this, "Shuffle Off", Toast.LENGTH_SHORT).show()
      shuffleOn = false
    }
  }



  /**
   * Before the service is bound, these buttons do nothing.
   */
  fun onPlayNext(view: View) {


    if (serviceInstance != null) {
      checkNotNull(serviceInstance).playNext()
    }
  }

  fun onPlayPrevious(view: View) {

    if (serviceInstance != null) {
      checkNotNull(serviceInstance).playPrevious()
    }
  }

  fun formatTime(duration: Int): String {
    // Worked through: 215,400 ms gives 3 minutes and 35 seconds, which the "00" pattern shows as
    // "03:35".
    val minutes = duration / (1000 * 60) % (1000 * 60)
    val seconds = duration % (1000 * 60) / 1000
    return DecimalFormat("00").run { "${format(minutes)}:${format(seconds)}" }
  }

}
