/*
 * Holds a custom permission name string as a constant so code can refer to it.
 */
package so.dian.powerblue;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "so.dian.powerblue.permission.JPUSH_MESSAGE";
    }
}
