package com.platform.epoch

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.MotionEvent
import com.reveny.emulatordetector.plugin.EmulatorDetection
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import nmss.app.NmssSa

/**
 * EpochNMSS
 *
 * Epoch NMSS 기능 래퍼 싱글턴 클래스
 */
class EpochNMSS : EpochActivityEventListener, EpochTouchEventListener {
    /**
     * NMSS SDK 초기화 상태를 나타냅니다.
     */
    var isNmssInitialized = false
    /**
     * 스레드 풀
     */
    private val threadPool: ExecutorService = Executors.newFixedThreadPool(2)
    /**
     * 애뮬레이터 탐지 결과를 저장하기 위한 클래스
     */
    private val detection = EmulatorDetection()

    /**
     * 매개변수로 받은 액티비티를 사용하여 NMSS SDK를 초기화합니다.
     *
     * 이 메서드는 {@link initialize()}와 다른 점은 액티비티를 매개변수로 받는다는 것입니다.
     *
     * @param activity 초기화할 액티비티.
     *
     * @see initialize()
     */
    fun initialize(activity: Activity) {
        // Repeat calls stop here, even with a different activity, so SDK init and listener
        // registration happen once.
        if (isNmssInitialized) {
            Log.w("EpochNMSS", "EpochNMSS is already initialized")
            return
        }

        try {
            NmssSa.getInstObj().init(activity, null, Utils.appVersion)

            // EpochCorePlayerActivity에서 실행중일 때 사용하는 경우
            if (activity is EpochCorePlayerActivity) {
                activity.addActivityEventListener(this)
                activity.addTouchEventListener(this)
            }

            // Set only after init and registration succeed, so a throw leaves every guarded call a
            // no-op.
            isNmssInitialized = true
        } catch (e: Exception) {
            isNmssInitialized = false
            Log.e("EpochNMSS", "Failed to initialize EpochNMSS: ${e.message}", e)
            return
        }
    }

    /**
     * NMSS SDK를 초기화합니다.
     *
     * @see EpochCorePlayer.GetCurrentActivity()
     * @see initialize(Activity)
     */
    fun initialize() {
        val activity = EpochCorePlayer.GetCurrentActivity()
        initialize(activity)
    }

    /**
     * NMSS SDK를 실행합니다.
     *
     * @param pId personId 값
     */
    fun run(pId: String) {
        if (!isNmssInitialized) {
            Log.e("EpochNMSS", "EpochNMSS is not initialized")
            return
        }

        NmssSa.getInstObj().run(pId)
    }

    /**
     * NMSS SDK를 이용해서 인증키 값을 요청합니다.
     *
     * 인증키 값은 {@link EpochCallBackMessage}로 래핑되어 전달됩니다.
     *
     * @param token 토큰 값
     * @param callbackId EpochCallBackMessage를 수신할 때, 요청을 구분하기 위해 사용할 값
     */
    fun getCertValue(token: String, callbackId: Int) {
        // When not initialized, no callback message is ever sent, so the caller receives no reply
        // for this callbackId.
        if (!isNmssInitialized) {
            Log.e("EpochNMSS", "EpochNMSS is not initialized")
            return
        }

        // Runs off the caller's thread on a two-thread pool; the value reaches the caller only
        // through sendMessage tagged with callbackId.
        threadPool.submit {
            val certValue = NmssSa.getInstObj().getCertValue(token)
            val callBackMessage = EpochCallBackMessage(callbackId)
            callBackMessage.AddMessageData("certValue", certValue)
            EpochCorePlayer.sendMessage(callBackMessage)
        }
    }

    /**
     * NMSS SDK에 무결성 오류를 전송합니다.
     *
     * @param failType 무결성 실패 이유를 나타내는 값
     * @param notifyToServer 서버에 위변조 검증이 실패했음을 알릴 것인지 나타내는 값
     */
    fun detectApkIntgError(failType: Boolean, notifyToServer: Boolean) {
        if (!isNmssInitialized) {
            Log.e("EpochNMSS", "EpochNMSS is not initialized")
            return
        }

        NmssSa.getInstObj().detectApkIntgError(failType, notifyToServer)
    }

    /**
     * NMSS SDK의 버전을 반환합니다.
     *
     * @return NMSS SDK 버전
     */
    fun getNativeVersion(): String {
        if (!isNmssInitialized) {
            Log.e("EpochNMSS", "EpochNMSS is not initialized")
            // An empty string stands for "not initialized", not for an SDK version.
            return ""
        }

        return NmssSa.getInstObj().version
    }

    /**
     * 애뮬레이터가 감지되었는지 여부를 반환합니다.
     */
    fun isDetectedEmulator(): Boolean {
        return detection.isDetected()
    }

    /**
     * 감지된 애뮬레이터 타입을 반환합니다.
     *
     * @see EmulatorType.valueOf(Int)
     * @see EmulatorDetection.getEmulatorType()
     */
    fun getDetectedEmulatorType(): EmulatorType {
        // Codes not in EmulatorType come back as None; use getDetectedEmulatorTypeValue for the
        // raw code.
        return EmulatorType.valueOf(detection.getEmulatorType())
    }

    /**
     * 감지된 애뮬레이터 타입 값을 반환합니다.
     *
     * @see EmulatorDetection.getEmulatorType()
     */
    fun getDetectedEmulatorTypeValue(): Int {
        return detection.getEmulatorType()
    }

    /**
     * 감지된 결과를 반환합니다.
     *
     * @see EmulatorDetection.getResult()
     */
    fun getDetectedEmulatorResult(): String {
        return detection.getResult()
    }

    override fun onResume() {
        if (!isNmssInitialized) {
            return
        }

        NmssSa.getInstObj().onResume()
    }

    override fun onPause() {
        if (!isNmssInitialized) {
            return
        }

        NmssSa.getInstObj().onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Do nothing
    }

    override fun onNewIntent(intent: Intent?) {
        // Do nothing
    }

    override fun dispatchTouchEvent(ev: MotionEvent?) {
        if (isNmssInitialized && ev != null) {
            // Only presses are forwarded; moves and releases are ignored.
            if (ev.action == MotionEvent.ACTION_DOWN) {
                NmssSa.getInstObj().GetPoint(ev.x, ev.y)
            }
        }
    }

    /**
     * 싱글톤 인스턴스 관리
     */
    companion object {
        @Volatile
        private var instance: EpochNMSS? = null

        /**
         * 싱글톤 인스턴스를 반환합니다.
         *
         * Java 코드도 지원하도록 Thread-safe하게 구현되었습니다.
         *
         * @return EpochNMSS 인스턴스
         */
        @JvmStatic
        fun getInstance(): EpochNMSS {
            // Checked again inside the lock so concurrent first calls still create a single
            // instance.
            return instance ?: synchronized(this) {
                instance ?: EpochNMSS().also {
                    instance = it
                }
            }
        }
    }
}
