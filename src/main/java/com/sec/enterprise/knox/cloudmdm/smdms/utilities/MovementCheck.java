/*
 * Link-following movement method for TextViews that turns a failed link launch into a short toast
 * instead of an exception; one lazily created instance is shared through getInstance.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.utilities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.enterprise.knox.express.R;

public class MovementCheck extends LinkMovementMethod {
    private static MovementCheck sInstance;

    public static MovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new MovementCheck();
        }
        return sInstance;
    }

    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        Context context = widget.getContext();
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException e) {
            // When no activity can handle the tapped link, the no_applications string is shown,
            // and returning true marks the touch as consumed.
            Toast.makeText(context, context.getResources().getString(R.string.no_applications), Toast.LENGTH_SHORT).show();
            return true;
        }
    }
}
