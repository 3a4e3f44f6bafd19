/*
 * Holds one custom permission name as a string constant.
 */
package kb2.soft.carexpenses;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="kb2.soft.fuelmanager.permission.C2D_MESSAGE";
    }
}
