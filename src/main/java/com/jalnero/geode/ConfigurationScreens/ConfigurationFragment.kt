/*
 * Shows one configuration group of the receiver held by the bound service and lets the user open
 * its subgroups or save changes. onCreate picks the group key from the fragment arguments, and
 * onCreateView inflates the layout and wires the save button. When the base class reports a bound
 * service, serviceIsConnected fetches the receiver's configurations, builds rows and controllers
 * for the group, and refreshes them off the main thread. Losing the service clears the rows.
 * Saving has every controller save and then sends SaveConfigCommand.
 */
package com.jalnero.geode.ConfigurationScreens

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.Toast

import com.jalnero.geode.Commands.UBlox.SaveConfigCommand
import com.jalnero.geode.Configurations.ConfigurationContainer
import com.jalnero.geode.Configurations.ConfigurationGroup
import com.jalnero.geode.GnssReceiver
import com.jalnero.geode.NmeaReceiver
import com.jalnero.geode.R
import com.jalnero.geode.ViewControllers.ConfigurationViewController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConfigurationFragment : BaseConfigFragment() {

    private var _configurations: ConfigurationContainer? = null
    private lateinit var ubloxConfigViewCreator: UbloxConfigViewCreator
    /**
     * Null until a connection builds the views; initPreferences and savePreferences return early
     * while it is null.
     */
    private var _configurationViewControllers: ArrayList<ConfigurationViewController>? = null
    /**
     * Stays empty when the arguments carry no group key, in which case hasGroup decides whether
     * anything is shown.
     */
    private var _currentConfigGroup: String = ""
    private var _receiver: NmeaReceiver? = null
    private var _fab: FloatingActionButton? = null

    //region onCreate
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey(ConfigGroupKey)) {
                // A key that is present but holds null falls back to "Root".
                _currentConfigGroup = it.getString(ConfigGroupKey) ?: "Root"
            }
        }
        ubloxConfigViewCreator = UbloxConfigViewCreator()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.activity_configuration, container, false)
        val toolbar: Toolbar = rootView.findViewById(R.id.toolbar)
        toolbar.visibility = View.GONE
        _fab = rootView.findViewById<View>(R.id.fab) as FloatingActionButton
        // Saves in the background, then re-enables the button on the main thread
        _fab!!.setOnClickListener {
            // Disabled until the save finishes, so repeated taps cannot start overlapping saves.
            _fab!!.setEnabled(false)
            // Launched on Main so that the re-enable below runs on the UI thread, while
            // withContext suspends until the save on the Default pool ends.
            GlobalScope.launch(Dispatchers.Main) {
                withContext(Dispatchers.Default) {
                    savePreferences()
                }
                _fab!!.setEnabled(true)
            }
        }
        return rootView
    }

    //endregion

    //region serviceIsConnected
    override fun serviceIsConnected() {


        // The base class sets the binder before calling this, so the !! holds here.
        _receiver = mGeodeServiceBinder!!.getReceiver()
        _configurations = _receiver!!.configurations
        val configurations = _configurations!!

        // An unknown key only shows a toast, so the controllers stay null and saving does nothing.
        if(configurations.hasGroup(_currentConfigGroup)) {
            val groupToCreate = configurations.getGroup(_currentConfigGroup)
            val content = view!!.findViewById<LinearLayout>(R.id.ConfigurationContent)
            // The cast needs the receiver to be a GnssReceiver; pair.first's views are later
            // matched by position to the group's children.
            val pair = ubloxConfigViewCreator.initializeViewFromGroup(groupToCreate, context!!, _receiver!! as GnssReceiver, content, layoutInflater)
            _configurationViewControllers = pair.second
            assignChildClickListeners(pair.first, groupToCreate)
            //TODO add listener
            GlobalScope.launch {
                // Runs on the Default dispatcher, so each controller's refresh happens off the
                // main thread.
                initPreferences()
            }
        }else{
            Toast.makeText(context, "Could not find config group $_currentConfigGroup", Toast.LENGTH_LONG).show()
        }
    }

    override fun serviceIsDisconnected() {
        // The base class calls this from onPause, so the rows are removed and the next connection
        // rebuilds them without duplicates.
        val content = view!!.findViewById<LinearLayout>(R.id.ConfigurationContent)
        content.removeAllViews()
    }

    private fun assignChildClickListeners(childrenViews: ArrayList<View>, configurationGroup: ConfigurationGroup){
        var i = 0
        for(view in childrenViews){
            // Copied into a val on each pass so that every listener keeps its own position; the
            // third view opens children[2] rather than the final value of i.
            val index = i
            view.setOnClickListener(object : View.OnClickListener{
                override fun onClick(clickedView: View) {
                    val subGroup = configurationGroup.children[index]
                    onSubGroupClick(view, subGroup)
                }
            })
            i++
        }
    }

    private fun onSubGroupClick(view: View, subGroup: ConfigurationGroup){
        // Passes the subgroup's key under the same ConfigGroupKey that onCreate reads.
        val intent = Intent(context, UbloxConfigActivity::class.java)
        intent.putExtra(ConfigGroupKey, subGroup.key)
        startActivity(intent)
    }

    //region Options Menu
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item!!.itemId) {
            android.R.id.home -> {
                // The Up button is consumed with no action.
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    fun onDescriptionToggleClick(view: View){
        // Looks up the table under the clicked view's parent, so each row toggles only its own
        // description.
        val descriptionTable: TableLayout = (view.parent as ViewGroup).findViewById<View>(R.id.config_description_table) as TableLayout
        if(descriptionTable.visibility == View.GONE){
            descriptionTable.visibility = View.VISIBLE
        }else{
            descriptionTable.visibility = View.GONE
        }
    }



    protected fun initPreferences(){
        _configurationViewControllers?: return
        //TODO: Do this first just checking for true commands and also add in a progress bar
        _configurationViewControllers!!.forEach { configurationViewController: ConfigurationViewController -> configurationViewController.refresh(_receiver as GnssReceiver?) }
    }

    fun savePreferences(){
        // Returns early when no controllers were built, as initPreferences does.
        _configurationViewControllers?: return

        // All controllers save first, and only then is a single SaveConfigCommand sent to the
        // receiver.
        _configurationViewControllers!!.forEach{ it.save(_receiver as GnssReceiver?)}

        _receiver!!.sendCommand(SaveConfigCommand())
    }

    companion object {
        val ConfigGroupKey = "ConfigGroup"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         * @param configGroupKey The key for the current configuration group.
         * @return A new instance of fragment ConfigurationFragment.
         */
        fun newInstance(configGroupKey: String): ConfigurationFragment {
            // The key goes into the arguments, which onCreate reads back.
            val fragment = ConfigurationFragment()
            val args = Bundle()
            args.putString(ConfigGroupKey, configGroupKey)
            fragment.arguments = args
            return fragment
        }
    }
    //endregion
}
