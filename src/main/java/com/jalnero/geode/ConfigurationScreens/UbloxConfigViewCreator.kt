/*
 * Builds the content of one configuration screen from a ConfigurationGroup.
 * initializeViewFromGroup first creates and initializes a ConfigurationViewController for each
 * configuration, handing it the target LinearLayout. It then appends one clickable card per
 * sub-group and returns the cards and controllers as a pair. The activity keeps the controllers
 * for refresh and save, and it attaches click listeners to the cards by position.
 */
package com.jalnero.geode.ConfigurationScreens

import android.content.Context
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.jalnero.geode.Configurations.ConfigurationGroup
import com.jalnero.geode.Configurations.ReceiverConfiguration
import com.jalnero.geode.GnssReceiver
import com.jalnero.geode.R
import com.jalnero.geode.ViewControllers.ConfigurationViewController

class UbloxConfigViewCreator
{
    private fun createConfigurationView(configurationContent: LinearLayout, layoutInflater: LayoutInflater,
                                        configuration: ReceiverConfiguration, context: Context, gnssReceiver: GnssReceiver): ConfigurationViewController
    {
        val configurationViewController = ConfigurationViewController(context, configurationContent,
                layoutInflater, configuration, gnssReceiver)
        // Initialize runs before the controller is returned, so callers receive it ready to
        // refresh or save.
        configurationViewController.Initialize()
        return configurationViewController
    }

    private fun createSubGroupView(configurationContent: LinearLayout, layoutInflater: LayoutInflater,
                                   subGroup: ConfigurationGroup): View
    {
        // Inflated without a parent and then attached explicitly by addView.
        val subGroupView = layoutInflater.inflate(R.layout.configuration_group_button, null) as CardView
        configurationContent.addView(subGroupView)

        // Lets the card take the click listener the activity sets later.
        subGroupView.isClickable = true
        val configGroupName = subGroupView.findViewById(R.id.config_group_name) as TextView
        configGroupName.text = subGroup.displayName

        return subGroupView
    }

    // Both lists follow the group's own order; a null list in the group yields an empty list in
    // the pair.
    fun initializeViewFromGroup(configurationGroup: ConfigurationGroup, context: Context,
                                gnssReceiver: GnssReceiver, configurationContent: LinearLayout, layoutInflater: LayoutInflater): Pair<ArrayList<View>, ArrayList<ConfigurationViewController>>
    {
        val configurations = configurationGroup.configurations
        val configurationGroupChildren = configurationGroup.children
        val childrenViews = arrayListOf<View>()
        val configurationViewControllers = arrayListOf<ConfigurationViewController>()

        // Only when both are null; empty but non-null lists give no toast and two empty results.
        if (configurations == null && configurationGroupChildren == null)
        {
            Toast.makeText(context, "No receiver configurations found", Toast.LENGTH_LONG).show()
        }

        if (configurations != null)
        {
            for (configuration in configurations)
            {
                configurationViewControllers.add(createConfigurationView(configurationContent, layoutInflater, configuration, context, gnssReceiver))
            }
        }

        // Cards are added after every configuration view, so they appear below them.
        if (configurationGroupChildren != null)
        {
            for (subGroup in configurationGroupChildren)
            {
                childrenViews.add(createSubGroupView(configurationContent, layoutInflater, subGroup))
            }
        }

        return Pair(childrenViews, configurationViewControllers)
    }
}
