/*
 * Shows a sign-out confirmation dialog as soon as the screen opens and reports the choice through
 * the activity result. Confirming sets RESULT_OK and logs out through FlipboardManager; cancelling
 * finishes the screen.
 */
package flipboard.activities;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import flipboard.app.R;
import flipboard.toolbox.Joiner;
import flipboard.gui.dialog.ConfirmDialog;
import flipboard.gui.dialog.DialogDismissListener;
import flipboard.service.FlipboardManager;

public class LogOutActivity extends FlipboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so every exit other than confirming reports a cancel.
        setResult(Activity.RESULT_CANCELED);
        ConfirmDialog confirmDialog = new ConfirmDialog();
        confirmDialog.setTitle(Joiner.format(getString(R.string.confirm_sign_out_title_format), "Flipboard"));
        confirmDialog.setPositiveButton(R.string.sign_out);
        confirmDialog.setNegativeButton(R.string.cancel_button);
        confirmDialog.setMessage(R.string.confirm_sign_out_msg_flipboard);
        confirmDialog.setDialogListener(new DialogDismissListener() {
            @Override
            public void onPositiveButtonClicked(DialogFragment dialog) {
                // The result is set before logOut runs, so the caller sees RESULT_OK.
                setResult(Activity.RESULT_OK);
                dialog.dismiss();
                FlipboardManager.getInstance().logOut(LogOutActivity.this);
            }

            @Override
            public void onCancel(DialogFragment dialog) {
                // The default cancel handling runs first, then the screen is finished.
                DialogDismissListener.super.onCancel(dialog);
                finish();
            }
        });
        confirmDialog.show(getSupportFragmentManager(), "sign_out");
    }

    @Override
    public String getScreenName() {
        return "logout";
    }
}
