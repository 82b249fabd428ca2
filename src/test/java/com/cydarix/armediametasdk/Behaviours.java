/*
 * Wires one application event to hiding one object for the activity tests: hideOn empties the
 * shared ARMediaActionsManager singleton and makes the object its only action executer. It then
 * loads a single behaviour from source "_application_" whose action targets the object's name.
 */
package com.cydarix.armediametasdk;

import com.cydarix.armediametasdk.rendering.core.ARMediaActionsManager;
import com.cydarix.armediametasdk.rendering.core.ARObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A host app's behaviours: one event of the application's that hides one object. */
public final class Behaviours {

    public static void hideOn(String eventName, ARObject object) throws JSONException {
        ARMediaActionsManager manager = ARMediaActionsManager.getInstance();
        // Resetting first drops executers and behaviours left on the same singleton by earlier
        // calls.
        manager.reset();
        manager.addActionExecuter(object);
        ArrayList<JSONObject> events = new ArrayList<>();
        events.add(new JSONObject().put("source", "_application_").put("name", eventName)
                .put("actions", new JSONArray().put(new JSONObject().put("target", object.getName()).put("name", "hide"))));
        manager.setBehavioursFromArray(events);
    }
}
