/*
 * Shows simple OK dialogs over the activity passed to init, which must run before any alert. alert
 * may be called from any thread, because building the dialog is posted to the main looper.
 * Messages are parsed as HTML and the message view is made link-clickable, so anchor tags in msg
 * open when tapped.
 */
package com.torrotia.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.torrotia.R;

public class Window {
    private static Activity _activity;

    public static void init(Activity activity) {
        _activity = activity;
    }

    public static void alert(String msg) {
        // Without an explicit title, the app_name string resource is used.
        alert(msg, _activity.getString(R.string.app_name));
    }

    public static void alert(final String msg, final String title) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(_activity, R.style.ThemeOverlay_MaterialComponents_Dark);
                AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper)
                        .setMessage(Html.fromHtml(msg))
                        .setPositiveButton(android.R.string.ok, null);
                // A null or empty title leaves the dialog without title text.
                if (title != null && !title.isEmpty()) {
                    builder.setTitle(title);
                }
                // The message TextView can be found only after show(), which is why the movement
                // method is set afterwards.
                AlertDialog dialog = builder.show();
                TextView messageView = dialog.findViewById(android.R.id.message);
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
    }
}
