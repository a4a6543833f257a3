/*
 * Comparator that puts larger Size areas first.
 */
package expo.modules.lightshadowcamera

import android.util.Size

// 按面积从大到小排序
class Camera2SessionSizeListComparator :
        Comparator<Size> {
    /**
     * Long products keep large sizes from overflowing Int; for example, 2000x1500 sorts before
     * 1920x1080.
     */
    override fun compare(lhs: Size, rhs: Size) =
        compareValues(rhs.width.toLong() * rhs.height, lhs.width.toLong() * lhs.height)
}
