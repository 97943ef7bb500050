package com.jalnero.geode.Configurations

import com.jalnero.geode.GnssReceiver

/**
 * A button that asks for confirmation and then runs one of up to three actions (positive,
 * negative, neutral, in the order added). Actions run on the UI thread.
 */
class ButtonConfigurationParameter(owner: ReceiverConfiguration, val label: String,
                                   val confirmMessageCaption: String, val confirmMessageText: String)
    : ConfigurationParameter(owner, label, null)
{
    private val _actions = ArrayList<ButtonAction>()

    val actions: List<ButtonAction>
        get() = _actions

    fun addAction(label: String, action: (GnssReceiver) -> Unit)
    {
        _actions.add(ButtonAction(label, action))
    }

    override fun getParameterType(): ConfigurationParameter.ParameterType = ConfigurationParameter.ParameterType.Button

    class ButtonAction(val label: String, val action: (GnssReceiver) -> Unit)
}
