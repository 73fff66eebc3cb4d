/*
 * Stand-in for the gomobile runtime class of the libv2ray core (not available here): it only keeps
 * the application context; there is no native library to load.
 */
package go;

public abstract class Seq {
    private static volatile Object context;

    public static void setContext(Object ctx) {
        context = ctx;
    }
}
