// Stand-in for AndroidResideMenu's ResideMenuItem (com.special.ResideMenu): one menu row, an icon beside a title and
// an email line (the app shows the profile header this way and hides icon and email on plain rows).
package com.special.ResideMenu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ResideMenuItem extends LinearLayout {
    private final ImageView icon;
    private final TextView title;
    private final TextView email;

    public ResideMenuItem(Context context) {
        super(context);
        float dp = getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(0, (int) (10 * dp), 0, (int) (10 * dp));
        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams iconParams = new LayoutParams((int) (48 * dp), (int) (48 * dp));
        iconParams.setMarginEnd((int) (12 * dp));
        addView(icon, iconParams);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        email = new TextView(context);
        email.setTextColor(Color.LTGRAY);
        email.setTextSize(13);
        texts.addView(title);
        texts.addView(email);
        addView(texts);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setEmail(String text) {
        email.setText(text);
    }

    public TextView getEmail() {
        return email;
    }

    public ImageView getIcon() {
        return icon;
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
    }

    public void setIcon(Bitmap bitmap) {
        icon.setImageBitmap(bitmap);
    }
}
