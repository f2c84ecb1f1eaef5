package imagerequests;

import imageoptions.MediaType;

/**
 * One processing job for ImageTaskRunner: the media type, how to resize, the source file, the file
 * to write and the listener that gets the result code and the output path on the main thread.
 */
public class ImageProcessRequest {

    /**
     * code is ImageTaskRunner.RESIZE_SUCCESS (1) when outputPath was written, or
     * ImageTaskRunner.RESIZE_FAILED (-1), with a null outputPath.
     */
    public interface ResultListener {
        void onResult(Integer code, String outputPath);
    }

    public final MediaType mediaType;
    public final ImageResizeRequest resizeRequest;
    public final String sourcePath;
    public final String destPath;
    public final ResultListener listener;

    private ImageProcessRequest(Builder builder) {
        mediaType = builder.mediaType;
        resizeRequest = builder.resizeRequest;
        sourcePath = builder.sourcePath;
        destPath = builder.destPath;
        listener = builder.listener;
    }

    public static class Builder {
        private MediaType mediaType = MediaType.IMAGE;
        private ImageResizeRequest resizeRequest;
        private String sourcePath;
        private String destPath;
        private ResultListener listener;

        public Builder setMediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder setResizeRequest(ImageResizeRequest resizeRequest) {
            this.resizeRequest = resizeRequest;
            return this;
        }

        public Builder setSourcePath(String sourcePath) {
            this.sourcePath = sourcePath;
            return this;
        }

        public Builder setDestPath(String destPath) {
            this.destPath = destPath;
            return this;
        }

        public Builder setListener(ResultListener listener) {
            this.listener = listener;
            return this;
        }

        public ImageProcessRequest build() {
            return new ImageProcessRequest(this);
        }
    }
}
