package beltavel.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

import beltavel.main.R;

/**
 * The app's own native ad view, after Google's Native Templates: the lists' ad row holds one and
 * binds a loaded NativeAd into it. Until then it shows nothing.
 */
public class TemplateView extends FrameLayout {

    private TextView headlineView;
    private TextView bodyView;
    private Button callToActionView;

    public TemplateView(Context context) {
        this(context, null);
    }

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.native_template_view, this, true);
        headlineView = findViewById(R.id.ad_headline);
        bodyView = findViewById(R.id.ad_body);
        callToActionView = findViewById(R.id.ad_call_to_action);
    }

    /**
     * Shows the ad's headline, body and call to action; a missing asset leaves its view hidden.
     */
    public void setNativeAd(NativeAd nativeAd) {
        showText(headlineView, nativeAd.getHeadline());
        showText(bodyView, nativeAd.getBody());
        showText(callToActionView, nativeAd.getCallToAction());
    }

    private void showText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
}
