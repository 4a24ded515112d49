// Stand-in for the platform's image data: an image kept as its file bytes (a PNG, or what
// javax.imageio reads); as a mask its pixels are grey values, one byte each, row by row.
package image

import java.awt.image.DataBufferByte
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

data class ImageData(private val bytes: ByteArray) {
    private val image by lazy { ImageIO.read(ByteArrayInputStream(bytes)) }

    fun bytes() = bytes

    fun width(): Int = image.width

    fun height(): Int = image.height

    fun pixels(): ByteArray? = (image.raster.dataBuffer as? DataBufferByte)?.data
}
