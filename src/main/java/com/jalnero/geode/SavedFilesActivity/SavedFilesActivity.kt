/*
 * Lists the plain-text files in the app's external files directory and lets the user open, share
 * or delete them. onCreate sets up the RecyclerView with SavedFilesAdapter, and onResume refills
 * the list each time the screen comes to the front. The adapter calls back through
 * SavedFilesInterface for row taps and each row's menu button. itemsList is the same list object
 * the adapter reads, so it is changed only in place and each change is followed by a notify call.
 */
package com.jalnero.geode.SavedFilesActivity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.jalnero.geode.R
import com.jalnero.geode.Utility.GeodeLogger

import java.io.File
import java.util.Date

class SavedFilesActivity : AppCompatActivity(), SavedFilesInterface {

    /**
     * Shared by reference with the adapter; initRecyclerview assigns it, and that must happen
     * before loadAdapterWithFiles touches it.
     */
    lateinit var itemsList: MutableList<SavedFileItem>
    lateinit var adapter: SavedFilesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_saved_files)

        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar?)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        initRecyclerview()
    }

    private fun initRecyclerview() {
        itemsList = mutableListOf()
        adapter = SavedFilesAdapter(this,itemsList,this)

        val recyclerview = findViewById(R.id.files_recyclerview) as RecyclerView
        recyclerview.adapter = adapter

        recyclerview.layoutManager = LinearLayoutManager(this,  LinearLayoutManager.VERTICAL, false)
        recyclerview.setHasFixedSize(true)
    }

    /**
     * Rebuilds every row from disk: clears the list, keeps the .txt names, sorts them by title and
     * redraws the whole list.
     */
    private fun loadAdapterWithFiles(){
        itemsList.clear()

        // listFiles() is not recursive, so only the top level of the directory is listed. With no
        // storage mounted there is nothing to list.
        val files = getExternalFilesDir(null)?.listFiles() ?: arrayOf()
        // Filter for just text files
        val list = mutableListOf<SavedFileItem>()
        for (file in files){
            // The match is case-sensitive, so notes.TXT is left out.
            if (file.extension == "txt"){
                // The info text is the modification time as Date.toString renders it in the
                // device's default time zone.
                list.add(SavedFileItem(file.name, Date(file.lastModified()).toString(),file.absolutePath))
            }
        }

        // String order is case-sensitive, so B.txt comes before a.txt because uppercase letters
        // sort first.
        itemsList.addAll(list.sortedWith(compareBy { it.title }))
        adapter.notifyDataSetChanged()
    }

    /**
     * Hands the file to a viewer as a FileProvider content URI rather than a file path; the grant
     * flag lets the receiving app read it.
     */
    override fun cellClick(filePath: String) {
        val file = File(filePath)
        // getUriForFile throws if no provider with this authority is declared or its paths don't
        // cover the file.
        val uri = FileProvider.getUriForFile(this,
                packageName + ".provider",
                file)

        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(uri, "text/plain")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // Checking for a handler first avoids the ActivityNotFoundException that startActivity
        // would throw, and shows a dialog instead.
        if (intent.resolveActivity(packageManager) == null) {
            AlertDialog.Builder(this)
                    .setTitle("Can't Open File")
                    .setMessage("You don't have any apps installed that can open a text file.")
                    .setPositiveButton(R.string.ok_button) { dialog, _ -> dialog.dismiss() }
                    .create()
                    .show()
            return
        } else {
            startActivity(intent)
        }
    }

    override fun showPopupMenu(anchorView: View, filePath: String) {
        val popupMenu = PopupMenu(this, anchorView)

        popupMenu.inflate(R.menu.saved_file_menu)
        popupMenu.setOnMenuItemClickListener(object: PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                // Returning true marks the click as handled; any other item id is left unhandled.
                return when (item!!.itemId) {
                    R.id.action_delete -> {
                        deleteClick(filePath)
                        true
                    }
                    R.id.action_share -> {
                        shareClick(filePath)
                        true
                    }
                    else -> false
                }
            }
        })

        popupMenu.show()
    }

    /**
     * Nothing is removed until the user confirms with the positive button.
     */
    private fun deleteClick(filePath:String) {
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_file_title))
                .setMessage(getString(R.string.delete_file_message))
                .setPositiveButton(getString(R.string.delete), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        deleteItem(filePath)
                    }
                })
                .setNegativeButton(getString(R.string.Cancel)) { dialog, _ -> dialog.dismiss() }
                .create()
                .show()
    }

    /**
     * Removes the file and then its row; the log records every attempt, failed ones included.
     */
    private fun deleteItem(filePath: String) {
        // Update memory
        val deleted = File(filePath).delete()
        GeodeLogger.writeToLogFile("User tried to delete file: " +  filePath + "; Delete successful? " + deleted)
        // A file that could not be removed keeps its row.
        if (!deleted) {
            return
        }
        Toast.makeText(this,"File Deleted",Toast.LENGTH_LONG).show()
        val index = itemsList.indexOfFirst{it.path == filePath}
        itemsList.removeAt(index)
        // Removing just that index animates one row out instead of redrawing the whole list.
        adapter.notifyItemRemoved(index)
    }

    /**
     * Offers the file through the system chooser; ACTION_SEND receivers read the content URI from
     * EXTRA_STREAM.
     */
    private fun shareClick(filePath: String) {
        val file = File(filePath)
        val intent = Intent()

        val uri = FileProvider.getUriForFile(this,
                packageName + ".provider",
                file)

        intent.action = Intent.ACTION_SEND
        intent.setDataAndType(uri,"text/plain")
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent,"Share Document"))
    }

    /**
     * Runs after onCreate and on each return to this screen, so files added or removed elsewhere
     * show up.
     */
    override fun onResume() {
        super.onResume()
        loadAdapterWithFiles()
    }
}
