/*
 * Builds one AnimatorSet at construction that plays three property animations on a WaveView
 * together: a looping horizontal shift, a one-time rise of the water level and a pulsing
 * amplitude. start() turns the wave on and runs the set, and cancel() ends it.
 */
package so.dian.powerblue.module.charge.other

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator

import java.util.ArrayList

import so.dian.powerblue.module.charge.view.WaveView

class WaveHelper(private val mWaveView: WaveView) {

    private var mAnimatorSet: AnimatorSet? = null

    fun start() {
        mWaveView.setShowWave(true)
        mAnimatorSet?.start()
    }

    private fun initAnimation() {
        val animators = ArrayList<Animator>()

        // horizontal animation.
        // wave waves infinitely.
        val waveShiftAnim = ObjectAnimator.ofFloat(
                mWaveView, "waveShiftRatio", 0f, 1f
        )
        // ObjectAnimator drives these by property name, so WaveView must expose setWaveShiftRatio,
        // setWaterLevelRatio and setAmplitudeRatio setters; one full shift takes one second.
        waveShiftAnim.repeatCount = ObjectAnimator.INFINITE
        waveShiftAnim.duration = 1_000
        waveShiftAnim.interpolator = LinearInterpolator()
        animators.add(waveShiftAnim)

        // vertical animation.
        // water level increases from 0 to center of WaveView.
        val waterLevelAnim = ObjectAnimator.ofFloat(
                mWaveView, "waterLevelRatio", 0f, 0.5f
        )
        // Runs once over 10 s, slowing as it nears 0.5, and then keeps that value.
        waterLevelAnim.duration = 10000
        waterLevelAnim.interpolator = DecelerateInterpolator()
        animators.add(waterLevelAnim)

        // amplitude animation.
        // wave grows big then grows small, repeatedly
        val amplitudeAnim = ObjectAnimator.ofFloat(
                mWaveView, "amplitudeRatio", 0.0001f, 0.05f
        )
        amplitudeAnim.repeatCount = ObjectAnimator.INFINITE
        // With REVERSE, each 5 s leg alternates up and down, so one grow-and-shrink cycle lasts 10
        // s; the low end stays just above zero.
        amplitudeAnim.repeatMode = ObjectAnimator.REVERSE
        amplitudeAnim.duration = 5_000
        amplitudeAnim.interpolator = LinearInterpolator()
        animators.add(amplitudeAnim)

        mAnimatorSet = AnimatorSet()
        mAnimatorSet!!.playTogether(animators)
    }

    fun cancel() {
        if (mAnimatorSet != null) {
            mAnimatorSet!!.end()
        }
    }

    init {
        initAnimation()
    }
}
