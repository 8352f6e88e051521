// Stand-in for droidninja FilePicker's picker screen: a window-less proxy that opens the system picker
// (ACTION_GET_CONTENT for images, ACTION_OPEN_DOCUMENT for documents) and returns at most the requested number of
// Uris as an ArrayList<Uri> extra (SELECTED_PHOTOS / SELECTED_DOCS); RESULT_CANCELED when nothing was picked.
package droidninja.filepicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class FilePickerActivity extends Activity {
    static final String EXTRA_PHOTOS = "picker_photos", EXTRA_MAX = "picker_max", EXTRA_THEME = "picker_theme";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        boolean photos = getIntent().getBooleanExtra(EXTRA_PHOTOS, true);
        Intent pick = new Intent(photos ? Intent.ACTION_GET_CONTENT : Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(photos ? "image/*" : "*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getIntExtra(EXTRA_MAX, 1) > 1);
        try {
            startActivityForResult(pick, 1);
        } catch (ActivityNotFoundException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        UriList uris = new UriList();
        int max = getIntent().getIntExtra(EXTRA_MAX, 1);
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount() && uris.size() < max; i++) uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        if (uris.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            String key = getIntent().getBooleanExtra(EXTRA_PHOTOS, true) ? FilePickerBuilder.KEY_SELECTED_PHOTOS : FilePickerBuilder.KEY_SELECTED_DOCS;
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(key, uris));
        }
        finish();
    }

    /**
     * The picked Uris as one Parcelable ArrayList: the app reads the extra both with getParcelableArrayListExtra and
     * with getStringArrayListExtra(...).size(). A plain ArrayList<Uri> serves both only until the Intent is parcelled;
     * after that Bundle checks each item against String and the second read gives null. This list is unparcelled as
     * a whole, so both reads keep working.
     */
    public static final class UriList extends ArrayList<Uri> implements Parcelable {
        public static final Creator<UriList> CREATOR = new Creator<UriList>() {
            @Override
            public UriList createFromParcel(Parcel in) {
                UriList list = new UriList();
                in.readTypedList(list, Uri.CREATOR);
                return list;
            }

            @Override
            public UriList[] newArray(int size) {
                return new UriList[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeTypedList(this);
        }
    }
}
