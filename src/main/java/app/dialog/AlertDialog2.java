/*
 * A themed dialog whose layout supplies a title, an optional message, a slot for a custom view and
 * a fixed row of pre-built buttons. The nested Builder records the title, message, custom view,
 * cancel settings and button specs. create() constructs the dialog, which inflates the layout and
 * binds its views, then replays the button specs in the order they were added. Each spec reveals
 * the next child of the button row, and every click runs that button's listener with its index and
 * then dismisses the dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.AboutIds;
import app.base.AboutListIds;
import app.base.DialogThemes;

import java.util.LinkedList;

public class AlertDialog2 extends Dialog implements DialogInterface
{
    private TextView titleView;
    private LinearLayout contentView;

    private LinearLayout buttonLayout;
    /**
     * One holder per child of the button row, filled by bindViews; the array index matches the tag
     * stored on the button.
     */
    private ButtonHolder[] buttons;
    private int buttonCount;
    /**
     * Number of holders already claimed by addButton; stays at or below buttonCount.
     */
    private int buttonsAdded;

    private class ButtonHolder
    {
        private Button button;
        private OnClickListener listener;
    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tag set in bindViews is the button's position in the row, which is also the
            // value passed to the listener, so the first added button reports 0 and the second
            // reports 1.
            int index = (Integer)v.getTag();
            
            if (buttons[index].listener != null)
            {
                buttons[index].listener.onClick(AlertDialog2.this, index);
            }
            
            // dismiss always.
            dismiss();
        }   
    };
    
    /**
     * Reveals the next unused button in row order; buttons beyond those added keep whatever
     * visibility the layout gives them. A disabled button gets semi-transparent white text and
     * cannot be clicked.
     */
    private void addButton(CharSequence text, OnClickListener listener, boolean enabled)
    {
        // The limit is the number of children in the button row, not a constant; going past it
        // throws.
        if (buttonsAdded >= buttonCount)
        {
	        throw new RuntimeException("SampleAlertDialog: only 5 buttons allowed");
        }
        
        buttonsAdded++;
        buttons[buttonsAdded - 1].button.setVisibility(View.VISIBLE);
        buttons[buttonsAdded - 1].button.setText(text);
        if (!enabled)
        {
            buttons[buttonsAdded - 1].button.setEnabled(false);
            buttons[buttonsAdded - 1].button.setTextColor(0x40ffffff);
        }
        
        buttons[buttonsAdded - 1].listener = listener;
    }
    
    /**
     * Must run after setContentView, since every lookup targets the inflated layout; buttonCount
     * comes from the layout, so adding buttons to the XML raises the limit.
     */
    private void bindViews()
    {
        titleView = (TextView)findViewById(AboutIds.alertTitle);
        contentView = (LinearLayout)findViewById(AboutIds.alertContent);
        
        buttonLayout = (LinearLayout)findViewById(AboutIds.alertButtons);
        buttonCount = buttonLayout.getChildCount();
        
        buttons = new ButtonHolder[buttonCount];
        
        for (int i = 0; i < buttonCount; i++)
        {
            buttons[i] = new ButtonHolder();
            buttons[i].button = (Button)buttonLayout.getChildAt(i);
            
            buttons[i].button.setOnClickListener(buttonClickListener);
            buttons[i].button.setTag(i);
        }
    }

    private void setTitleText(CharSequence text)
    {
        titleView.setText(text);
        
        // A null title hides the title view entirely, so a dialog built without setTitle has no
        // title row.
        titleView.setVisibility(text != null ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Private so instances come only from Builder.create, which applies the title, cancel listener
     * and buttons after this runs.
     */
    private AlertDialog2(Context context, CharSequence message, boolean messageCentered, View customContentView, boolean cancelable, boolean cancelableOnTouch)
    {
        super(context, DialogThemes.alertDialogTheme);

        setContentView(AboutListIds.alertDialog);

        // by default message is hidden
        if ((message != null) && (message.length() != 0))
        {
            TextView messageView = (TextView)findViewById(AboutIds.alertMessage);
            
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
            
            if (messageCentered)
            {
                messageView.setGravity(Gravity.CENTER_HORIZONTAL);
            }
        }

        // Runs after the message step but before the custom view is attached, because contentView
        // is looked up here.
        bindViews();
        
        if (customContentView != null)
        {
            contentView.addView(customContentView);
            contentView.setVisibility(View.VISIBLE);
        }
        
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelableOnTouch);
    }
        
    // 
    // Builder
    //
    public static class Builder
    {
        private CharSequence title;
        private CharSequence message;
        private boolean messageCentered;

        private View customView;
        
        /**
         * Both default to true, so the back key and touches outside the dialog cancel it.
         */
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        
        private OnCancelListener cancelListener;
        
        /**
         * Three parallel lists with one element per button spec, kept the same length by addButton
         * and read by index in create.
         */
        private LinkedList<CharSequence> buttonTexts = new LinkedList<CharSequence>();
        private LinkedList<OnClickListener> buttonListeners = new LinkedList<OnClickListener>();
        private LinkedList<Boolean> buttonEnabledFlags = new LinkedList<Boolean>();
        
        private Context context;

        public Builder(Context context)
        {
            this.context = context;
        }
        
        public Builder setButtonResource(int resourceId, OnClickListener listener)
        {
            return setButton(context.getString(resourceId), listener);
        }

        public Builder setButton(CharSequence text, OnClickListener listener)
        {
            return addButton(text, listener, true);
        }
        
        public Builder addButton(CharSequence text, OnClickListener listener, boolean enabled)
        {
            buttonTexts.add(text);
            buttonListeners.add(listener);
            buttonEnabledFlags.add(enabled);
            
            return this;
        }
        
        /**
         * Each call builds a new dialog; buttons are applied in insertion order, so the first one
         * added fills the first slot and reports index 0.
         */
        public AlertDialog2 create()
        {
            AlertDialog2 result = new AlertDialog2(context, message, messageCentered, customView, cancelable, canceledOnTouchOutside);
            result.setTitleText(title);
            result.setOnCancelListener(cancelListener);
            
            for (int i=0; i < buttonTexts.size(); i++)
            {
                result.addButton(buttonTexts.get(i), buttonListeners.get(i), buttonEnabledFlags.get(i));
            }
            
            return result;
        }

        public Builder setTitleResource(int resourceId)
        {
            return setTitle(context.getString(resourceId));
        }

        public Builder setTitle(CharSequence title)
        {
            this.title = title;
            
            return this;
        }
        
        public Builder setCancelListener(OnCancelListener listener)
        {
            this.cancelListener = listener;
            
            return this;
        }

        public Builder setMessageResource(int resourceId, boolean centered)
        {
            return setMessage(context.getString(resourceId), centered);
        }

        public Builder setMessage(CharSequence message, boolean centered)
        {
            this.message = message;
            messageCentered = centered;

            return this;
        }
        
        public Builder setCustomView(View customView)
        {
            this.customView = customView;
            
            return this;
        }
    }
}
