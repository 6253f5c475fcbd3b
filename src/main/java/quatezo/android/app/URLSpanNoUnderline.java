package quatezo.android.app;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A link drawn without the underline; it opens its URL like any URLSpan.
 */
public class URLSpanNoUnderline extends URLSpan {

    public URLSpanNoUnderline(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        super.updateDrawState(paint);
        paint.setUnderlineText(false);
    }
}
