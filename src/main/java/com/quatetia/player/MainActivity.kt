/*
 * Shows the music library as two tabs, songs and folders, in a ViewPager, but fills the pager only
 * after read-storage permission is granted. If permission is refused, it asks again while a
 * rationale should be shown and otherwise closes. Each create also counts launches in shared
 * preferences to decide whether to show a rating prompt. The pager is kept in a companion field so
 * the nested search and page listeners can reach it and filter the visible tab's adapter. On every
 * resume, the mini player is shown or hidden depending on whether ServiceClass is running.
 */
package com.quatetia.player

import android.Manifest
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout

import app.library.list.CancelListener
import app.library.list.NoThanksListener
import app.library.list.RateClickListener
import app.library.list.RaterConfig
import app.library.list.RemindLaterListener
import app.library.list.SortDialogListener
import app.ui.library.AudioFragment
import app.ui.library.FolderFragment
import app.library.list.pager.TabPagerAdapter

import kotlin.jvm.internal.Ref

class MainActivity : AppCompatActivity() {

  lateinit var miniPlayer: FrameLayout
  lateinit var tabLayout: TabLayout
  var adapter: TabPagerAdapter? = null
  var searchView: SearchView? = null
  /**
   * Request code for the storage permission; onRequestPermissionsResult ignores results that carry
   * any other code.
   */
  val requestCode = 1

  companion object {
    /**
     * Static so the nested, non-inner listener classes can read it; each onCreate replaces it with
     * the new layout's pager.
     */
    @JvmField var viewPager: ViewPager? = null
  }

  /**
   * While the search field is expanded, back clears the query and collapses it instead of leaving,
   * so it takes a second press to leave the activity.
   */
  override fun onBackPressed() {
    if (searchView != null && !searchView!!.isIconified){
      searchView!!.setQuery("", false)
      searchView!!.isIconified = true

    }else super.onBackPressed()
  }



  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    supportActionBar?.elevation=0F

    setContentView(R.layout.tab_activity)
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    val prefs = getSharedPreferences("apprater", 0)
    // Once "dontshowagain" is true, launches are no longer counted and no prompt appears.
    if (!prefs.getBoolean("dontshowagain", false)) {
      val editor = prefs.edit()
      // Counted on every onCreate, so recreating the activity also counts; the first launch stores
      // 1 and the current time.
      val launchCount = prefs.getLong("launch_count", 0) + 1
      editor.putLong("launch_count", launchCount)
      var dateFirstLaunch = prefs.getLong("date_firstlaunch", 0)
      if (dateFirstLaunch == 0L) {
        dateFirstLaunch = System.currentTimeMillis()
        editor.putLong("date_firstlaunch", dateFirstLaunch)
      }



      // ask for a rating from the third launch on, once enough days have passed since the first one
      if (launchCount >= 3) {
        // The delay is measured in milliseconds from the first launch, so if daysUntilPrompt were
        // 2, the prompt waits until 172,800,000 ms after the first launch.
        if (System.currentTimeMillis() >= dateFirstLaunch + RaterConfig.daysUntilPrompt * 24 * 60 * 60 * 1000) {
          val builder = MaterialAlertDialogBuilder(this)

          builder.apply {
            setTitle("RATE this app")
            setMessage("If you enjoy using Sun Player, Please take a moment to rate it? Thanks for your support!")

            // The rate and decline listeners get the same editor, so whatever they write is saved
            // with the launch counters.
            setPositiveButton("RATE IT", RateClickListener(this@MainActivity, editor))
            setNeutralButton("Remind me later", RemindLaterListener)
            setNegativeButton("No, thanks", NoThanksListener(editor))
          }
          val dialog = builder.create()
          // Taps outside the dialog don't dismiss it, so the user has to pick one of the three
          // buttons.
          dialog.setCanceledOnTouchOutside(false)
          dialog.show()
        }
      }
      // Saves the counters in the background, whether or not the dialog was shown.
      editor.apply()
    }

    miniPlayer = findViewById(R.id.mini_player)


    viewPager = findViewById(R.id.viewpager)
    // Keeps both tab fragments alive, since the pager holds only two pages.
    viewPager!!.offscreenPageLimit = 2
    tabLayout= findViewById(R.id.tabLayout)
    tabLayout.setupWithViewPager(viewPager)

    viewPager?.addOnPageChangeListener(PageChangeListener())

    // Until permission is granted the pager has no adapter, so no tabs are filled.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      requestStoragePermission()
    }
    else{
      setupViewPager()
    }

  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    if (requestCode == this.requestCode) {
      // Only one permission is requested, so only the first result is checked.
      if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){

        setupViewPager()
        Toast.makeText(this@MainActivity, "Permission Granted!", Toast.LENGTH_SHORT).show()}
      else{
        Toast.makeText(this@MainActivity, "Permission Denied!", Toast.LENGTH_SHORT).show()
        // If a rationale is still wanted, ask again through the explanation dialog; if the user
        // refused for good, or on versions before M, close the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {

          requestStoragePermission()
        }else finish()

      }
    }
  }

  override fun onResume() {
    super.onResume()

    // Checked on each resume, so the mini player appears after returning to this screen once
    // playback has started.
    if (isServiceRunning(ServiceClass::class.java)) miniPlayer.visibility= View.VISIBLE
    else miniPlayer.visibility=View.GONE
  }

  override fun onStop() {
    super.onStop()

  }

  /**
   * On M and later, when a rationale is due, a dialog explains the request first: "ok" asks again
   * and "cancel" closes the activity; otherwise it asks directly.
   */
  fun requestStoragePermission(){
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
      && shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {

      MaterialAlertDialogBuilder(this).apply {
        setTitle("Permission Needed")
        setMessage("This permission needed to display music from your device")
        setPositiveButton("ok") { _, _ ->
          ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)

        }
        setNegativeButton("cancel") { dialog, _ ->
          dialog.dismiss()
          finish()

        }

        show()
      }

    }else ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),requestCode)

  }

  /**
   * The order of adds fixes the tab positions, 0 for songs and 1 for folders, which
   * SearchQueryListener relies on.
   */
  fun setupViewPager(){

      adapter= TabPagerAdapter(supportFragmentManager)


      val audioFragment= AudioFragment()
      val folderFragment=FolderFragment()


      adapter?.apply {


        fragments.add(audioFragment)
        titles.add("SONGS")

        fragments.add(folderFragment)
        titles.add("FOLDERS")

      }

      viewPager?.adapter= adapter

  }
  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.search,menu)
    // The sort choice is applied to the current list only when OK is pressed; changing the radio
    // button on its own has no effect. Indices follow itemArray: 0 Name, 1 Size, 2 Year, 3 Date
    // Modified.
    menu.findItem(R.id.sort).setOnMenuItemClickListener {

       MaterialAlertDialogBuilder(this).apply {
         setTitle("SORT BY")
         val itemArray = arrayOf("Name", "Size", "Year", "Date Modified")
         // The same IntRef goes to both listeners, so OK sees the choice made in the list; a new
         // IntRef starts at 0, so Name is preselected each time the dialog opens.
         val selection = Ref.IntRef()
         setSingleChoiceItems(itemArray, selection.element, SortDialogListener(0, selection))
         setPositiveButton("OK", SortDialogListener(1, selection))
         setNegativeButton("CANCEL",CancelListener)
         show()
       }

      // Returning true consumes the click, so onOptionsItemSelected never gets the sort item.
      true
    }
    val item = menu.findItem(R.id.search)
    searchView = item.actionView as SearchView
    // The keyboard shows a Done action instead of a search key.
    searchView?.imeOptions = EditorInfo.IME_ACTION_DONE
    searchView?.setOnQueryTextListener(SearchQueryListener())
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when(item.itemId){
      R.id.share ->{
        try {
          val shareIntent = Intent(Intent.ACTION_SEND)
          shareIntent.type = "text/plain"
          shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sun Music Player")
          var shareMessage = "\n                        "
          shareMessage += "\nLet me recommend you this application\n\n"
          shareMessage += "https://play.google.com/store/apps/details?id=$packageName                      \n                        \n                        "
          // trimIndent drops the blank first and last lines of the padded message.
          shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage.trimIndent())
          // Any failure in sharing is swallowed, so the user sees nothing.
          startActivity(Intent.createChooser(shareIntent, "choose one"))
        } catch (e: Exception) {
        }
        return true
      }
      R.id.rate -> {
        try {
          // Tries the store app's market scheme first; if nothing handles it, the store's web page
          // is opened instead.
          startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))
        } catch (anfe: ActivityNotFoundException) {
          startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
        return true
      }
      R.id.exit -> {
        // Stops the playback service before finishing, so sound doesn't keep playing after exit.
        if ( isServiceRunning(ServiceClass::class.java)) {

          stopService(Intent(this, ServiceClass::class.java))

        }
        finish()
        return true
      }
      else -> return super.onOptionsItemSelected(item)
    }
  }

  /**
   * Filters the visible tab's list as the text changes. On the folders tab,
   * FolderFragment.folderMode picks between its folder adapter and its audio adapter. Returning
   * false leaves the default handling to SearchView.
   */
  class SearchQueryListener: SearchView.OnQueryTextListener{


    override fun onQueryTextChange(text: String?): Boolean {

      return if (viewPager?.currentItem == 0){

        AudioFragment.audioAdapter?.filter?.filter(text)
        false
      } else if (viewPager?.currentItem == 1){

        if (FolderFragment.folderMode) FolderFragment.folderAdapter?.filter?.filter(text)
        else FolderFragment.audioAdapter?.filter?.filter(text)
        false
      } else false
    }

    /**
     * Submitting does nothing extra, because the filter has already run as the user typed.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {


      return false
    }

  }

  class PageChangeListener: ViewPager.SimpleOnPageChangeListener() {


    /**
     * Sets the selected page again without the scroll animation.
     */
    override fun onPageSelected(position: Int) {

      viewPager?.setCurrentItem(position,false)

    }
  }

  /**
   * Compares class names in the running-services list; on newer Android versions this list holds
   * only the app's own services, which is enough for ServiceClass.
   */
  fun isServiceRunning(serviceClass: Class<*>): Boolean {
    val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
    for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.name == service.service.className) {
        return true
      }
    }
    return false
  }
}
