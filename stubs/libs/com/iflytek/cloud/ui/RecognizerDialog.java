// Stand-in for the iflytek speech SDK: in place of listening, show() opens a plain dialog with a text field;
// OK hands the typed words to the listener as one last result, {"ws":[{"cw":[{"w":"word"}]}, ...]} with one
// entry per space-separated word.
package com.iflytek.cloud.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecognizerDialog {
    private final Context context;
    private RecognizerDialogListener listener = null;

    public RecognizerDialog(Context context, InitListener initListener) {
        this.context = context;
        if (initListener != null) {
            initListener.onInit(ErrorCode.SUCCESS);
        }
    }

    public void setListener(RecognizerDialogListener listener) {
        this.listener = listener;
    }

    public void show() {
        final EditText input = new EditText(context);
        new AlertDialog.Builder(context)
                .setTitle("Voice input")
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // Always one final result with isLast true, where the SDK may deliver
                            // several partial results before the last.
                            listener.onResult(new RecognizerResult(toJson(input.getText().toString())), true);
                        }
                    }
                })
                .show();
    }

    private static String toJson(String text) {
        JSONArray ws = new JSONArray();
        try {
            for (String word : text.trim().split("\\s+")) {
                if (word.length() > 0) {
                    ws.put(new JSONObject().put("cw", new JSONArray().put(new JSONObject().put("w", word))));
                }
            }
            return new JSONObject().put("ws", ws).toString();
        } catch (JSONException e) {
            return "{\"ws\":[]}";
        }
    }
}
