// Stand-in for droidninja FilePicker's FilePickerBuilder: collects the options and starts FilePickerActivity, which
// hands the pick to the system picker and answers the caller under REQUEST_CODE_PHOTO (233) with KEY_SELECTED_PHOTOS
// or REQUEST_CODE_DOC (234) with KEY_SELECTED_DOCS: an ArrayList<Uri> put with putParcelableArrayListExtra.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public class FilePickerBuilder {
    public static final int REQUEST_CODE_PHOTO = 233;
    public static final int REQUEST_CODE_DOC = 234;
    public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";
    public static final String KEY_SELECTED_DOCS = "SELECTED_DOCS";

    private int maxCount = 1;
    private int theme;

    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    public FilePickerBuilder setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    /** The app passes false; this stand-in never adds a camera entry of its own (the system picker decides). */
    public FilePickerBuilder enableCameraSupport(boolean enabled) {
        return this;
    }

    public FilePickerBuilder setActivityTheme(int theme) {
        this.theme = theme;
        return this;
    }

    public void pickPhoto(Activity activity) {
        activity.startActivityForResult(intent(activity, true), REQUEST_CODE_PHOTO);
    }

    public void pickPhoto(Fragment fragment) {
        fragment.startActivityForResult(intent(fragment.requireContext(), true), REQUEST_CODE_PHOTO);
    }

    public void pickFile(Activity activity) {
        activity.startActivityForResult(intent(activity, false), REQUEST_CODE_DOC);
    }

    private Intent intent(Context context, boolean photos) {
        return new Intent(context, FilePickerActivity.class).putExtra(FilePickerActivity.EXTRA_PHOTOS, photos)
                .putExtra(FilePickerActivity.EXTRA_MAX, maxCount).putExtra(FilePickerActivity.EXTRA_THEME, theme);
    }
}
