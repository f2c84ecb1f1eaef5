package imageoptions;

/**
 * How an image is processed: ResizeOnly scales it to the requested size and re-encodes it, with no
 * other change.
 */
public enum ResizeMode {
    ResizeOnly
}
