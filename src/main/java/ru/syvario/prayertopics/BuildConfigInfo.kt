/*
 * Holds the version string that the bridge returns to the page.
 */
package ru.syvario.prayertopics

object BuildConfigInfo {
    const val VERSION = "2.1.0"
}
