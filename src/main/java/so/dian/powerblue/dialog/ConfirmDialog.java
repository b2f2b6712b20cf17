/*
 * Confirmation dialog built from a custom layout with a title, a message and two text buttons,
 * which back presses and outside touches do not close. Either button dismisses the dialog, then
 * calls the matching method of the optional listener.
 */
package so.dian.powerblue.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import so.dian.powerblue.R;

public class ConfirmDialog extends AlertDialog implements View.OnClickListener {

    private TextView tv_title;
    private TextView tv_content;
    private TextView tv_cancel;
    private TextView tv_ok;

    public interface OnButtonClickListener {

        void cancelClick();

        void okClick();
    }

    private OnButtonClickListener onButtonClickListener;

    public ConfirmDialog(@NonNull Context context, String title, String content, String cancel, String ok) {
        super(context, R.style.ConfirmDialogStyle);
        // init() must run first, since it inflates the layout and fills the TextView fields that
        // the setText calls below use.
        init();
        tv_title.setText(title);
        tv_content.setText(content);
        tv_cancel.setText(cancel);
        tv_ok.setText(ok);
    }

    private void init() {
        // Inflated without a parent, then handed to setView so the AlertDialog hosts it.
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.dialog_confirm, null);
        setView(inflate);
        setCancelable(false);
        tv_title = (TextView) inflate.findViewById(R.id.tv_title);
        tv_content = (TextView) inflate.findViewById(R.id.tv_content);
        tv_cancel = (TextView) inflate.findViewById(R.id.tv_cancel);
        tv_ok = (TextView) inflate.findViewById(R.id.tv_ok);
        tv_cancel.setOnClickListener(this);
        tv_ok.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
        tv_ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_cancel) {
            // Dismissing before the callback closes the dialog even when no listener is set.
            dismiss();
            if (onButtonClickListener != null) {
                onButtonClickListener.cancelClick();
            }
        } else if (id == R.id.tv_ok) {
            dismiss();
            if (onButtonClickListener != null) {
                onButtonClickListener.okClick();
            }
        }
    }

    /**
     * Optional; with null, the buttons only dismiss the dialog.
     */
    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }
}
