/*
 * The screen as a person uses it, through MainActivity and its view model.
 */
package com.telledor.chronograph

import android.Manifest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.telledor.chronograph.stubs.ChronographStandIn
import com.telledor.chronograph.ui.ChronographViewModel
import com.telledor.chronograph.util.BallisticsCalculator
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

// A phone-sized screen: the default one leaves the history card no room.
@Config(qualifiers = "h800dp")
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    // lifecycle keeps the first Application's factory in a static; each test has a new Application.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // The static is set to null before base.evaluate(), so it is already cleared when
                // the compose rule starts the activity and this test's view model lookup runs.
                ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
                base.evaluate()
            }
        }
    }).around(compose)

    /**
     * A getter, so each read asks the provider again. With the activity as owner it hands back the
     * same view model instance the screen is using.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[ChronographViewModel::class.java]

    @Test
    fun shotReplacesPlaceholdersAndJoinsHistory() {
        compose.onNodeWithText("-- m/s").assertExists()
        compose.onNodeWithText("No shots yet").assertExists()
        compose.onNodeWithText("Test shot").performClick()
        // The expected text comes from the same formatter, applied to the speed the view model
        // recorded. The test therefore does not depend on which speed a test shot uses.
        val speed = BallisticsCalculator.formatSpeed(viewModel.currentRecord.value.speedMs)
        // Two matches are expected: the current reading and its entry in the history.
        assertEquals(2, compose.onAllNodesWithText("$speed m/s").fetchSemanticsNodes().size)
        compose.onNodeWithText("#1").assertExists()
        compose.onNodeWithText("-- m/s").assertDoesNotExist()
    }

    @Test
    fun plusAndMinusChangeTheDiameter() {
        // The + and − labels appear on more than one control, and index 0 is taken as the
        // diameter's. From 0.00mm, each press moves it by 0.01mm.
        compose.onAllNodesWithText("+")[0].performClick()
        compose.onAllNodesWithText("+")[0].performClick()
        compose.onNodeWithText("0.02mm").assertExists()
        // This label is the Unicode minus sign, not a hyphen, so a search with "-" would find
        // nothing.
        compose.onAllNodesWithText("−")[0].performClick()
        compose.onNodeWithText("0.01mm").assertExists()
    }

    @Test
    fun diameterEditorRefusesEmptyEntryAndAcceptsNumber() {
        compose.onNodeWithText("0.00mm").performClick()
        // onNode needs exactly one match, so this finds the editor's single text field by its
        // set-text action.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNodeWithText("OK").performClick()
        // An empty entry keeps the dialog open and shows an error, which is why the same field can
        // take input on the next line.
        compose.onNodeWithText("Enter a number").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("6.00")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("6.00mm").assertExists()
    }

    @Test
    fun statisticsOverTwoShots() {
        // Shots go straight through the view model on the UI thread, with exact speeds so every
        // statistic is known in advance.
        compose.runOnUiThread {
            viewModel.simulateTestShot(100f)
            viewModel.simulateTestShot(112.5f)
        }
        compose.onNodeWithText("Stats").performClick()
        // Average (100 + 112.5) / 2 = 106.25 shows as 106.3, and spread 112.5 − 100 = 12.5. Every
        // figure shows one decimal.
        for (line in listOf("Shots: 2", "Average: 106.3 m/s", "Highest: 112.5 m/s", "Lowest: 100.0 m/s", "Spread: 12.5 m/s")) {
            compose.onNodeWithText(line).assertExists()
        }
    }

    @Test
    fun clearHistoryEmptiesTheList() {
        compose.onNodeWithText("Test shot").performClick()
        compose.onNodeWithText("Clear").performClick()
        compose.onNodeWithText("#1").assertDoesNotExist()
        // With the list empty, the placeholder text comes back.
        compose.onNodeWithText("No shots yet").assertExists()
    }

    @Test
    fun deviceSheetConnectsTheChronographAndItsShotArrives() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val chronograph = ChronographStandIn().apply { advertise() }
        // The screen checks permissions again on resume.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)

        compose.onNodeWithText("Bluetooth").performClick()
        // Tapping the device's name connects it. waitForIdle lets the connection and the handshake
        // run through before any frame is sent.
        compose.onNodeWithText(chronograph.name).performClick()
        compose.waitForIdle()
        // The protocol's framing: @, a JSON object, then CR LF.
        chronograph.send("@{\"sensor\":2,\"value\":95.5}\r\n")
        compose.onNodeWithText("#1").assertExists()
        // 95.5 appears twice, on the current card and in the history, each with one decimal.
        assertEquals(2, compose.onAllNodesWithText("95.5 m/s").fetchSemanticsNodes().size)
    }

    @Test
    fun bluetoothButtonAsksForPermissionsThenOpensTheSheet() {
        compose.onNodeWithText("Bluetooth").performClick()
        val activity = shadowOf(compose.activity)
        // With no permissions granted, the button's tap records a request for both Bluetooth
        // permissions.
        val asked = activity.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), asked.requestedPermissions.toList())

        compose.runOnUiThread {
            // -1 and 0 are PackageManager's PERMISSION_DENIED and PERMISSION_GRANTED. Denying both
            // shows the refusal text and does not open the device sheet.
            compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1, -1))
        }
        compose.onNodeWithText("Bluetooth permissions were refused").assertExists()
        compose.onNodeWithText("Devices").assertDoesNotExist()

        compose.onNodeWithText("Bluetooth").performClick()
        // A second tap requests the permissions again instead of keeping the refusal. Granting
        // both then brings up the sheet's Devices text.
        val askedAgain = activity.lastRequestedPermission
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(askedAgain.requestCode, askedAgain.requestedPermissions, intArrayOf(0, 0))
        }
        compose.onNodeWithText("Devices").assertExists()
    }
}
