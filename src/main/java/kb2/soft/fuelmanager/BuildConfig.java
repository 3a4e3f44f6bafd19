package kb2.soft.fuelmanager;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
