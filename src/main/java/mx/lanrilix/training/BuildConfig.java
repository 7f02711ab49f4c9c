package mx.lanrilix.training;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "mx.lanrilix.training";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 25;
    public static final String VERSION_NAME = "1.10.0";

    public static final String VN_API_URL = "https://api.example/public-api.php";
}
