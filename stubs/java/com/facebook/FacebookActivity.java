// Stand-in for the Facebook SDK's login screen (com.facebook.FacebookActivity): a plain form, built in code, where
// a Graph access token is typed (or set by a test); "Log in" asks graph.facebook.com/me?fields=id for its user id
// and returns RESULT_OK with EXTRA_TOKEN and EXTRA_USER_ID, a rejected token is shown on the form, "Cancel" or
// Back returns RESULT_CANCELED. LoginManager turns the result into the app's callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FacebookActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";

    public EditText tokenField;
    public Button loginButton;
    public Button cancelButton;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText("Log in with Facebook");
        title.setTextSize(22);
        message = new TextView(this);
        message.setText("Asks for: " + getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS));
        tokenField = new EditText(this);
        tokenField.setHint("Access token");
        tokenField.setInputType(InputType.TYPE_CLASS_TEXT);
        loginButton = new Button(this);
        loginButton.setText("Log in");
        loginButton.setOnClickListener(v -> logIn(tokenField.getText().toString().trim()));
        cancelButton = new Button(this);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(v -> finish());
        for (android.view.View v : new android.view.View[]{title, message, tokenField, loginButton, cancelButton}) {
            form.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(form);
        setResult(RESULT_CANCELED);
    }

    private void logIn(String token) {
        if (token.isEmpty()) {
            message.setText("Enter an access token");
            return;
        }
        loginButton.setEnabled(false);
        Bundle fields = new Bundle();
        fields.putString("fields", "id");
        GraphRequest request = GraphRequest.newMeRequest(new AccessToken(token, null), (json, response) -> {
            loginButton.setEnabled(true);
            String id = json.optString("id", "");
            if (response.getError() != null || id.isEmpty()) {
                message.setText("Login failed: " + (response.getError() != null ? response.getError().getMessage() : "no user id"));
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, token).putExtra(EXTRA_USER_ID, id));
            finish();
        });
        request.setParameters(fields);
        request.executeAsync();
    }
}
