// Stand-in for the maker's bottomsheet library's com.flipboard.bottomsheet.ViewTransformer: moves the
// content view as the sheet's translation changes (0 when hidden, maxTranslation when fully shown).
package com.flipboard.bottomsheet;

import android.view.View;

public interface ViewTransformer {
    void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);
}
