/*
 * An intro slide that renders the terms of service string resource as HTML inside a WebView on the
 * layout the base slide inflates. newInstance stores the layout id under the same "layoutResId"
 * key that ImageApprovalSlide uses.
 */
package net.wellevo.matchup.common.video.intro;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import net.wellevo.matchup.common.video.R;

public class TermsOfServiceSlide extends IntroSlide {

    public static IntroSlide newInstance(int layoutResId) {
        TermsOfServiceSlide sampleSlide = new TermsOfServiceSlide();

        Bundle args = new Bundle();
        args.putInt("layoutResId", layoutResId);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        WebView webView = (WebView)view.findViewById(R.id.text);
        // The resource text itself is the HTML page, loaded as UTF-8 data rather than from a URL.
        webView.loadData(getString(R.string.video_terms_of_service), "text/html", "utf-8");

        return view;
    }
}
