/*
 * Exposes the exit layout's resource ids as fields of one object; each holds the same value as its
 * R.id entry.
 */
package common.camera.app.base.core

import com.velmelix.icamera.cameraios.iphonecamera.R

/** The ids of the views of activity_exit that ExitActivity looks up. */
object Ids {
    val one_star = R.id.one_star
    val two_star = R.id.two_star
    val three_star = R.id.three_star
    val four_star = R.id.four_star
    val five_star = R.id.five_star
    val adsRoot = R.id.adsRoot
    val loading_ad = R.id.loading_ad
    val rl_gomain = R.id.rl_gomain
    val rl_go_st = R.id.rl_go_st
    /**
     * btn_no2 and btn_no22, like btn_yes2 and btn_yes22, are distinct ids.
     */
    val btn_no2 = R.id.btn_no2
    val btn_no22 = R.id.btn_no22
    val btn_yes2 = R.id.btn_yes2
    val rl_rate_pro = R.id.rl_rate_pro
    val btn_yes22 = R.id.btn_yes22
    val tv_rate = R.id.tv_rate
    val ll_rate = R.id.ll_rate
    val ll_exit = R.id.ll_exit
}
