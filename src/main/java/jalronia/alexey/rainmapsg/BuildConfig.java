package jalronia.alexey.rainmapsg;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
