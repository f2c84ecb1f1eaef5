/*
 * An emoji-capable text field that tells the keyboard it accepts images and turns each image the
 * keyboard commits into an in-process "sendSticker" broadcast. The broadcast carries the content
 * URI as a string extra named "url". onCreateInputConnection wraps the base connection so that
 * commitContent calls reach the listener defined inside it. The listener takes the keyboard's
 * temporary read grant if one is offered, broadcasts the URI, and then releases the grant. The
 * constructor keeps the context so the listener can show a toast when the URI can't be read.
 */
package beltavel.main.common;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

import com.vanniktech.emoji.EmojiEditText;

import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import beltavel.main.R;

public class CustomEditText extends EmojiEditText {

    /**
     * Kept only for the error toast in the commit-content listener.
     */
    Context context;
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {

        final InputConnection ic = super.onCreateInputConnection(editorInfo);
        EditorInfoCompat.setContentMimeTypes(editorInfo, new String[] { "image/*" });

        EditorInfoCompat.getContentMimeTypes(editorInfo);

        final InputConnectionCompat.OnCommitContentListener callback = new InputConnectionCompat.OnCommitContentListener() {
            @Override
            public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
                // flag 1: read URI permission granted for the committed content
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                    // From API 25 on, a keyboard that sets the grant flag expects the app to call
                    // requestPermission before reading the URI. If that throws, returning false
                    // tells the keyboard the content was not accepted, and nothing is broadcast.
                    try {
                        inputContentInfo.requestPermission();
                    }
                    catch (Exception e) {
                        return false;
                    }
                }

                Intent intent = new Intent("sendSticker");


                try{

                    // If building the URI string throws, the user sees the toast, false is
                    // returned and no broadcast goes out.
                    intent.putExtra("url", inputContentInfo.getContentUri().toString());
                }catch(Exception e){
                    Toast toast = Toast.makeText(context,
                            getResources().getString(R.string.incompatibleFile2), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    return false;
                }

                // Only receivers registered for "sendSticker" on the LocalBroadcastManager of this
                // process get the URI.
                LocalBroadcastManager.getInstance(CustomEditText.this.getContext())
                        .sendBroadcast(intent);

                // Gives back the read grant taken above.
                inputContentInfo.releasePermission();
                return true;  // return true if succeeded
            }
        };


        // The wrapper sends commitContent to the callback and delegates every other call to the
        // base connection.
        return InputConnectionCompat.createWrapper(ic, editorInfo, callback);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        return super.onTextContextMenuItem(id);
    }
}
