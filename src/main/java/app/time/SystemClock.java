/*
 * Supplies wall-clock time through the Clock interface from one shared instance, reading
 * System.currentTimeMillis on each call.
 */
package app.time;

public class SystemClock implements Clock {

    private static SystemClock instance = null;

    private SystemClock() {
    }

    public static SystemClock getInstance() {
        if (instance == null) {
            SystemClock.instance = new SystemClock();
        }
        return instance;
    }

    @Override
    public long currentTimeMillis() {
        return java.lang.System.currentTimeMillis();
    }

}
