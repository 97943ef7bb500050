/*
 * Callbacks a saved-file row sends to its owner, keyed by file path.
 */
package com.jalnero.geode.SavedFilesActivity

import android.view.View

interface SavedFilesInterface {
    fun cellClick(filePath:String)
    fun showPopupMenu(anchorView: View, filePath: String)
}
