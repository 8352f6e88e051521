// Stand-in for Android-Image-Cropper's CropImage (com.theartofdev.edmodo.cropper): builds the request for
// CropImageActivity, starts it for a result under CROP_IMAGE_ACTIVITY_REQUEST_CODE and reads its answer back.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    static final String EXTRA_SOURCE = "crop_source", EXTRA_SHAPE = "crop_shape", EXTRA_FIXED = "crop_fixed_aspect",
            EXTRA_GUIDELINES = "crop_guidelines", EXTRA_RESULT = "crop_result_uri", EXTRA_ERROR = "crop_error";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** Null when the activity returned no data. */
    public static ActivityResult getActivityResult(Intent data) {
        // This stub reads the Uri and the exception as two separate extras; the library reads one
        // parcelled ActivityResult, which also carries the original Uri and the crop rectangle.
        return data == null ? null : new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT), (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    public static final class ActivityBuilder {
        private final Intent intent = new Intent();

        ActivityBuilder(Uri source) {
            intent.putExtra(EXTRA_SOURCE, source);
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            intent.putExtra(EXTRA_GUIDELINES, guidelines.name());
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape shape) {
            intent.putExtra(EXTRA_SHAPE, shape.name());
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixed) {
            intent.putExtra(EXTRA_FIXED, fixed);
            return this;
        }

        public void start(Context context, Fragment fragment) {
            fragment.startActivityForResult(new Intent(intent).setClass(context, CropImageActivity.class), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
