// Stand-in for the SDK renderer libarmedia (native, not on this machine): its part of a touch.
// It draws nothing, so it knows which object lies under a screen point only when a test tells it;
// a pick anywhere else hits nothing (-1).
package standin;

import android.graphics.Point;

import com.cydarix.armediametasdk.rendering.core.ARObject;

import java.util.HashMap;
import java.util.Map;

public class StandInRenderer {
    private static final Map<Point, Integer> objectsAtPoints = new HashMap<>();
    private static Point lastPick;

    /** The renderer draws object at screen point (x, y). */
    public static void putObjectAt(int x, int y, ARObject object) {
        objectsAtPoints.put(new Point(x, y), object.getObjectIdentifier());
    }

    public static void clear() {
        objectsAtPoints.clear();
        lastPick = null;
    }

    static void pickAt(float x, float y) {
        lastPick = new Point((int) x, (int) y);
    }

    static int pickedObjectId() {
        Integer id = objectsAtPoints.get(lastPick);
        return id == null ? -1 : id;
    }
}
