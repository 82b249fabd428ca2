/*
 * Routes named events to actions through one shared instance holding behaviour rules loaded from a
 * file or array, the event sources that raise events, and the action executers that run them.
 * Sources receive this manager through setActionsManager when added and lose it when removed or on
 * reset; executers are only kept in a list. handle matches each incoming event by name and source
 * against the rules and sends every action of each match to the executer named by its target.
 * getInstance runs init, which the registration methods need.
 */
package com.cydarix.armediametasdk.rendering.core;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ARMediaActionsManager {

    /**
     * Created lazily by getInstance and kept for the process; reset empties it but keeps the same
     * object.
     */
    private static ARMediaActionsManager instance = null;
    private ArrayList<IARMediaActionExecuterListener> actions_executers;
    private ArrayList<IARMediaEventSourceListener> events_sources;
    /**
     * Behaviour rules, each an event name and source with its actions; replaced as a whole by
     * setBehavioursFromFile or setBehavioursFromArray.
     */
    private ArrayList<ARMediaEvent> events;

    public static ARMediaActionsManager getInstance() {
        if(instance == null) {
            instance = new ARMediaActionsManager();
            instance.init();
        }
        return instance;
    }

    public void init() {
        actions_executers = new ArrayList<IARMediaActionExecuterListener>();
        events_sources = new ArrayList<IARMediaEventSourceListener>();
        events = new ArrayList<ARMediaEvent>();
    }

    /**
     * Empties both registries but leaves the loaded behaviours in place, unlike reset.
     */
    public void dealloc() {
        actions_executers.clear();
        events_sources.clear();
    }

    public boolean setBehavioursFromFile(String filename) {
        if (filename == null)
            return false;
        File file = new File(filename);
        file.isAbsolute();
        if (!file.exists()) {
            Log.i("WARNING","Could not find behaviour file.");
            return false;
        }
        JSONArray events_dict_array = ARMediaSDKUtilities.initializeArrayFromFile(filename);


        // Validation happens before this.events is replaced, so a failed load keeps the previous
        // behaviours.
        if (events_dict_array == null || events_dict_array.length() == 0) {
            Log.i("ERROR","Could not init behaviour from file: " + filename);
            return false;
        }
        if (this.events != null)
            Log.i("WARNING","Replacing current behaviour with new one.");
        this.events = new ArrayList<ARMediaEvent>();

        ARMediaEvent event;

        // An entry that is not a JSON object is skipped with a warning, so the count logged below
        // can be less than the array length.
        for (int i = 0; i < events_dict_array.length(); ++i) {
            try {
                event = new ARMediaEvent(events_dict_array.getJSONObject(i));
                this.events.add(event);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i("WARNING","Could not add an event.");
            }
        }
        Log.i("NOTICE","Added " + events.size() + " events.");
        return true;
    }

    public boolean setBehavioursFromArray(ArrayList<JSONObject> events_dict_array) {
        if (events_dict_array == null || events_dict_array.size() == 0) {
            Log.i("ERROR","ERROR: Could not init behaviour from array");
            return false;
        }
        if (this.events != null)
            Log.i("WARNING","WARNING: Replacing current behaviours whit new one");
        this.events = new ArrayList<ARMediaEvent>();


        for (int i = 0; i < events_dict_array.size(); ++i) {
            // Unlike the file loader, entries are used as given with no per-entry error handling.
            ARMediaEvent event = new ARMediaEvent(events_dict_array.get(i));
            this.events.add(event);
         }
        Log.i("INFO","INFO: Added " + events.size() + " events");
        return true;
    }

    /**
     * Detaches each source by handing it a null manager, then drops every list and rebuilds empty
     * ones through init, so sources, executers and behaviours all have to be registered again.
     */
    public void reset() {
        actions_executers.clear();
        actions_executers = null;
        for (IARMediaEventSourceListener event_source : events_sources)
           event_source.setActionsManager(null);
        events_sources.clear();
        events_sources = null;
        events = null;
        init();
    }


    /**
     * Every rule with equal name and source runs, not just the first, and its actions run in list
     * order; e.g. two rules for on_pressed from "btn" both fire. A target with no executer is
     * skipped so the remaining actions still run.
     */
    public void handle(ARMediaEvent event) {
        Log.i("DEBUG","handling event...");
        // Until behaviours are loaded, incoming events are dropped here.
        if (events==null || events.size()==0){
            Log.i("WARNING","No behaviours defined for actions manager yet.");
            return;
        }
        Log.i("DEBUG","handling...incoming event: " + event.getName() + "- source: " + event.getSource());
        for (ARMediaEvent e : events) {
            Log.i("DEBUG","handling...registered event: " + e.getName());
            if (!e.getName().equals(event.getName()) || !e.getSource().equals(event.getSource()))
                continue;
            Log.i("DEBUG","handling...registered event: matched!");
            for (ARMediaAction a : e.getActions()) {
                Log.i("DEBUG","handling...target: " + a.getTarget());
                IARMediaActionExecuterListener executer = getActionExecuterByName(a.getTarget());
                if (executer==null) {
                    Log.i("WARNING","Could not find action executer with name: " + a.getTarget());
                    continue;
                }
                Log.i("DEBUG","handling...executing action:" + a.getName() + "- target: " + a.getTarget());
                executer.execute(a);
            }
        }
    }

    public void addEventSource(IARMediaEventSourceListener source) {
        if (source == null)
        {
            return;
        }
        if (events_sources == null)
        {
            Log.i("WARNING","Events sources not initd yet.");
            return;
        }
        if (events_sources.contains(source))
        {
            Log.i("WARNING","Event source already added.");
            return;
        }
        // Names are kept unique, so getEventSourceByName and removeEventSourceByName find a single
        // match.
        for(IARMediaEventSourceListener s : events_sources)
            if (source.getName().equals(s.getName()))
            {
                Log.i("WARNING","Event source already present with same name.");
                return;
            }
        // The manager is handed to the source only after every check has passed.
        source.setActionsManager(this);
        events_sources.add(source);
    }

    public void removeEventSource(IARMediaEventSourceListener source) {
        if (source == null)
        {
            return;
        }
        if (events_sources == null)
        {
            return;
        }
        IARMediaEventSourceListener source_to_remove = null;
        for(IARMediaEventSourceListener s : events_sources)
            if (s.equals(source))
            {
               source_to_remove = s;
                break;
            }
        if (source_to_remove == null)
            return;
        source_to_remove.setActionsManager(null);
        events_sources.remove(source_to_remove);
    }

    public void removeEventSourceByName(String name) {
        if (name == null)
        {
            return;
        }
        if (events_sources == null)
        {
            return;
        }
        IARMediaEventSourceListener source_to_remove = null;
        for(IARMediaEventSourceListener s : events_sources)
            if (s.getName().equals(name))
            {
                source_to_remove = s;
                break;
            }
        if (source_to_remove == null)
            return;
        source_to_remove.setActionsManager(null);
        events_sources.remove(source_to_remove);
    }

    public ArrayList<IARMediaEventSourceListener> getEventSources() {
        if (events_sources == null)
            return null;
        // A copy, so callers can add or remove entries without changing the registry.
        return new ArrayList<>(events_sources);
    }

    public IARMediaEventSourceListener getEventSourceByName(String name) {
        for(IARMediaEventSourceListener s : events_sources)
            if (s.getName().equals(name))
                return s;
        Log.i("WARNING","Event source not found for specified name.");
        return null;
    }

    public void addActionExecuter(IARMediaActionExecuterListener executer) {
        if (executer == null)
        {
            return;
        }
        if (actions_executers == null)
        {
            Log.i("WARNING","Executers not initd yet.");
            return;
        }
        if (actions_executers.contains(executer))
        {
            Log.i("WARNING","Executer already added.");
            return;
        }
        // Executer names are kept unique because handle resolves each target through
        // getActionExecuterByName, which returns the first name match.
        for(IARMediaActionExecuterListener e : actions_executers)
            if (executer.getName().equals(e.getName()))
            {
                Log.i("WARNING","Executer already present with same name.");
                return;
            }
        actions_executers.add(executer);
    }

    public void removeActionExecuter(IARMediaActionExecuterListener executer) {
        if (executer == null)
        {
            return;
        }
        if (actions_executers == null)
        {
            return;
        }
        IARMediaActionExecuterListener executer_to_remove = null;
        // Matched by identity, while removeEventSource matches with equals.
        for(IARMediaActionExecuterListener e : actions_executers)
            if (e == executer)
            {
                executer_to_remove = e;
                break;
            }
        // When nothing matched this is remove(null), which leaves the list unchanged because
        // addActionExecuter never adds null.
        actions_executers.remove(executer_to_remove);
    }

    public void removeActionExecuterByName(String name) {
        if (name == null)
        {
            return;
        }
        if (actions_executers == null)
        {
            return;
        }
        IARMediaActionExecuterListener executer_to_remove = null;
        for(IARMediaActionExecuterListener e : actions_executers)
            if (e.getName().equals(name))
            {
                executer_to_remove = e;
                break;
            }
        actions_executers.remove(executer_to_remove);
    }

    public ArrayList<IARMediaActionExecuterListener> getActionExecuters() {
        if (actions_executers == null)
            return null;
        return new ArrayList<>(actions_executers);
    }

    /**
     * Used by handle for every action: a linear scan returning the first executer whose getName
     * equals the target, or null after logging a warning.
     */
    public IARMediaActionExecuterListener getActionExecuterByName(String name) {
        for(IARMediaActionExecuterListener e : actions_executers)
            if (e.getName().equals(name))
                return e;
        Log.i("WARNING","Executer not found for specified name.");
        return null;
    }



}
