package com.jalnero.geode.Configurations

import com.jalnero.geode.GnssReceiver

/**
 * A button that asks for confirmation and then runs one of up to three actions (positive,
 * negative, neutral, in list order). Actions run on the UI thread.
 */
class ButtonConfigurationParameter(owner: ReceiverConfiguration, val label: String,
                                   val confirmMessageCaption: String, val confirmMessageText: String,
                                   val actions: List<ButtonAction>)
    : ConfigurationParameter(owner, label, null)
{
    override fun getParameterType(): ConfigurationParameter.ParameterType = ConfigurationParameter.ParameterType.Button

    class ButtonAction(val label: String, val action: (GnssReceiver) -> Unit)
}
