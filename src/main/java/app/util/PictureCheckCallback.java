package app.util;

/**
 * Told when a profile picture has passed moderation. Called on a worker thread.
 */
public interface PictureCheckCallback {

    void onPictureApproved(String pictureFile);
}
