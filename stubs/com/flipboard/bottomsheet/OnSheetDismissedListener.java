// Stand-in for the maker's bottomsheet library's com.flipboard.bottomsheet.OnSheetDismissedListener: told
// when the sheet it was added for is dismissed.
package com.flipboard.bottomsheet;

public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
