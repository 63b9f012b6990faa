/*
 * Turns a list of DataDic entries into SelectView options, with each id as a string for the key
 * and its value for the label, and maps the chosen key back to the entry. setDataDic and
 * getDataDic thus work with objects, while SelectView keeps only the string key.
 */
package com.renlario.hyapp.view;

import android.content.Context;
import android.util.AttributeSet;

import com.renlario.hyapp.model.DataDic;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one DataDic of a list, shown by its value; a SelectView keyed by the dictionary ids.
 */
public class DataDicView extends SelectView {

    private List<DataDic> dataDics = new ArrayList<DataDic>();

    public DataDicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDataDics(List<DataDic> dataDics) {
        // A null list becomes an empty one, giving no options.
        this.dataDics = dataDics != null ? dataDics : new ArrayList<DataDic>();
        String[] keys = new String[this.dataDics.size()];
        String[] names = new String[this.dataDics.size()];
        for (int i = 0; i < keys.length; i++) {
            // Ids are compared as strings: id 7 becomes key "7", and getDataDic matches getValue()
            // against the same form.
            keys[i] = "" + this.dataDics.get(i).id;
            names[i] = this.dataDics.get(i).value;
        }
        setOptions(keys, names);
    }

    public void setDataDic(DataDic dataDic) {
        // A null entry, or one whose id is not among the options, leaves nothing chosen.
        setValue(dataDic != null ? "" + dataDic.id : null);
    }

    /**
     * null while nothing is picked.
     */
    public DataDic getDataDic() {
        for (DataDic dataDic : dataDics) {
            // The first entry whose id text matches wins, so with duplicate ids the earlier entry
            // is returned.
            if (("" + dataDic.id).equals(getValue())) {
                return dataDic;
            }
        }
        return null;
    }
}
