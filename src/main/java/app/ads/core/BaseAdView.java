/*
 * A FrameLayout that carries a resume callback. The delegate is fixed at construction and public,
 * so callers invoke delegate.resume() on it directly.
 */
package app.ads.core;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A view that holds a network banner. Its delegate resumes that banner; AdViewResumeTask runs it.
 */
public class BaseAdView extends FrameLayout{

    public final Delegate delegate;

    public interface Delegate{
        void resume();
    }

    public BaseAdView(Context context, Delegate delegate) {
        super(context);
        this.delegate = delegate;
    }

}
