package com.renlario.hyapp.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.renlario.hyapp.utils.StrUtils;

/**
 * Single choice among key/label options. It shows the label of the current key; a tap opens a
 * choice dialog titled with the hint.
 */
public class SelectView extends TextView {

    public interface OnValueChangedListener {
        void onValueChanged(SelectView view, String value);
    }

    private String[] keys = new String[0];
    private String[] names = new String[0];
    private String value = null;
    private OnValueChangedListener onValueChangedListener = null;

    public SelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getContext()).setTitle(getHint()).setItems(names,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The listener hears only a user's choice that changes the value.
                                String old = value;
                                setValue(keys[which]);
                                if (onValueChangedListener != null && !StrUtils.isEqual(old, value)) {
                                    onValueChangedListener.onValueChanged(SelectView.this, value);
                                }
                            }
                        }).create().show();
            }
        });
    }

    /**
     * keys and names are parallel arrays. A current value that is no option any more is dropped.
     */
    public void setOptions(String[] keys, String[] names) {
        this.keys = keys;
        this.names = names;
        setValue(value);
    }

    public void setOptions(String[] keys, int[] nameRes) {
        String[] names = new String[nameRes.length];
        for (int i = 0; i < nameRes.length; i++) {
            names[i] = getContext().getString(nameRes[i]);
        }
        setOptions(keys, names);
    }

    /**
     * A key that is not among the options leaves nothing chosen.
     */
    public void setValue(String key) {
        value = null;
        setText("");
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(key)) {
                value = key;
                setText(names[i]);
            }
        }
    }

    public String getValue() {
        return value;
    }

    public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
        this.onValueChangedListener = onValueChangedListener;
    }
}
