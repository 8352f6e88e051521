// Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo.cropper): only the option enums the
// app passes to CropImage.activity(...); the cropping itself happens in CropImageActivity.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    /** Whether crop guidelines are drawn; this stand-in crops without an on-screen frame, so it is only carried. */
    public enum Guidelines { OFF, ON_TOUCH, ON }

    public enum CropShape { RECTANGLE, OVAL }
}
