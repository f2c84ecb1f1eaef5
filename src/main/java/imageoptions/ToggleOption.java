package imageoptions;

/**
 * Option switch of an ImageResizeRequest; TRUE asks for a media scan of the written output so it
 * shows up in the gallery. FALSE is the default.
 */
public enum ToggleOption {
    TRUE,
    FALSE
}
