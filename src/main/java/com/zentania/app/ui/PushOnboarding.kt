package com.zentania.app.ui

/** 顺序引导三件套：①通知权限 → ②免电池优化 → ③按品牌改 OEM 设置。 */
internal class PushOnboarding(
    private val notifGranted: () -> Boolean,
    private val batteryExempt: () -> Boolean,
    private val oemNeedsGuide: () -> Boolean,
) {
    /**
     * Flow 状态进度:
     *  - NOTIF: 请求通知权限;
     *  - BATTERY: 引导用户忽略电池优化;
     *  - OEM: 按品牌引导修改 OEM 设置;
     *  - DONE: 全部满足。
     */
    enum class Step { NOTIF, BATTERY, OEM, DONE }

    var step: Step = Step.NOTIF
        private set
    var active = false
        private set

    /** 引导是否仍需继续:active 且尚未到 DONE。 */
    val pending: Boolean get() = active && step != Step.DONE

    /**
     * Re-checked from the top on every call, so if notification permission is revoked later, the
     * flow goes back to NOTIF.
     */
    private fun nextPending(): Step = when {
        !notifGranted() -> Step.NOTIF
        !batteryExempt() -> Step.BATTERY
        oemNeedsGuide() -> Step.OEM
        else -> Step.DONE
    }

    fun begin() {
        step = nextPending()
        // If every check already passes, the flow never becomes active.
        active = step != Step.DONE
    }

    /** 完成当前步骤后跳到下一个未满足项;全部满足则置 DONE 退出引导。 */
    fun advance() {
        // After cancel, advance does nothing until begin is called again.
        if (!active) return
        step = nextPending()
        if (step == Step.DONE) active = false
    }

    fun cancel() { active = false }
}
