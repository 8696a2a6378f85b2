/*
 * Shows a dialog that explains the draw-over-other-apps permission and, when the user confirms,
 * opens the system settings screen where it can be granted to this app; cancel only closes the
 * dialog.
 */
package com.belrito.zsdk.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belrito.zsdk.R;
import com.belrito.zsdk.utils.Res;

public class DrawOverAppsFragment extends DialogFragment {

    /** The system calls this only when creating the layout in a dialog. */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The texts are resolved through Res against the hosting activity, so the fragment must be
        // attached when the dialog is built.
        String title=Res.string(getActivity(), R.string.draw_over_apps_title);
        String message=Res.string(getActivity(), R.string.draw_over_apps_message);
        String ok=Res.string(getActivity(), R.string.ok);
        String cancel=Res.string(getActivity(), R.string.cancel);
        // Use the Builder class for convenient dialog construction
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String packageName = getActivity().getPackageName();
                        // The package: URI makes settings open straight on this app's overlay
                        // entry instead of the general list.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + packageName));
                        startActivity(intent);
                    }
                })
                .setNegativeButton(cancel,null)
                .create();
    }

    /**
     * Takes no arguments; the fragment holds no state, so nothing has to be saved in a bundle.
     */
    public static DrawOverAppsFragment newInstance(){
        return new DrawOverAppsFragment();
    }
}
