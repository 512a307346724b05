/*
 * Replacement for TextJustify's DocumentView (the library is not served here): a TextView that
 * justifies its text (Android 8 and later) and spaces its lines by the multiplier set through
 * getDocumentLayoutParams().
 */
package com.bluejamesbond.text;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

public class DocumentView extends TextView {

    private final DocumentLayoutParams documentLayoutParams = new DocumentLayoutParams();

    public DocumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
    }

    public DocumentLayoutParams getDocumentLayoutParams() {
        return documentLayoutParams;
    }

    /** The text layout settings of a DocumentView. */
    public class DocumentLayoutParams {

        public void setLineHeightMultiplier(float multiplier) {
            setLineSpacing(0f, multiplier);
        }
    }
}
