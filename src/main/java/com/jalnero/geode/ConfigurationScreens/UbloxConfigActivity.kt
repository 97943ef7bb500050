/*
 * Shows one group of receiver configurations, chosen by the intent extra or "Root" when the extra
 * is absent, once the service connection supplies the receiver. onServiceConnected builds the
 * views a single time through UbloxConfigViewCreator and keeps the returned controllers. It also
 * wires each sub-group card to open another instance of this activity keyed by that sub-group.
 * initPreferences then refreshes every controller from the receiver on a background coroutine. The
 * floating button saves each controller to the receiver off the main thread and then sends
 * SaveConfigCommand, and both preference methods do nothing until the controllers exist.
 */
package com.jalnero.geode.ConfigurationScreens

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.Toast

import com.jalnero.geode.Commands.UBlox.SaveConfigCommand
import com.jalnero.geode.Configurations.ConfigurationContainer
import com.jalnero.geode.Configurations.ConfigurationGroup
import com.jalnero.geode.GeodeOptionsActivity
import com.jalnero.geode.GeodeService
import com.jalnero.geode.GnssReceiver
import com.jalnero.geode.NmeaReceiver
import com.jalnero.geode.R
import com.jalnero.geode.ViewControllers.ConfigurationViewController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UbloxConfigActivity : GeodeOptionsActivity()
{
    /**
     * Intent extra name for the group key; onSubGroupClick writes it and onServiceConnected reads
     * it.
     */
    val ConfigGroupKey = "ConfigGroup"

    private lateinit var ubloxConfigViewCreator: UbloxConfigViewCreator

    internal var _fab: FloatingActionButton? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_configuration)
        ubloxConfigViewCreator = UbloxConfigViewCreator()

        _fab = findViewById(R.id.fab) as FloatingActionButton
        _fab!!.setOnClickListener {
            // Stays disabled for the whole save, so repeated taps cannot start overlapping saves.
            _fab!!.isEnabled = false
            GlobalScope.launch(Dispatchers.Main) {
                // Save off the main thread, then re-enable the button
                withContext(Dispatchers.Default) { savePreferences() }
                _fab!!.isEnabled = true
            }
        }

        _toolbar = findViewById(com.jalnero.geode2a.R.id.toolbar)
        _toolbar!!.title = getString(R.string.configure_title)
        setSupportActionBar(_toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean
    {
        // The item is asserted non-null; home is the up arrow enabled in onCreate, and finishing
        // returns to the parent group's screen when this one was opened from a card.
        return when (item!!.itemId)
        {
            android.R.id.home ->
            {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Each sub-group opens as its own activity instance, so going down the tree stacks screens and
     * back or up pops them.
     */
    private fun onSubGroupClick(view: View, subGroup: ConfigurationGroup)
    {
        val intent = Intent(this, UbloxConfigActivity::class.java)
        intent.putExtra(ConfigGroupKey, subGroup.key)
        startActivity(intent)
    }

    private var _receiver: NmeaReceiver? = null
    private var _configurations: ConfigurationContainer? = null

    private var _configurationViewControllers: ArrayList<ConfigurationViewController>? = null
    private var _viewInitialized = false
    private var _toolbar: Toolbar? = null

    override fun onServiceConnected(geodeServiceBinder: GeodeService.GeodeServiceBinder)
    {
        super.onServiceConnected(geodeServiceBinder)

        _receiver = geodeServiceBinder.getReceiver()
        _configurations = _receiver!!.getConfigurations()

        // No extra means the top-level screen.
        var configGroupKey = intent.getStringExtra(ConfigGroupKey)

        if (configGroupKey == null)
        {
            configGroupKey = "Root"
        }

        if (_configurations!!.hasGroup(configGroupKey))
        {
            val configurationGroup = _configurations!!.getGroup(configGroupKey)

            // A later service connection skips the rebuild, so views, controllers and listeners
            // are not appended a second time; only the refresh below runs again.
            if (!_viewInitialized)
            {
                val configurationContent: LinearLayout = findViewById(R.id.ConfigurationContent)
                val result = ubloxConfigViewCreator.initializeViewFromGroup(configurationGroup, this,
                        _receiver as GnssReceiver, configurationContent, layoutInflater)

                _configurationViewControllers = result.second

                // result.first holds one card per child in the same order as
                // configurationGroup.children, which the index-based listeners depend on.
                assignChildClickListeners(result.first, configurationGroup)
                _viewInitialized = true
            }

            // Runs on GlobalScope's default dispatcher, not the main thread.
            GlobalScope.launch { initPreferences() }
        }
        else
        {
            Toast.makeText(this, "Could not find config group " + configGroupKey, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Pairs cards with sub-groups by position, so the third card opens children[2]; the list is
     * non-empty only when children is non-null.
     */
    private fun assignChildClickListeners(childrenViews: ArrayList<View>, configurationGroup: ConfigurationGroup)
    {
        var i = 0

        for (view in childrenViews)
        {
            // A fresh copy per iteration, because a Kotlin lambda captures the var i itself and
            // every listener would otherwise see its final value.
            val index = i
            view.setOnClickListener { onSubGroupClick(view, configurationGroup.children!![index]) }
            i++
        }
    }

    override fun onDescriptionToggleClick(view: View)
    {
        // The table is looked up under the toggle's own parent, so each row opens or closes only
        // its own description.
        val parent = view.parent as ViewGroup
        val descriptionTable = parent.findViewById<View>(R.id.config_description_table) as TableLayout

        if (descriptionTable.visibility == View.GONE)
        {
            descriptionTable.visibility = View.VISIBLE
        }
        else
        {
            descriptionTable.visibility = View.GONE
        }
    }

    override fun initPreferences()
    {
        // Still null before the views for a found group are built, so the refresh is skipped.
        val configurationViewControllers = _configurationViewControllers ?: return

        for (controller in configurationViewControllers)
        {
            controller.refresh(_receiver as GnssReceiver)
        }
    }

    override fun savePreferences()
    {
        // Returns without sending anything until the views for a known group have been built.
        val configurationViewControllers = _configurationViewControllers ?: return

        // Each controller writes its own value to the receiver first, and SaveConfigCommand is
        // sent only after all of them.
        for (controller in configurationViewControllers)
        {
            controller.save(_receiver as GnssReceiver)
        }

        _receiver!!.sendCommand(SaveConfigCommand())
    }
}
