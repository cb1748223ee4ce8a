/*
 * Hosts a single TextureView that fills this FrameLayout, created the same way whichever
 * constructor the layout inflater or code calls, so callers reach it through the public field or
 * getTextureView().
 */
package com.example.palmaardemo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.FrameLayout;

public class PalmTextureView extends FrameLayout {
    public TextureView textureView;

    public PalmTextureView(Context context) {
        super(context);
        init();
    }

    public PalmTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PalmTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Each constructor ends here; drawing is switched on for the frame itself before the child
     * TextureView is created and added as its only child.
     */
    private void init() {
        // 初始化布局
        setWillNotDraw(false);
        textureView = new TextureView(getContext());
        addView(textureView);
    }

    public TextureView getTextureView() {
        return textureView;
    }


}
