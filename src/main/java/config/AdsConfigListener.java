package config;

/**
 * Receives the billing helper's messages about the store and purchases.
 */
public interface AdsConfigListener {
    void onMessage(String message);
}
