/*
 * An ImageView whose background becomes a filled oval in the colour given to setColor, so the icon
 * sits on a coloured shape.
 */
package mn.singleton.enkuso.zar.widget;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A main-menu icon drawn over a filled circle.
 */
public class CircleMenu extends ImageView {

    public CircleMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        // OvalShape fills the view's bounds, so a square view gives a circle.
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color);
        setBackgroundDrawable(circle);
    }
}
