package cyvelix.profilki.commentmanager;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
