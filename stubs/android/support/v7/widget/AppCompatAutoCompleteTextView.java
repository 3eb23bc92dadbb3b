// Stand-in for the old support library's AppCompatAutoCompleteTextView (com.android.support:appcompat-v7,
// not served here), the base class of the served materialedittext's MaterialAutoCompleteTextView: a plain
// AutoCompleteTextView with the same constructors.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * Unlike AppCompat's, it applies no background tinting.
 */
public class AppCompatAutoCompleteTextView extends AutoCompleteTextView {
    public AppCompatAutoCompleteTextView(Context context) {
        super(context);
    }

    public AppCompatAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }

    public AppCompatAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
