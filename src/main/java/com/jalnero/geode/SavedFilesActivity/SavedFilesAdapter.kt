/*
 * Turns the shared SavedFileItem list into saved_files_item rows that show each item's title and
 * info. The adapter only reads the list; its owner changes it and sends the notify calls. Each row
 * forwards taps to SavedFilesInterface with its path and leaves all file actions to the owner.
 */
package com.jalnero.geode.SavedFilesActivity

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.jalnero.geode.R

class SavedFilesAdapter(val context: Context, val items: List<SavedFileItem>, val clickInterface: SavedFilesInterface): RecyclerView.Adapter<SavedFilesAdapter.SavedFilesViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SavedFilesViewHolder {
        return SavedFilesViewHolder(LayoutInflater.from(context).inflate(R.layout.saved_files_item,parent,false))
    }

    override fun getItemCount(): Int {
        // Reads the live list, so RecyclerView sees the size as of the owner's last change.
        return items.count()
    }

    //Bind ViewHolder where to pass the information one by one
    override fun onBindViewHolder(holder: SavedFilesViewHolder, position: Int) {
        holder.bindView(context, items[position],clickInterface)
    }

    class SavedFilesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Listeners are set again on every bind because holders are recycled across positions, so
         * each new closure captures the current item's path.
         */
        fun bindView(context: Context, fileItem: SavedFileItem, handleclickInterface: SavedFilesInterface) {
            val titleTextView = itemView.findViewById(R.id.file_name_textview) as TextView
            titleTextView.text = fileItem.title

            val infoTextView = itemView.findViewById(R.id.file_info_textview) as TextView
            infoTextView.text = fileItem.info

            itemView.setOnClickListener { view: View -> handleclickInterface.cellClick(fileItem.path)}

            (itemView.findViewById(R.id.file_info_more_btn) as ImageButton).setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    handleclickInterface.showPopupMenu(itemView.findViewById(R.id.file_info_more_btn) as ImageButton, fileItem.path)
                }
            })
        }
    }

}
