/*
 * Robolectric tests of the main screen against a three-song library. They cover the tabs, the
 * storage-permission flow, the rating prompt counted in the apprater preferences, list contents,
 * folder navigation, search, sorting, the menu items and the mini player. Each test starts from
 * the library built in library(). The private helpers drive the UI as a user would, idling the
 * loopers so that queued list updates have landed before rows are read.
 */
package com.quatetia.player

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import app.ui.library.AudioFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun library() {
        mediaStore()
        // The three songs differ in size, year and modification time and sit in two folders, so
        // each sort option and the folder grouping give orders the assertions can tell apart.
        addSong("/music/rock/Anthem.wav", size = 300, year = "2001", modified = 30)
        addSong("/music/rock/Blast.wav", size = 200, year = "1999", modified = 10)
        addSong("/music/jazz/Cool.wav", size = 100, year = "2010", modified = 20)
    }

    private fun rows(activity: MainActivity, page: Int): List<String> {
        // Idling first lets filter and adapter updates queued on the loopers reach the
        // RecyclerView; only rows it has laid out are children, which covers all three songs here.
        idle()
        val list = list(activity, page)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.item).text.toString() }
    }

    /**
     * Sends the back key straight to the page's fragment as a key-up event with no view, as its
     * key listener would receive it.
     */
    private fun pressBack(activity: MainActivity, page: Int) {
        (activity.supportFragmentManager.fragments[page] as View.OnKeyListener).onKey(null, KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    /**
     * Null until a dialog has been shown in this test.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun press(button: Int) {
        latestDialog()!!.getButton(button).performClick()
        idle()
    }

    private fun sortBy(activity: MainActivity, option: Int) {
        activity.findViewById<Toolbar>(R.id.action_bar).menu.performIdentifierAction(R.id.sort, 0)
        val choices = latestDialog()!!.listView
        // performItemClick needs a row view, so one is built from the dialog's own adapter to mark
        // the choice before confirming.
        choices.performItemClick(choices.adapter.getView(option, null, choices), option, option.toLong())
        press(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun startShowsSongsAndFoldersTabs() {
        val activity = launchMain()
        val tabs = activity.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout)
        assertEquals(listOf("SONGS", "FOLDERS"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
    }

    @Test
    fun storagePermissionRefusedFinishesAndGrantedFillsTabs() {
        // With the permission refused before launch, the pager gets no adapter and the activity
        // requests the permission instead of listing songs.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        var activity = launchMain()
        assertNull(MainActivity.viewPager!!.adapter)
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // Request code 1 with a grant fills the pager with its two pages; a later denial finishes
        // the activity.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(2, MainActivity.viewPager!!.adapter!!.count)
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.isFinishing)

        // with a rationale to give, a refusal explains and asks again; declining that closes
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true)
        // Once a rationale is due, launch shows an explanation first; its positive button requests
        // again, a denial then leaves the activity open, and the newest dialog's negative button
        // finishes it.
        activity = launchMain()
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(activity.isFinishing)
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun thirdLaunchAfterThreeDaysAsksForRatingUntilDeclined() {
        val prefs = app.getSharedPreferences("apprater", Context.MODE_PRIVATE)
        // launch_count 2 and a first launch three days back (3 × 86,400,000 ms) put the next
        // launch at count 3 and at the day threshold, so the prompt shows.
        prefs.edit().putLong("launch_count", 2).putLong("date_firstlaunch", System.currentTimeMillis() - 3 * DAY).commit()
        launchMain()
        assertTrue(latestDialog()!!.isShowing)
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(prefs.getBoolean("dontshowagain", false))
        // After declining, the next launch shows no new dialog and leaves launch_count at 3.
        launchMain()
        assertFalse(latestDialog()!!.isShowing)
        assertEquals(3, prefs.getLong("launch_count", 0))
    }

    @Test
    fun ratingPromptCountsLaunchesAndDays() {
        val prefs = app.getSharedPreferences("apprater", Context.MODE_PRIVATE)
        // Three launches counted from a first launch just now reach count 3 but not the day
        // threshold, so no dialog appears.
        repeat(3) { launchMain() }
        assertNull(latestDialog())
        assertEquals(3, prefs.getLong("launch_count", 0))
        // one day short of the threshold still waits
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 2 * DAY).commit()
        // Two days back is one short of RaterConfig.daysUntilPrompt, 3, so this fourth launch
        // still waits.
        launchMain()
        assertNull(latestDialog())
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 3 * DAY).commit()
        launchMain()
        // The neutral button only dismisses, leaving dontshowagain false, so the following launch
        // asks again.
        press(DialogInterface.BUTTON_NEUTRAL)
        assertFalse(latestDialog()!!.isShowing)
        assertFalse(prefs.getBoolean("dontshowagain", false))
        launchMain()
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("market://details?id=com.quatetia.player", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(prefs.getBoolean("dontshowagain", false))
    }

    @Test
    fun songsTabListsMusicByNameAndCollectsFolders() {
        val activity = launchMain()
        assertEquals(listOf("Anthem.wav", "Blast.wav", "Cool.wav"), rows(activity, 0))
        assertTrue(list(activity, 0).getChildAt(0).findViewById<android.widget.ImageView>(R.id.image).drawable != null)
        // The songs sit in two directories; a size of 2 checks that rock's two songs produced one
        // entry.
        assertEquals(setOf("rock", "jazz"), AudioFragment.folderList!!.map { it.title }.toSet())
        assertEquals(2, AudioFragment.folderList!!.size)
    }

    @Test
    fun emptyLibraryShowsItsMessages() {
        // Calling mediaStore() again replaces the provider filled in library() with an empty one.
        mediaStore()
        val activity = launchMain()
        val songs = activity.supportFragmentManager.fragments[0].requireView()
        val folders = activity.supportFragmentManager.fragments[1].requireView()
        assertEquals(View.VISIBLE, songs.findViewById<View>(R.id.msg).visibility)
        assertEquals(View.VISIBLE, folders.findViewById<View>(R.id.folder_hide).visibility)
    }

    @Test
    fun folderOpensItsSongsAndBackReturnsToFoldersThenFirstTab() {
        val activity = launchMain()
        MainActivity.viewPager!!.currentItem = 1
        val folders = rows(activity, 1)
        // The folder tab's row order is not fixed, so the rock row is found by its title.
        list(activity, 1).getChildAt(folders.indexOf("rock")).performClick()
        assertEquals(listOf("Anthem.wav", "Blast.wav"), rows(activity, 1))
        // The first back returns to the folder list and stays on tab 1; a second back, with no
        // folder open, switches to tab 0.
        pressBack(activity, 1)
        assertEquals(folders, rows(activity, 1))
        assertEquals(1, MainActivity.viewPager!!.currentItem)
        pressBack(activity, 1)
        assertEquals(0, MainActivity.viewPager!!.currentItem)
    }

    @Test
    fun searchFiltersTheShownListByTitleAndBackClosesItFirst() {
        val activity = launchMain()
        val search = activity.searchView!!
        search.isIconified = false
        // Matching ignores case: bl finds Blast.wav and JA finds jazz.
        search.setQuery("bl", false)
        assertEquals(listOf("Blast.wav"), rows(activity, 0))
        MainActivity.viewPager!!.currentItem = 1
        search.setQuery("JA", false)
        assertEquals(listOf("jazz"), rows(activity, 1))
        // Back with the search open collapses it instead of finishing the activity.
        activity.onBackPressed()
        assertTrue(search.isIconified)
        assertFalse(activity.isFinishing)

        // a folder opened from a search returns to every folder
        search.isIconified = false
        search.setQuery("JA", false)
        idle()
        list(activity, 1).getChildAt(0).performClick()
        pressBack(activity, 1)
        pressBack(activity, 1)
        // After the two backs the folder tab lists both folders again; sorting hides their unfixed
        // order.
        assertEquals(listOf("jazz", "rock"), rows(activity, 1).sorted())
    }

    @Test
    fun searchFilterNullShowsAllAndNoMatchShowsNone() {
        val activity = launchMain()
        AudioFragment.audioAdapter!!.filter.filter("zzz")
        assertEquals(emptyList<String>(), rows(activity, 0))
        AudioFragment.audioAdapter!!.filter.filter(null)
        assertEquals(3, rows(activity, 0).size)
    }

    @Test
    fun sortOrdersTheCurrentListButNotTheFolders() {
        val activity = launchMain()
        // Option 1 reverses the name order, here also ascending size 100, 200, 300; option 2
        // follows the years 1999, 2001, 2010.
        sortBy(activity, 1)
        assertEquals(listOf("Cool.wav", "Blast.wav", "Anthem.wav"), rows(activity, 0))
        sortBy(activity, 2)
        assertEquals(listOf("Blast.wav", "Anthem.wav", "Cool.wav"), rows(activity, 0))
        MainActivity.viewPager!!.currentItem = 1
        val folders = rows(activity, 1)
        // On the folder list the option leaves the rows as they were, but inside an opened folder
        // it orders that folder's songs.
        sortBy(activity, 3)
        assertEquals(folders, rows(activity, 1))
        list(activity, 1).getChildAt(folders.indexOf("rock")).performClick()
        sortBy(activity, 3)
        assertEquals(listOf("Blast.wav", "Anthem.wav"), rows(activity, 1))
    }

    @Test
    fun shareRateAndExitMenuItems() {
        val activity = launchMain()
        shadowOf(activity).clickMenuItem(R.id.share)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Let me recommend you this application"))
        // The share text carries the store link followed by a space.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("details?id=com.quatetia.player "))

        // with no store app the web page opens
        shadowOf(app).checkActivities(true)
        // checkActivities(true) makes a start with no matching activity throw, so the market link
        // fails and the rate item falls back to the https page the registered browser resolves.
        val browser = ComponentName("browser", "Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        shadowOf(activity).clickMenuItem(R.id.rate)
        assertEquals("https://play.google.com/store/apps/details?id=com.quatetia.player", shadowOf(app).nextStartedActivity.dataString)

        // Exit stops the service the activity manager reports as running and finishes the
        // activity.
        runningService()
        shadowOf(activity).clickMenuItem(R.id.exit)
        assertEquals(ServiceClass::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun miniPlayerShowsWhileThePlaybackServiceRuns() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val miniPlayer = controller.get().findViewById<View>(R.id.mini_player)
        assertEquals(View.GONE, miniPlayer.visibility)
        runningService()
        // Visibility is checked again on resume, so only after a pause and resume does the
        // now-running service show the mini player.
        controller.pause().resume()
        assertEquals(View.VISIBLE, miniPlayer.visibility)
    }

    private fun runningService() {
        // Makes the activity manager list ServiceClass among running services, so code that
        // queries them finds it.
        val service = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, ServiceClass::class.java) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(service))
    }

    private companion object {
        const val DAY = 24 * 60 * 60 * 1000L
    }
}
