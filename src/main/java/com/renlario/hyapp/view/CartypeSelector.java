/*
 * Holds the chosen type and length as DataDic objects and writes them into its text through
 * refreshText, so setting either one updates what the form reads. A tap opens the type list only
 * once setCartypes has supplied one. The same choose method builds both dialogs, and its isType
 * flag says which field a pick fills.
 */
package com.renlario.hyapp.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.renlario.hyapp.model.DataDic;

import java.util.List;

/**
 * Car type, then car length, chosen in two dialogs; the lengths are the chosen type's children.
 * It is an EditText so forms can check its text ("type length") like any other field.
 */
public class CartypeSelector extends EditText {

    private List<DataDic> cartypes = null;
    private DataDic carType = null;
    private DataDic carLength = null;

    public CartypeSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Chosen from the lists, never typed.
        setFocusable(false);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before setCartypes is called, taps do nothing.
                if (cartypes != null) {
                    choose(cartypes, true);
                }
            }
        });
    }

    private void choose(final List<DataDic> dics, final boolean isType) {
        String[] names = new String[dics.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = dics.get(i).value;
        }
        // Both the type and the length dialog take the field's hint as title.
        new AlertDialog.Builder(getContext()).setTitle(getHint()).setItems(names,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DataDic dic = dics.get(which);
                        if (isType) {
                            setCarType(dic);
                            // The old length belonged to the previous type, so it is cleared; a
                            // type with no children ends the choice with no length, and one with
                            // children opens the length dialog at once.
                            setCarLength(null);
                            if (dic.children != null && dic.children.size() > 0) {
                                choose(dic.children, false);
                            }
                        } else {
                            setCarLength(dic);
                        }
                    }
                }).create().show();
    }

    public void setCartypes(List<DataDic> cartypes) {
        this.cartypes = cartypes;
    }

    public void setCarType(DataDic carType) {
        this.carType = carType;
        refreshText();
    }

    public void setCarLength(DataDic carLength) {
        this.carLength = carLength;
        refreshText();
    }

    public DataDic getCarType() {
        return carType;
    }

    public DataDic getCarLength() {
        return carLength;
    }

    private void refreshText() {
        // An unset part is "" and the result is trimmed, so type "Van" with no length shows "Van",
        // and neither set gives "".
        setText(((carType != null ? carType.value : "") + " " + (carLength != null ? carLength.value : "")).trim());
    }
}
