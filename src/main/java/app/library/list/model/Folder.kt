package app.library.list.model

/**
 * A folder holding music files; equal folders collapse into one in a HashSet.
 */
data class Folder(val title: String, val path: String)
