package imageoptions;

/**
 * Kind of media an ImageProcessRequest works on.
 */
public enum MediaType {
    IMAGE
}
