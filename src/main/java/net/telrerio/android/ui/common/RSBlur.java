/*
 * Blurs a bitmap with the platform RenderScript blur intrinsic. The bitmap is copied into an input
 * allocation, blurred into an output allocation of the same type, and copied back over the same
 * bitmap, which is then returned. The RenderScript context is destroyed in the finally block, so
 * it is released even when a step throws.
 */
package net.telrerio.android.ui.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class RSBlur {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    static public Bitmap blur(Context context, Bitmap image, int radius) throws RSRuntimeException {
        RenderScript rs = null;
        try {

            rs = RenderScript.create(context);
            Allocation input = Allocation.createFromBitmap(
                    rs, image, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            Allocation output = Allocation.createTyped(rs, input.getType());
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setInput(input);
            // The intrinsic accepts radii above 0 up to 25; other values make this call throw.
            script.setRadius(radius);
            script.forEach(output);
            output.copyTo(image);
        } finally {
            if (rs != null) {
                rs.destroy();
            }
        }
        return image;
    }
}
