package shadows.armedia;

/**
 * Stands in for the picking of the native AR renderer (libarmedia): which object lies under a
 * touched screen point. The stand-in draws no scene, so a touch hits nothing (-1) unless a test or
 * run has said which object lies under it; that touch then hits it, and the one after hits nothing.
 */
public final class StandInRenderer {

    private static int underNextTouch = -1;
    private static int picked = -1;

    /** The next touch hits the object with this identifier (ARObject.getObjectIdentifier()). */
    public static void nextTouchHits(int objectId) {
        underNextTouch = objectId;
    }

    /** A touch at a screen point picks what lies under it. */
    public static void pick(float x, float y) {
        picked = underNextTouch;
        underNextTouch = -1;
    }

    /** The identifier of the object the last touch hit, or -1 when it hit nothing. */
    public static int picked() {
        return picked;
    }
}
