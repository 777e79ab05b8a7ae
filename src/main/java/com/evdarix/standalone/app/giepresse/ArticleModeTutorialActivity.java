/*
 * Tutorial dialog for article mode that uses the title-dialog base for its layout and dismiss
 * behavior. After the base wires the views, the first asterisk in the subtitle string is shown as
 * an inline menu icon through CenterImageSpan.
 */
package com.evdarix.standalone.app.giepresse;

import android.text.SpannableString;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import com.evdarix.standalone.app.giepresse.widget.CenterImageSpan;
import com.talvovel.droid4me.analytics.AnalyticsLogger;

import fr.epresse.android.R;

@AnalyticsLogger.AnalyticsEnabledLoggerAnnotation
@AnalyticsLogger.AnalyticsTagLoggerAnnotation(tag = "article_mode_tutorial")
public class ArticleModeTutorialActivity extends AbstractTitleDialogActivity {
    @LayoutRes
    public int getLayoutId() {
        return R.layout.article_mode_tutorial_activity;
    }

    @IdRes
    public int getRootViewId() {
        return R.id.articleModeTutorialDialog;
    }

    @Override
    public void onRetrieveDisplayObjects() {
        super.onRetrieveDisplayObjects();

        TextView textView = findViewById(R.id.subtitle);
        final CenterImageSpan imageSpan = new CenterImageSpan(textView.getContext(), R.drawable.ic_tuto_menu);
        String text = textView.getResources().getString(R.string.tutorial_subtitle);
        SpannableString ss = new SpannableString(text);
        // The subtitle must contain an asterisk: otherwise indexOf gives -1 and setSpan throws for
        // the negative start.
        int startIndex = text.indexOf("*");
        ss.setSpan(imageSpan, startIndex, startIndex + 1, 0);
        textView.setText(ss);
    }
}
