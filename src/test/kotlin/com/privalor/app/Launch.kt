package com.privalor.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric on a cache folder and prints its screen (not a test):
 * mvn test -Dtest=Launch -Dfolder=/path/to/download
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        Host.setup(listOf(System.getProperty("folder") ?: error("give -Dfolder=<cache folder>")))
        ActivityScenario.launch(MainActivity::class.java).use {
            Host.waitForScan(rule)
            Host.texts(rule).forEach(::println)
        }
    }
}
