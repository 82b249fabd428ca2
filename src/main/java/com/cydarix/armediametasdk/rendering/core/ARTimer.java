/*
 * Named countdown that raises an on_time event through its actions manager once a set number of
 * seconds has run after resume. Configuration filters and sorts the times and keeps a name for
 * each one. Each tick cancels the java.util.Timer that fired, sends the event, and then either
 * schedules the gap to the next time or, at the last time, restarts only if repeat is set. pause
 * and resume share timerStarted, timerElapsed and next_interval_event, so a resumed wait covers
 * only the seconds left.
 */
package com.cydarix.armediametasdk.rendering.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Time object
 */
public class ARTimer extends ARObject implements IARMediaEventSourceListener, IARMediaActionExecuterListener {


    // MARK: - Properties

    private Timer current_timer;
    /**
     * Wall-clock start of the current run segment; pause measures from it.
     */
    private Date timerStarted;
    /**
     * Whole seconds already run toward the next event before the latest pause.
     */
    private double timerElapsed;
    private Integer m_next_time_event_index;
    /**
     * Seconds from the last scheduled point to the next event; resume waits this value minus
     * timerElapsed.
     */
    private Float next_interval_event;

    /**
     * Hides ARObject.name: getName returns this value, but event code inherited from ARObject
     * still reads the parent's field.
     */
    private String name;

    private boolean repeat;
    /**
     * True once configured. A timer whose configuration failed keeps it false and has no timer
     * armed, so resume, pause and toggle all do nothing.
     */
    private boolean paused;

    /**
     * Maps each valid time to its event name; a duplicate time keeps the last name given.
     */
    private HashMap<Number, String> named_times;
    private ArrayList<Float> valid_times;

    /**
     * Hides ARObject's field; setActionsManager here sets only this one, so events from inherited
     * ARObject methods read the parent's field.
     */
    ARMediaActionsManager actions_manager;

    public static final Comparator<Integer> ASCENDING_COMPARATOR = new Comparator<Integer>() {
        @Override
        public int compare(Integer o1, Integer o2) {
            return o1 - o2;
        }
    };


    // MARK: - Lifecycle

    public ARTimer (Float time, String name) {
        super();

        // A null or empty name leaves the timer unconfigured.
        if(name == null)
            return;
        if((name.isEmpty() || name.equals("")) == true)
            return;

        ArrayList<Float> times = new ArrayList<Float>();
        times.add(time);

        ArrayList<String> names = new ArrayList<String>();
        names.add(name);

        initWithTimesAndNames(times, names);

    }

    // Private Methods

    private void initWithTimesAndNames(ArrayList<Float> times, ArrayList<String> names) {

        // The lists must be non-null, non-empty and of equal length, or the timer stays
        // unconfigured.
        if(names == null)
            return;
        if(times == null)
            return;
        if(times.size() == 0 || names.size() == 0)
            return;
        if(times.size() != names.size())
            return;

        // The timer's own name comes from the first entry, before any entry is filtered out.
        this.name = names.get(0);

        repeat = false;

        valid_times = new ArrayList<Float>();
        named_times = new HashMap<Number, String>();

        for(int i = 0; i < times.size(); ++i) {

            Float time = times.get(i);
            String name = names.get(i);

            if(time == null || name == null)
                continue;
            // Zero and negative times are skipped, as are null entries and empty names.
            if(time <= 0)
                continue;
            if( (name.equals("")) == true )
                continue;

            valid_times.add(time);
            named_times.put(time, name);

        }

        // When nothing is valid, both collections are dropped and the timer stays unconfigured.
        if (valid_times.size() == 0) {

            valid_times.clear();
            named_times.clear();

            valid_times = null;
            named_times = null;

            return;

        }

        // Sorting keeps the gaps computed in onTick non-negative; times [5, 2] become [2, 5], and
        // the first wait is then 2 seconds.
        Collections.sort(valid_times);

        current_timer = null;
        timerElapsed = 0;

        m_next_time_event_index = 0;
        next_interval_event = valid_times.get(m_next_time_event_index);

        // Configured timers start paused, and nothing is scheduled until resume.
        paused = true;

    }

    @Override
    public void destroy() {

        // ARObject.destroy runs first, then any pending tick is cancelled.
        super.destroy();

        if (current_timer != null) {
            current_timer.cancel();
            current_timer = null;
        }
        timerStarted = null;

        if (valid_times != null)
            valid_times.clear();
        valid_times = null;

        if (named_times != null)
            named_times.clear();
        named_times = null;

        actions_manager = null;

    }

    /**
     * Runs on the java.util.Timer's background thread; cancelling the timer that fired ends its
     * thread, and each later wait gets a new Timer.
     */
    private void onTick (final Timer timer) {

        timer.cancel();

        Number key = valid_times.get(m_next_time_event_index);
        String name = named_times.get(key);

        Log.i("DEBUG", "time: " + key.floatValue() + " " + name);

        // Execute event here if we have any
        JSONObject jsonEvent = new JSONObject();
        // The event is shaped as {"name":"on_time","source":<timer
        // name>,"parameters":{"time":<time>,"name":<time's name>}}.
        JSONObject jsonParams = new JSONObject();
        try {

            jsonEvent.put("name", "on_time");
            jsonEvent.put("source", (this.name != null) ? this.name : "_anonymous_");

            jsonParams.put("time", key);
            jsonParams.put("name", (name != null) ? name : "_anonymous_");

            jsonEvent.put("parameters", jsonParams);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ARMediaEvent e = new ARMediaEvent(jsonEvent);

        if(actions_manager != null)
            actions_manager.handle(e);
        else
            Log.i("DEBUG", "empty actions manager...");

        // True at the last sorted time; with a single time, index 0 >= 0, so the first tick
        // already ends the run.
        if( m_next_time_event_index >= valid_times.size()-1) {

            if(this.repeat) {

                Log.i("NOTICE", "re-starting timer because of repeat...");
                //create the timer!
                current_timer = null;
                timerElapsed = 0;

                // A repeat restarts from the first time's full value, not from the gap since the
                // last time.
                m_next_time_event_index = 0;
                next_interval_event = valid_times.get(m_next_time_event_index);

                Double wait_interval = next_interval_event - timerElapsed;

                Timer t  = new Timer();
                current_timer = t;
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        onTick(current_timer);
                    }
                }, wait_interval.intValue() * 1000);  // 5000 = 5 seconds

                timerStarted = Calendar.getInstance().getTime();

                paused = false;

            }
            else {

                // No new Timer is scheduled, so no further ticks occur, and paused stays false.
                Log.i("NOTICE", "should stop the timer... no more events...");

            }

        }
        else {

            //create the timer!
            int current_int = valid_times.get(m_next_time_event_index).intValue();
            ++m_next_time_event_index;
            // The gap uses whole-second parts: times 2.5 and 7.9 give 7 - 2 = 5 seconds.
            next_interval_event = (float) valid_times.get(m_next_time_event_index).intValue() - current_int;

            Timer t  = new Timer();
            current_timer = t;
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTick(current_timer);
                }
            }, next_interval_event.intValue() * 1000);  // 5000 = 5 seconds

            timerStarted = Calendar.getInstance().getTime();
            timerElapsed = 0;

        }

    }


    // MARK: - Timer functionalities

    /**
     * Use this method to resume the timer
     */
    public void resume() {

        // Returns when the timer is already running or unconfigured, since both leave paused
        // false.
        if (!paused)
            return;

        // Waits only the time left: a next value of 5 with 3 elapsed waits 2 seconds, and because
        // intValue truncates, 2.7 seconds left waits 2000 ms.
        Double wait_interval = next_interval_event - timerElapsed;

        Timer t = new Timer();
        current_timer = t;
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                onTick(current_timer);
            }
        }, wait_interval.intValue() * 1000);  // 5000 = 5 seconds

        timerStarted = Calendar.getInstance().getTime();

        paused = false;

    }

    /**
     * Use this method to pause the timer
     */
    public void pause() {

        // A timer that was never armed has nothing to pause.
        if (paused || current_timer == null)
            return;

        // timerElapsed adds up the seconds run toward the next event over every resume since that
        // event was scheduled.
        current_timer.cancel();
        current_timer = null;

        // Example: a timer resumed with a 5-second wait and paused after 3.4 s adds 3, so the next
        // resume waits 2 s.
        timerElapsed += timeIntervalSinceDate(timerStarted);

        paused = true;

    }

    /**
     * Use this method to resume or pause the timer depending on it's current state
     */
    public void toggle() {

        if (paused)
            resume();
        else
            pause();

    }


    // MARK: - Actions

    @Override
    public void setActionsManager(ARMediaActionsManager manager) {
        actions_manager = manager;
    }

    @Override
    public void execute(ARMediaAction action) {

        if(action == null)
            return;

        // resume, pause and toggle are handled here; any other name falls through to ARObject's
        // enable, show and select handling.
        if(action.getName().equals("resume"))
            resume();
        else if(action.getName().equals("pause"))
            pause();
        else if(action.getName().equals("toggle"))
            toggle();
        else
            super.execute(action);

    }


    // MARK: - Helpers

    @Override
    public String getName() {
        return name;
    }

    // Seconds elapsed since the given date
    private double timeIntervalSinceDate(Date someDate) {

        Date now = Calendar.getInstance().getTime();
        // TimeUnit.convert truncates, so 2999 ms gives 2 and the sub-second remainder is lost on
        // each pause.
        return TimeUnit.SECONDS.convert(now.getTime() - someDate.getTime(), TimeUnit.MILLISECONDS);
    }

}
