/*
 * Builds themed, untitled dialogs from layout resources and reports the user's choice through one
 * of two listener interfaces. getDialog and getAlertDialog inflate the same
 * message-and-two-buttons layout, and getAlertDialog keeps only the cancel button. getActionSheet
 * inflates a titled list and adds one generated button plus one divider per option, using the two
 * private helpers. Each factory returns the dialog without showing it, so the caller must call
 * show(). In all three, a button tap dismisses first and then notifies the listener, while
 * cancelling the dialog calls rejected directly.
 */
package nz.co.brivonix.freecampingnz.support;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import nz.co.brivonix.freecampingnz.R;

public class CustomDialog {

    /**
     * Callback for getDialog and getAlertDialog: accepted comes from the OK button, and rejected
     * comes from the cancel button or from cancelling the dialog.
     */
    public static interface OnDialogResultListener {

        public void accepted();

        public void rejected();
    }

    /**
     * Callback for getActionSheet: selectedItem gets the zero-based index of the tapped option in
     * the options array, and rejected fires only when the dialog is cancelled.
     */
    public static interface OnActionSheetResultListener {

        public void selectedItem(int position);

        public void rejected();
    }

    /**
     * Shows a message and up to two buttons. A null message or a zero string resource id hides
     * that part, so passing 0 for both buttons leaves a dialog the user can close only by
     * cancelling it.
     */
    public static Dialog getDialog(final Activity activity, String message, int buttonOkId, int buttonCancelId,
                                   final OnDialogResultListener l, View customView)
    {

        final Dialog dlg = new Dialog(activity, R.style.CustomDialogTheme);
        dlg.getWindow();
        // Window features must be requested before setContentView at the end of the method,
        // because Android rejects a feature request once content has been added.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ViewGroup dlgLayout = (ViewGroup) activity.getLayoutInflater().inflate(
                R.layout.custom_dialog, null);

        TextView msgView = (TextView) dlgLayout.findViewById(R.id.dialogMessage);
        Button okView = (Button) dlgLayout.findViewById(R.id.dialogButtonOk);
        Button cancelView = (Button) dlgLayout.findViewById(R.id.dialogButtonCancel);

        if (message != null)
        {
            msgView.setText(message, TextView.BufferType.SPANNABLE);
        } else
        {
            msgView.setVisibility(View.GONE);
        }

        // Android never assigns 0 as a resource id, so 0 serves as "no button".
        if (buttonOkId != 0)
            okView.setText(buttonOkId);
        else
            okView.setVisibility(View.GONE);

        if (buttonCancelId != 0)
        {
            cancelView.setText(buttonCancelId);
        } else
        {
            cancelView.setVisibility(View.GONE);
        }

        okView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Dismissing does not fire the cancel listener set below, so a button tap reports
                // exactly one result.
                dlg.dismiss();

                if (l != null)
                {
                    // Clicks already arrive on the UI thread, where runOnUiThread runs the
                    // callback at once, so accepted runs straight after the dismiss call.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            l.accepted();
                        }
                    });
                }
            }
        });

        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dlg.dismiss();

                if (l != null)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            l.rejected();
                        }
                    });
                }
            }
        });

        // Covers the back key and any other cancel, which never pass through the buttons. It calls
        // rejected without runOnUiThread because cancel callbacks already run on the UI thread.
        dlg.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (l != null)
                    l.rejected();
            }
        });

        dlg.setContentView(dlgLayout);

        return dlg;
    }

    /**
     * Returns null when options is null. An empty array gives a dialog holding only the title, and
     * a null title hides both the title and its divider.
     */
    public static Dialog getActionSheet(final Activity activity, String title, String[] options,
                                        final OnActionSheetResultListener l)
    {

        if (options == null)
            return null;

        final Dialog dlg = new Dialog(activity, R.style.CustomDialogTheme);
        dlg.getWindow();
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ViewGroup dlgLayout = (ViewGroup) activity.getLayoutInflater().inflate(
                R.layout.custom_action_sheet, null);

        TextView titleView = (TextView) dlgLayout.findViewById(R.id.title);
        View titleViewDivider = dlgLayout.findViewById(R.id.titleDivider);
        LinearLayout buttonsContainer = (LinearLayout) dlgLayout
                .findViewById(R.id.buttonsContainer);

        if (title != null)
            titleView.setText(title);
        else
        {
            titleView.setVisibility(View.GONE);
            titleViewDivider.setVisibility(View.GONE);
        }

        // One listener serves every option button, and the index stored as each button's tag
        // identifies which one was tapped.
        OnClickListener buttonsListener = new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dlg.dismiss();

                // The loop below sets each tag to an Integer index, and this unboxing depends on
                // every button using this listener having one.
                final int tag = (Integer) v.getTag();

                if (l != null)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            l.selectedItem(tag);
                        }
                    });
                }
            }
        };

        // Example: options {"Edit","Delete"} add Edit (tag 0), a divider, Delete (tag 1) and a
        // divider, so the container also ends with a divider after the last option.
        int idx = 0;
        for (String option : options)
        {
            Button b = getActionSheetButton(option, activity);
            b.setTag(idx);

            View d = getActionSheetButtonsDivider(activity);

            b.setOnClickListener(buttonsListener);

            buttonsContainer.addView(b);
            buttonsContainer.addView(d);

            ++idx;
        }

        // Cancelling reports rejected; option taps call dismiss rather than cancel, so they never
        // reach this listener.
        dlg.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (l != null)
                    l.rejected();
            }
        });

        dlg.setContentView(dlgLayout);

        return dlg;
    }

    /**
     * Single-button variant of getDialog on the same layout: the OK button and the divider between
     * the buttons are hidden, leaving the message and the cancel button, whose tap reports
     * rejected.
     */
    public static Dialog getAlertDialog(final Activity activity, String message, int buttonCancelId,
                                        final OnDialogResultListener l, View customView)
    {

        final Dialog dlg = new Dialog(activity, R.style.CustomDialogTheme);
        dlg.getWindow();
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ViewGroup dlgLayout = (ViewGroup) activity.getLayoutInflater().inflate(
                R.layout.custom_dialog, null);

        TextView msgView = (TextView) dlgLayout.findViewById(R.id.dialogMessage);
        Button okView = (Button) dlgLayout.findViewById(R.id.dialogButtonOk);
        Button cancelView = (Button) dlgLayout.findViewById(R.id.dialogButtonCancel);
        FrameLayout buttonsDivider = (FrameLayout) dlgLayout.findViewById(R.id.dialogButtonsDivider);

        if (message != null)
        {
            msgView.setText(message, TextView.BufferType.SPANNABLE);
        } else
        {
            msgView.setVisibility(View.GONE);
        }

        okView.setVisibility(View.GONE);

        if (buttonCancelId != 0)
        {
            cancelView.setText(buttonCancelId);
        } else
        {
            cancelView.setVisibility(View.GONE);
        }

        // With OK gone, the divider between the two buttons has nothing left to separate.
        buttonsDivider.setVisibility(View.GONE);

        okView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dlg.dismiss();

                if (l != null)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            l.accepted();
                        }
                    });
                }
            }
        });

        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dlg.dismiss();

                if (l != null)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            l.rejected();
                        }
                    });
                }
            }
        });

        dlg.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (l != null)
                    l.rejected();
            }
        });

        dlg.setContentView(dlgLayout);

        return dlg;
    }

    /**
     * Creates a full-width option button with 16sp white text over the dialog button drawable;
     * setTextSize(float) takes scaled pixels.
     */
    private static Button getActionSheetButton(String title, Context context) {

        Button b = new Button(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        b.setLayoutParams(lp);
        b.setTextSize(16.0f);
        b.setTextColor(Color.parseColor("#ffffff"));
        b.setBackgroundResource(R.drawable.custom_dialog_button);
        b.setText(title);

        return b;
    }

    /**
     * Creates a full-width separator one pixel tall, since a LinearLayout.LayoutParams height is
     * in raw pixels, not dp.
     */
    private static View getActionSheetButtonsDivider(Context context) {
        View v = new View(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1);
        v.setLayoutParams(lp);
        v.setBackgroundColor(Color.parseColor("#353535"));
        return v;
    }
}
