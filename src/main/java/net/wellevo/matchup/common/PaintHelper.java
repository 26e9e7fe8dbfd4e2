/*
 * Supplies a shader factory for `ShapeDrawable`s that paints a multi-stop linear gradient
 * diagonally from the top-left to the bottom-right corner. A new gradient is built on every resize
 * so it always spans the drawable's current size.
 */
package net.wellevo.matchup.common;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;

public class PaintHelper {

    public static ShapeDrawable.ShaderFactory ShaderFactory = new ShapeDrawable.ShaderFactory() {

        @Override
        public Shader resize(int width, int height) {
            // The seven colours mirror around the middle stop at 0.5, and their positions line up
            // one to one with the seven offsets. `REPEAT` tiles the pattern outside the start and
            // end points.
            LinearGradient lg = new LinearGradient(0, 0,
                    width, height,
                    new int[]{0xff92632f, 0xffca9839,
                         0xfff4d759,
                        0xfffffac0,
                            0xfff4d759,

                            0xffca9839, 0xff92632f, },
                    new float[]{0, 0.1f, 0.3f, 0.5f, 0.7f,0.9f,1}, Shader.TileMode.REPEAT);
            return lg;
        }
    };
}
