/*
 * Holds one saved-file row's display title, info text and absolute path.
 */
package com.jalnero.geode.SavedFilesActivity

class SavedFileItem(val title: String, val info: String, val path: String) {
}
