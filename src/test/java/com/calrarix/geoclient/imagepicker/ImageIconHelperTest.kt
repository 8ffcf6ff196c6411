/*
 * Runs the shared IconHelperCases tests against ImageIconHelper, fixing the icon's two name
 * arguments and passing the sample-size calculation straight through.
 */
package com.calrarix.geoclient.imagepicker

import android.graphics.BitmapFactory
import com.calrarix.holoholo.libholoholo.nativeandroidcameraapp.IconHelperCases

class ImageIconHelperTest : IconHelperCases() {
    override fun icon(path: String) = ImageIconHelper.createImageIcon("Pic", "OnIcon", path)
    override fun sample(o: BitmapFactory.Options, w: Int, h: Int) = ImageIconHelper.calculateInSampleSize(o, w, h)
}
