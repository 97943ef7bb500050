package com.jalnero.geode.messages

class JdiffMessage(data: List<String>) : NmeaMessage() {
    companion object {
        const val TYPE = "JDIFF"
    }

    init {
        // Both getters read from mData on every access rather than caching, so they reflect this
        // list.
        mData = data
    }

    // Field 1 of the sentence, or empty when the data is missing or too short
    var requestedSource: String = ""
        get() {
            // Index 0 is never read here; indexing starts at field 1.
            val fields = mData ?: return ""
            return if (fields.size >= 2) fields[1] else ""
        }

    // Field 2 of the sentence, or empty when the data is missing or too short
    var appliedSource: String = ""
        get() {
            val fields = mData ?: return ""
            return if (fields.size >= 3) fields[2] else ""
        }
}
