package com.renlario.hyapp.activity;

import android.content.Intent;
import android.os.Bundle;

/**
 * Shows a static layout with a header, as BaseActivity.startXmlActivity asks: "xmlid" the layout,
 * "titleid" the title, "leftid" and "right" the header icons (0 for none).
 */
public class XmlActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent it = getIntent();
        setContentView(it.getIntExtra("xmlid", 0));
        if (it.getIntExtra("titleid", 0) != 0) {
            setTitle(it.getIntExtra("titleid", 0));
        }
        initHead(it.getIntExtra("leftid", 0), it.getIntExtra("right", 0));
    }
}
