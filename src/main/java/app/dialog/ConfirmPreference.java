/*
 * Base for preferences that ask for confirmation in an AlertDialog2 instead of the platform
 * dialog. showDialog builds a two-button dialog, Cancel first and OK second, using the
 * preference's dialog title as the message and any view from onCreateDialogView. The button click
 * and cancel paths both end in onDialogClosed, with true only for OK.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import app.base.StringIds;

public abstract class ConfirmPreference extends DialogPreference implements DialogInterface.OnClickListener
{
    /**
     * Holds the dialog most recently shown; it is replaced on each showDialog call.
     */
    protected Dialog dialog;
    
    private DialogInterface.OnCancelListener cancelListener = (dialogInterface) -> onDialogCancelled(dialogInterface);
    
    public ConfirmPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ConfirmPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    private void onDialogCancelled(DialogInterface dialogInterface)
    {
        onDialogClosed(false);
    }
    
    /**
     * Which is the button's position from AlertDialog2, so 1 is the OK button added second;
     * AlertDialog2 dismisses itself after this returns.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // the second button confirms
        if (which == 1)
        {
            onDialogClosed(true);
        }
        else
        {
            onDialogClosed(false);
        }
    }

    @Override
    protected void showDialog(Bundle state)
    {
        Context context = getContext();
        
        AlertDialog2.Builder builder = new AlertDialog2.Builder(context)
            .setMessage(this.getDialogTitle(), false)
            .setButtonResource(StringIds.cancelButton, this)
            .setButtonResource(StringIds.okButton, this);
        
        View customView = onCreateDialogView();
        if (customView != null)
        {
            builder.setCustomView(customView);
        }
        
        dialog = builder.create();
        
        if (state != null)
        {
            dialog.onRestoreInstanceState(state);
        }
        
        dialog.setCancelable(true);
        dialog.setOnCancelListener(cancelListener);
        
        dialog.show();
    }
}
