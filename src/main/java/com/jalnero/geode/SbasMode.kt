/*
 * Enumerates the SBAS modes: automatic, five named systems, or none.
 */
package com.jalnero.geode

enum class SbasMode {
  Auto, EGNOS, GAGAN, MSAS, SDCM, WAAS, None
}
