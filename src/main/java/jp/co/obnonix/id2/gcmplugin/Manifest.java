/*
 * Holds the package's C2D_MESSAGE permission name as a constant.
 */
package jp.co.obnonix.id2.gcmplugin;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.obnonix.id2.gcmplugin.permission.C2D_MESSAGE";
    }
}
