package imagerequests;

import android.graphics.Bitmap;

import imageoptions.ResizeMode;
import imageoptions.ToggleOption;

/**
 * How to resize an image: the target size, whether the aspect ratio is kept (the image then fits
 * inside width x height) or the image is scaled to exactly width x height, the output format, and
 * whether the output is media-scanned.
 */
public class ImageResizeRequest {

    public final ResizeMode resizeMode;
    public final int width;
    public final int height;
    public final boolean keepAspect;
    public final Bitmap.CompressFormat format;
    public final ToggleOption option;

    private ImageResizeRequest(Builder builder) {
        resizeMode = builder.resizeMode;
        width = builder.width;
        height = builder.height;
        keepAspect = builder.keepAspect;
        format = builder.format;
        option = builder.option;
    }

    public static class Builder {
        private ResizeMode resizeMode = ResizeMode.ResizeOnly;
        private int width;
        private int height;
        private boolean keepAspect = true;
        private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        private ToggleOption option = ToggleOption.FALSE;

        public Builder setResizeMode(ResizeMode resizeMode) {
            this.resizeMode = resizeMode;
            return this;
        }

        public Builder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setKeepAspect(boolean keepAspect) {
            this.keepAspect = keepAspect;
            return this;
        }

        public Builder setFormat(Bitmap.CompressFormat format) {
            this.format = format;
            return this;
        }

        public Builder setOption(ToggleOption option) {
            this.option = option;
            return this;
        }

        public ImageResizeRequest build() {
            return new ImageResizeRequest(this);
        }
    }
}
