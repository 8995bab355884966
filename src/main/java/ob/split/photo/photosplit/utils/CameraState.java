package ob.split.photo.photosplit.utils;

/**
 * Set after a save so that Back on the share screen reopens the saved-work screen.
 */
public class CameraState {
    public static boolean enabled;
}
