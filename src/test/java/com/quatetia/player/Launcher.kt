/*
 * Loads real audio files from disk into the test media provider through the Host helpers. It then
 * selects each tab in turn and prints its visible text, so the app can be looked at outside a
 * device.
 */
package com.quatetia.player

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import java.io.File
import javax.sound.sampled.AudioSystem
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The program's start under Robolectric: lists the audio files under -Dmusic=<folder> in the
 * stubs/ media provider, launches MainActivity and prints what each tab shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        // Without -Dmusic the run stops at once with an IllegalStateException naming the flag.
        val folder = File(System.getProperty("music") ?: error("give the music folder with -Dmusic=<folder>"))
        mediaStore()
        folder.walk().filter { it.isFile && it.extension.lowercase() in AUDIO }.forEach {
            val duration = runCatching {
                // Duration in ms is frames × 1000 / frames per second, e.g. 441,000 frames at
                // 44,100 Hz give 10,000; files javax.sound cannot parse yield null and are added
                // without a duration.
                AudioSystem.getAudioFileFormat(it).run { (frameLength * 1000L / format.frameRate).toInt() }
            }.getOrNull()
            // lastModified is in milliseconds; dividing by 1000 gives the seconds the modified
            // column holds.
            addSong(it.absolutePath, it.length(), null, it.lastModified() / 1000, duration)
        }
        val activity = launchMain()
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        for (i in 0 until tabs.tabCount) {
            tabs.getTabAt(i)!!.select()
            idle()
            println("[${tabs.getTabAt(i)!!.text}]")
            printPage(activity.supportFragmentManager.fragments[i].requireView())
        }
    }

    private fun printPage(view: View) {
        // A hidden view is skipped with all its children, so empty-list messages that are not
        // shown do not print.
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is TextView -> println("  " + view.text)
            is ViewGroup -> for (j in 0 until view.childCount) printPage(view.getChildAt(j))
        }
    }

    private companion object {
        val AUDIO = setOf("wav", "mp3", "ogg", "flac", "m4a", "aac", "opus")
    }
}
