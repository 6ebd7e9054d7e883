package ads.binder.client;

/**
 * Source of one settings value. Implementations read SharedPreferences with a default.
 */
public interface SettingsSupplier {

    /**
     * Retrieves the desired value.
     *
     * @return desired value.
     */
    Object get();
}
