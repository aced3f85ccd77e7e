// Stand-in for CameraX (androidx.camera, served on Google's repository only, not here): ImageCapture. A picture is taken by the camera
// the use case is bound to. Unbound, it fails as CameraX does (ERROR_INVALID_CAMERA). This machine's camera has no
// sensor: the picture is a plain JPEG (SolidImage) of the target resolution, or 1920x1440 (the camera's largest size
// here), turned as the sensor is, its rotation in the image info or, saved to a file, in the EXIF orientation.
package androidx.camera.core;

import android.media.ExifInterface;
import android.net.Uri;
import android.util.Size;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    public static final int FLASH_MODE_AUTO = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;

    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_FILE_IO = 1;
    public static final int ERROR_CAPTURE_FAILED = 2;
    public static final int ERROR_CAMERA_CLOSED = 3;
    public static final int ERROR_INVALID_CAMERA = 4;

    private static final Size DEFAULT_SIZE = new Size(1920, 1440);

    private int flashMode;

    ImageCapture(int flashMode) {
        this.flashMode = flashMode;
    }

    public int getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(int flashMode) {
        if (flashMode != FLASH_MODE_AUTO && flashMode != FLASH_MODE_ON && flashMode != FLASH_MODE_OFF) {
            throw new IllegalArgumentException("Invalid flash mode: " + flashMode);
        }
        this.flashMode = flashMode;
    }

    public void takePicture(OutputFileOptions outputFileOptions, Executor executor,
                            final OnImageSavedCallback imageSavedCallback) {
        ImageCaptureException failure = captureError();
        if (failure == null) {
            Size size = imageSize(DEFAULT_SIZE);
            try {
                File file = outputFileOptions.getFile();
                Files.write(file.toPath(), SolidImage.jpegBytes(size.getWidth(), size.getHeight()));
                ExifInterface exif = new ExifInterface(file.getPath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation(rotationDegrees())));
                exif.saveAttributes();
            } catch (IOException e) {
                failure = new ImageCaptureException(ERROR_FILE_IO, "Failed to write the picture", e);
            }
        }
        final ImageCaptureException error = failure;
        final Uri savedUri = Uri.fromFile(outputFileOptions.getFile());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    imageSavedCallback.onError(error);
                } else {
                    imageSavedCallback.onImageSaved(new OutputFileResults(savedUri));
                }
            }
        });
    }

    public void takePicture(Executor executor, final OnImageCapturedCallback callback) {
        final ImageCaptureException error = captureError();
        Size size = imageSize(DEFAULT_SIZE);
        final ImageProxy image = error != null ? null
                : SolidImage.jpeg(size.getWidth(), size.getHeight(), rotationDegrees());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onCaptureSuccess(image);
                }
            }
        });
    }

    private ImageCaptureException captureError() {
        if (getCamera() == null) {
            return new ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera [" + this + "]", null);
        }
        return null;
    }

    private static int exifOrientation(int rotationDegrees) {
        switch (rotationDegrees) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
            image.close();
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    public static final class OutputFileOptions {
        private final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static class OutputFileResults {
        private final Uri savedUri;

        public OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        public Uri getSavedUri() {
            return savedUri;
        }
    }

    public static final class Builder {
        private int flashMode = FLASH_MODE_OFF;
        private Integer targetRotation;
        private Size targetResolution;
        private int targetAspectRatio = AspectRatio.RATIO_4_3;

        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        public Builder setFlashMode(int flashMode) {
            this.flashMode = flashMode;
            return this;
        }

        public Builder setTargetAspectRatio(int aspectRatio) {
            targetAspectRatio = aspectRatio;
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            targetResolution = resolution;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            targetRotation = rotation;
            return this;
        }

        public ImageCapture build() {
            ImageCapture capture = new ImageCapture(flashMode);
            capture.setTarget(targetRotation, targetResolution, targetAspectRatio);
            return capture;
        }
    }
}
