/*
 * Prints console messages tagged with the thread name, filtered by one global static level. Each
 * of normal, debug and trace prints only when level is at or above its threshold, so the default
 * NONE silences all three.
 */
package nu.pelbenia.mm;

import nu.pelbenia.misc.Utils;

public class Debug {
    public static final int
        TRACE = 4,
        DEBUG = 3,
        NORMAL = 2,
        NONE =  0;
    
    /**
     * Nothing prints unless the level is raised.
     */
    public static int level = NONE;
    
    public static void print(String s) { 
        // Ignores level: the thread name goes through Utils.pad with 20 and a space, inside
        // brackets.
        System.out.println("[" + Utils.pad(20, ' ', Thread.currentThread().getName()) + "] " + s);
    }
    
    public static void normal(String s) {
        if (level < NORMAL) return;
        print(s);
    }
    public static void debug(String s) {
        if (level < DEBUG) return;
        print(s);
    }
    public static void trace(String s) {
        if (level < TRACE) return;
        print(s);
    }
}
