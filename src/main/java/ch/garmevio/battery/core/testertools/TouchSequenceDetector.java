/*
 * Watches input events for a hidden touch sequence that turns on the tester tools preference. The
 * screen is split into four quarter zones numbered 1 to 4, left to right and top to bottom, and
 * each event is recorded with its time and zone. Once twelve events are collected, they match if
 * they span at most five whole seconds and form three rounds of zones 1, 2, 3, 4. Either way the
 * buffer is then cleared and counting starts over.
 */
package ch.garmevio.battery.core.testertools;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.InputEvent;
import android.view.MotionEvent;

import app.home.InputEventListener;

import app.base.application.AppBase;

import ch.garmevio.common.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class TouchSequenceDetector implements InputEventListener {

    /**
     * Built once in the constructor from the display size at that moment.
     */
    private List<Zone> zones = new ArrayList<Zone>(4);
    /**
     * Never holds more than twelve events, since onInputEvent clears it on reaching twelve.
     */
    private List<TouchEvent> events = new ArrayList<TouchEvent>(12);
    private ZoneFinder zoneFinder = new ZoneFinder();

    private class Zone {
        Point topLeft = new Point();
        Point bottomRight = new Point();

        public Zone() {
        }

        /**
         * Edges are half-open: a point on a shared middle line belongs to the right or lower zone,
         * and points at or beyond the screen's width or height lie in no zone.
         */
        boolean contains(int screenX, int screenY) {
            return topLeft.x <= screenX &&
                    screenX < bottomRight.x &&
                    topLeft.y <= screenY &&
                    screenY < bottomRight.y;
        }

        public Zone(int left, int top, int right, int bottom) {
            this();
            topLeft.set(left, top);
            bottomRight.set(right, bottom);
        }
    }

    private class ZoneFinder {
        public int findZone(float x, float y) {
            // Coordinates are truncated to whole pixels before the lookup.
            return findZoneIndex((int) x, (int) y);
        }

        // 1-based number of the zone containing the point, 0 if none does
        public int findZoneIndex(int x, int y) {
            int zonesCount = zones.size();
            for (int zoneIndex = 0; zoneIndex < zonesCount; ++zoneIndex) {
                Zone zone = zones.get(zoneIndex);
                if (zone.contains(x, y)) {
                    return zoneIndex + 1;
                }
            }
            return 0;
        }
    }

    private class TouchEvent {

        public TouchEvent(long time, int zone) {
            this.time = time;
            this.zone = zone;
        }

        private long time;
        private int zone;
    }

    /**
     * Example for a 1080 x 1920 display: verticalMiddle = 540 and horizontalMiddle = 960. That
     * gives zone 1 (0,0)-(540,960), zone 2 (540,0)-(1080,960), zone 3 (0,960)-(540,1920) and zone
     * 4 (540,960)-(1080,1920).
     */
    private void initZones() {
        DisplayMetrics metrics = AppBase.getInstance().getResources().getDisplayMetrics();
        int bottom = metrics.heightPixels;
        int right = metrics.widthPixels;
        int horizontalMiddle = bottom / 2;
        int verticalMiddle = right / 2;
        final int HZERO = 0;
        final int VZERO = 0;
        final int VTOP = 0;
        final int HTOP = horizontalMiddle;
        zones.add(new Zone(HZERO, VTOP, verticalMiddle, horizontalMiddle));
        zones.add(new Zone(verticalMiddle, VTOP, right, horizontalMiddle));
        zones.add(new Zone(VZERO, HTOP, verticalMiddle, bottom));
        zones.add(new Zone(verticalMiddle, HTOP, right, bottom));
    }

    private long getSpanSeconds() {
        long first = this.events.get(0).time;
        long last = this.events.get(this.events.size() - 1).time;
        // Integer division drops the remainder, so a span of 5999 ms counts as 5 seconds and still
        // passes the five-second check.
        return (last - first) / 1000;
    }

    /**
     * True only if the zones run exactly 1, 2, 3, 4 in order; a touch outside every zone has zone
     * 0 and fails.
     */
    private boolean isZoneSequence(List<TouchEvent> events) {
        int zoneExpected = 1;
        for (TouchEvent e : events) {
            if (e.zone == zoneExpected) {
                zoneExpected++;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the buffer in groups of four, so events 0–3, 4–7 and 8–11 must each run through the
     * zones in order; the loop relies on the size being a multiple of four.
     */
    private boolean allGroupsMatch() {
        int eventsCount = this.events.size();
        for (int i = 0; i < eventsCount; i += 4) {
            if (!isZoneSequence(this.events.subList(i, i + 4))) {
                return false;
            }
        }
        return true;
    }

    public TouchSequenceDetector() {
        initZones();
    }

    public void clearEvents() {
        this.events.clear();
    }

    @Override
    public void onInputEvent(InputEvent event) {
        // Every event is treated as a MotionEvent; its event time is in milliseconds, which
        // getSpanSeconds relies on.
        MotionEvent motionEvent = (MotionEvent) event;
        this.events.add(new TouchEvent(motionEvent.getEventTime(), zoneFinder.findZone(motionEvent.getX(), motionEvent.getY())));
        if (this.events.size() == 12) {
            if (getSpanSeconds() <= 5 && allGroupsMatch()) {
                // The same preference key is set back to false by
                // UsageDBEditorActivity.onHideEditorClick.
                Tools.putPreference("BatteryGraphActivity_Prefs", "showTesterTools", true);
            }
            // Cleared whether or not the sequence matched, so a failed attempt starts a fresh
            // group of twelve.
            clearEvents();
        }
    }
}
