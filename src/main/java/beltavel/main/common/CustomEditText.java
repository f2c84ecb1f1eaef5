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

import h0.d_2;
import h0.f_2;
import h0.o_2;

import x0.a_2;

import beltavel.main.R;

/**
 * Emoji text field whose keyboard-committed content is turned into a "sendSticker" intent carrying
 * the content URI.
 */
public class CustomEditText extends EmojiEditText {

    Context context;
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {

        final InputConnection ic = super.onCreateInputConnection(editorInfo);
        d_2.d(editorInfo, new String[] { "image/*" });

        d_2.a(editorInfo);

        final f_2.c_2 callback = new f_2.c_2() {
            @Override
            public boolean a(o_2 inputContentInfo, int flags, Bundle opts) {
                // flag 1: read URI permission granted for the committed content
                if (Build.VERSION.SDK_INT >= 25 && (flags & 1) != 0) {
                    try {
                        inputContentInfo.e();
                    }
                    catch (Exception e) {
                        return false;
                    }
                }

                // The receiver gets only the content URI, as a string under "url".
                Intent intent = new Intent("sendSticker");


                try{

                    intent.putExtra("url", inputContentInfo.c().toString());
                }catch(Exception e){
                    Toast toast = Toast.makeText(context,
                            getResources().getString(R.string.incompatibleFile2), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    return false;
                }

                a_2.b(CustomEditText.this.getContext())
                        .d(intent);

                inputContentInfo.d();
                return true;  // return true if succeeded
            }
        };


        return f_2.d(ic, editorInfo, callback);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        return super.onTextContextMenuItem(id);
    }
}
