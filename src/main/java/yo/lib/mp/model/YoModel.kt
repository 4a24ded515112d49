package yo.lib.mp.model

import yo.lib.mp.model.radar.RadarModel

object YoModel {
    val radar = RadarModel()
}
