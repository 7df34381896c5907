/*
 * Rewrites 16-bit PCM mono or stereo audio according to mode, one frame at a time. NORMAL copies
 * bytes unchanged. INSTRUMENTAL_ONLY rebuilds the mid signal from filtered bass and highs and adds
 * the side signal back. VOCAL_ONLY gates the mid signal by side energy, then band-limits,
 * slew-limits and envelope-shapes it. onConfigure derives every filter coefficient from the sample
 * rate, and queueInput keeps the filter state in fields across buffers. A mode change only sets a
 * flag, and the next queueInput clears that state before processing.
 */
package com.fentafen.core.audio

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max

class VocalRemoverAudioProcessor : BaseAudioProcessor() {
    /**
     * queueInput reads this once per buffer, so a whole buffer uses one mode. Assigning the
     * current value again does not request a reset.
     */
    @Volatile
    var mode: AudioVocalMode = AudioVocalMode.NORMAL
        set(value) {
            if (field == value) return
            field = value
            resetRequested.set(true)
        }

    /**
     * The setter only raises this flag. The filter fields are zeroed by queueInput, onFlush and
     * onReset, never by the setter.
     */
    private val resetRequested = AtomicBoolean(false)

    // Coefficients are computed from the active PCM sample rate.
    private var alphaBass = 0.025f
    private var alphaHigh = 0.60f
    private var alphaHpVocal = 0.97f
    private var alphaLpVocal = 0.58f
    private var lambdaEnergy = 0.002f
    private var envelopeAttack = 0.0075f
    private var envelopeRelease = 0.00019f

    /**
     * Filter memories carry over between queueInput calls, so the filters run continuously across
     * buffer boundaries.
     */
    private var lpBass1 = 0f
    private var lpBass2 = 0f
    private var prevMidIn = 0f
    private var hpHigher = 0f
    private var hp1In = 0f
    private var hp1Out = 0f
    private var hp2In = 0f
    private var hp2Out = 0f
    private var lp1Out = 0f
    private var lp2Out = 0f
    private var energyMid = 0f
    private var energySide = 0f
    private var prevVocalOut = 0f
    private var vocalEnv = 0f

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            return AudioProcessor.AudioFormat.NOT_SET
        }
        // Only mono and stereo input is handled.
        if (inputAudioFormat.channelCount !in 1..2) return AudioProcessor.AudioFormat.NOT_SET
        // coerceAtLeast(1) keeps the divisions defined for a zero or negative rate. At 44100 Hz,
        // alphaBass = 1 - exp(-2π·180/44100) ≈ 0.0253, and alphaHigh = 1/(1 + 0.641) ≈ 0.609,
        // close to the field defaults.
        val sr = inputAudioFormat.sampleRate.coerceAtLeast(1).toDouble()
        alphaBass = (1.0 - exp(-2.0 * PI * 180.0 / sr)).toFloat()
        alphaHigh = (1.0 / (1.0 + 2.0 * PI * 4500.0 / sr)).toFloat()
        alphaHpVocal = (1.0 / (1.0 + 2.0 * PI * 140.0 / sr)).toFloat()
        alphaLpVocal = (1.0 - exp(-2.0 * PI * 6000.0 / sr)).toFloat()
        // Time constants are 12 ms for energy, 3 ms for attack and 120 ms for release. Each
        // becomes a per-sample smoothing factor 1 - exp(-1/(τ·sr)).
        lambdaEnergy = (1.0 - exp(-1.0 / (0.012 * sr))).toFloat()
        envelopeAttack = (1.0 - exp(-1.0 / (0.003 * sr))).toFloat()
        envelopeRelease = (1.0 - exp(-1.0 / (0.120 * sr))).toFloat()
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        // The pending reset is applied before any branch, including pass-through.
        if (resetRequested.getAndSet(false)) clearDspState()
        val remaining = inputBuffer.remaining()
        if (inputAudioFormat.channelCount !in 1..2 || inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            passThrough(inputBuffer, remaining)
            return
        }

        // The output is the same size as the input because every active branch writes 4 bytes per
        // stereo frame or 2 per mono frame.
        val output = replaceOutputBuffer(remaining)
        val currentMode = mode
        if (currentMode == AudioVocalMode.NORMAL) {
            // duplicate() copies the bytes without moving inputBuffer, so its position is then set
            // to the limit to mark them consumed.
            output.put(inputBuffer.duplicate())
            inputBuffer.position(inputBuffer.limit())
            output.flip()
            return
        }

        val isStereo = inputAudioFormat.channelCount == 2
        while (inputBuffer.remaining() >= if (isStereo) 4 else 2) {
            val leftShort = inputBuffer.short
            // For mono input right equals left, so side is 0 and mid equals the sample.
            val rightShort = if (isStereo) inputBuffer.short else leftShort
            val left = leftShort.toFloat()
            val right = rightShort.toFloat()
            // Example: L=1000 and R=600 give mid=800 and side=200.
            val mid = 0.5f * (left + right)
            val side = 0.5f * (left - right)

            when (currentMode) {
                AudioVocalMode.NORMAL -> {
                    output.putShort(leftShort)
                    output.putShort(rightShort)
                }

                AudioVocalMode.INSTRUMENTAL_ONLY -> {
                    // Two cascaded one-pole lowpasses near 180 Hz extract bass, and a one-pole
                    // highpass near 4.5 kHz extracts highs.
                    lpBass1 += alphaBass * (mid - lpBass1)
                    lpBass2 += alphaBass * (lpBass1 - lpBass2)
                    hpHigher = alphaHigh * (hpHigher + mid - prevMidIn)
                    prevMidIn = mid
                    val midInstrumental = lpBass2 + 0.50f * hpHigher
                    var outputLeft = (midInstrumental + side) * INSTRUMENTAL_LEVEL
                    var outputRight = (midInstrumental - side) * INSTRUMENTAL_LEVEL
                    // Frames with |side| below 30 are near-centre. Both channels then get 0.15·mid
                    // + 1.2·bass. Mono output goes through the else branch and ignores this
                    // override.
                    if (abs(side) < 30f) {
                        outputLeft = (0.15f * mid + 1.20f * lpBass2) * INSTRUMENTAL_LEVEL
                        outputRight = outputLeft
                    }
                    if (isStereo) {
                        // toInt truncates toward zero before clamping. For example, 30000·1.2 =
                        // 36000 clamps to 32767.
                        output.putShort(outputLeft.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
                        output.putShort(outputRight.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
                    } else {
                        output.putShort((midInstrumental * INSTRUMENTAL_LEVEL).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
                    }
                }

                AudioVocalMode.VOCAL_ONLY -> {
                    // Side-energy gate: attenuates the mid signal when the side channel carries more energy.
                    energyMid += lambdaEnergy * (mid * mid - energyMid)
                    energySide += lambdaEnergy * (side * side - energySide)
                    // With energyMid=1000 and energySide=200, gate = 830/1280 ≈ 0.65, so centered
                    // ≈ 0.74·mid. Once side energy reaches energyMid/0.85 the gate is 0 and
                    // 0.25·mid remains. The +80 keeps the denominator positive in silence.
                    val gate = max(0f, energyMid - 0.85f * energySide) / (energyMid + energySide + 80f)
                    val centered = mid * (0.25f + 0.75f * gate)

                    // Two highpasses near 140 Hz and two lowpasses near 6 kHz band-limit the gated
                    // signal.
                    hp1Out = alphaHpVocal * (hp1Out + centered - hp1In)
                    hp1In = centered
                    hp2Out = alphaHpVocal * (hp2Out + hp1Out - hp2In)
                    hp2In = hp1Out
                    lp1Out += alphaLpVocal * (hp2Out - lp1Out)
                    lp2Out += alphaLpVocal * (lp1Out - lp2Out)

                    // Slew-rate limit on the filtered vocal signal.
                    val maxSlew = 1.5435E08f / inputAudioFormat.sampleRate.coerceAtLeast(1)
                    val delta = lp2Out - prevVocalOut
                    val limitedVocal = when {
                        delta > maxSlew -> prevVocalOut + maxSlew
                        delta < -maxSlew -> prevVocalOut - maxSlew
                        else -> lp2Out
                    }
                    prevVocalOut = limitedVocal
                    val envelopeSource = abs(limitedVocal)
                    // The follower rises at the 3 ms attack rate and decays at the 120 ms release
                    // rate.
                    vocalEnv += if (envelopeSource > vocalEnv) {
                        envelopeAttack * (envelopeSource - vocalEnv)
                    } else {
                        envelopeRelease * (envelopeSource - vocalEnv)
                    }
                    // Gain squares the envelope ratio. An envelope of 350 gives g=0.5, a factor of
                    // 0.2+0.2=0.4, and 0.5 after VOCAL_LEVEL.
                    val envelopeGain = (vocalEnv / 700f).coerceIn(0f, 1f)
                    val finalVocal = limitedVocal * (0.20f + 0.80f * envelopeGain * envelopeGain) * VOCAL_LEVEL
                    val monoVocal = finalVocal.toInt()
                        .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                        .toShort()
                    output.putShort(monoVocal)
                    if (isStereo) output.putShort(monoVocal)
                }
            }
        }

        // Copies any trailing bytes that don't form a whole frame.
        while (inputBuffer.hasRemaining()) output.put(inputBuffer.get())
        output.flip()
    }

    /**
     * The filter state is already cleared here, so a pending reset flag is dropped.
     */
    override fun onFlush() {
        clearDspState()
        resetRequested.set(false)
    }

    override fun onReset() {
        clearDspState()
        resetRequested.set(false)
    }

    private fun clearDspState() {
        lpBass1 = 0f; lpBass2 = 0f; prevMidIn = 0f; hpHigher = 0f
        hp1In = 0f; hp1Out = 0f; hp2In = 0f; hp2Out = 0f
        lp1Out = 0f; lp2Out = 0f; energyMid = 0f; energySide = 0f
        prevVocalOut = 0f; vocalEnv = 0f
    }

    private fun passThrough(inputBuffer: ByteBuffer, remaining: Int) {
        val output = replaceOutputBuffer(remaining)
        output.put(inputBuffer.duplicate())
        inputBuffer.position(inputBuffer.limit())
        output.flip()
    }

    private companion object {
        const val INSTRUMENTAL_LEVEL = 1.20f
        const val VOCAL_LEVEL = 1.25f
    }
}
