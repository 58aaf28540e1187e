/*
 * Sets each page's alpha, offset and scale from its pager position: 0 is centred, negative is to
 * the left, positive to the right.
 */
package mx.org.solbevik.denuemv.ficha;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Transición de profundidad de la galería: la página de la izquierda se desliza normalmente y la
 * de la derecha espera en su lugar, detrás (orden de dibujo invertido), más pequeña y
 * transparente, y crece al acercarse.
 */
public class PageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || position >= 1) {
            page.setAlpha(0);
        } else if (position <= 0) {
            page.setAlpha(1);
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        } else {
            // Scale goes from 1 at position 0 down to 0.8 at position 1; at 0.5 it is 0.9.
            float scale = 0.8f + 0.2f * (1 - position);
            page.setAlpha(1 - position);
            // Moving left by width × position cancels the pager's own scroll, so the page holds
            // its place.
            page.setTranslationX(page.getWidth() * -position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
