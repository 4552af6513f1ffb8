/*
 * Holds permission names as string constants: two platform SIP permissions and one app-scoped
 * C2D_MESSAGE permission.
 */
package zentera.application;

public final class Manifest {
    public static final class permission {
        public static final String CONFIGURE_SIP="android.permission.CONFIGURE_SIP";
        public static final String C2D_MESSAGE="zentera.application.permission.C2D_MESSAGE";
        public static final String USE_SIP="android.permission.USE_SIP";
    }
}
