/*
 * Button click listener that only dismisses its dialog and leaves the screen unchanged.
 */
package app.fragment;

import android.content.DialogInterface;

public class CloseDialogListener implements DialogInterface.OnClickListener{
    // 팝업창 클릭리스너
    @Override
    public void onClick(DialogInterface dialog, int which){
        dialog.dismiss();
    }
}
