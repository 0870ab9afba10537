/*
 * Callback through which a tapped folder row reports the folder's name and path.
 */
package app.library.list

interface FolderClickListener {
    fun openFolder(name: String, path: String)
}
