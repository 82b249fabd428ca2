/*
 * Checks that the ARMediaActionsManager singleton runs a behaviour only when both its source name
 * and its event name match the raised event. A button named play and timers named clock raise
 * events, and a matching behaviour hides the executer named panel. registerPanel rebuilds the
 * registry before every test because the singleton outlives each one.
 */
package com.cydarix.armediametasdk.rendering.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ARMediaActionsManagerTest {

    private final ARMediaActionsManager manager = ARMediaActionsManager.getInstance();
    private final ARObject panel = new ARObject();

    @Before
    public void registerPanel() {
        // Reset runs before registering, so each test starts with panel as the only executer and
        // no behaviours.
        manager.reset();
        panel.setName("panel");
        manager.addActionExecuter(panel);
    }

    private static JSONObject behaviour(String source, String event, String target, String action) throws JSONException {
        return new JSONObject().put("source", source).put("name", event)
                .put("actions", new JSONArray().put(new JSONObject().put("target", target).put("name", action)));
    }

    /**
     * An image button registered as an event source; its name is the source a behaviour must
     * match.
     */
    private ARButton button(String name) {
        ARButton button = new ARButton("play.png", 0.2f, 0.1f);
        button.setName(name);
        manager.addEventSource(button);
        return button;
    }

    @Test
    public void buttonPressRunsTheMatchingBehaviourOnItsTarget() throws JSONException {
        ARButton play = button("play");
        manager.setBehavioursFromArray(new ArrayList<>(Arrays.asList(behaviour("play", "on_pressed", "panel", "hide"))));

        // The toggle raises on_pressed from play, which runs the hide on panel.
        play.toggle();

        assertFalse(panel.isVisible());
    }

    @Test
    public void behaviourOfAnotherEventOrSourceRunsNothing() throws JSONException {
        ARButton play = button("play");
        manager.setBehavioursFromArray(new ArrayList<>(Arrays.asList(
                behaviour("play", "on_unpressed", "panel", "hide"),
                behaviour("stop", "on_pressed", "panel", "hide"))));

        // The toggle raises play's on_pressed, which neither behaviour names as both source and
        // event, so panel stays visible.
        play.toggle();

        assertTrue(panel.isVisible());
    }

    @Test
    public void timerTickRunsItsOnTimeBehaviour() throws Exception {
        ARTimer timer = new ARTimer(1f, "clock");
        manager.addEventSource(timer);
        manager.setBehavioursFromArray(new ArrayList<>(Arrays.asList(behaviour("clock", "on_time", "panel", "hide"))));

        timer.resume();
        // Polls every 100 ms for at most 30 rounds, 3 s in all, and stops as soon as panel hides;
        // the 1 s timer fires well inside that.
        for (int i = 0; i < 30 && panel.isVisible(); i++)
            Thread.sleep(100);

        assertFalse(panel.isVisible());
    }

    @Test
    public void pausedTimerKeepsTheTimeItRanAndAnUnarmedTimerIgnoresPausing() throws Exception {
        // A timer that was never resumed is toggled; nothing that does may fail the test.
        new ARTimer(0f, "never").toggle();
        ARTimer timer = new ARTimer(2f, "clock");
        manager.addEventSource(timer);
        manager.setBehavioursFromArray(new ArrayList<>(Arrays.asList(behaviour("clock", "on_time", "panel", "hide"))));

        // 1 s run, then a short second run: 1 s of the 2 s is left.
        timer.resume();
        Thread.sleep(1100);
        timer.pause();
        timer.resume();
        timer.pause();
        timer.resume();
        // The poll allows 1.5 s. About 0.9 s of the 2 s was left, so the timer fires in time; had
        // a pause restarted the count, 2 s would be needed and panel would still be visible.
        for (int i = 0; i < 15 && panel.isVisible(); i++)
            Thread.sleep(100);

        assertFalse(panel.isVisible());
    }
}
