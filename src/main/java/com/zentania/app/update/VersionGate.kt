package com.zentania.app.update

import java.util.concurrent.atomic.AtomicLong

/**
 * 用单调序号（seq）守门异步响应，防止“后发先至”的旧响应覆盖新状态；
 * session 令牌（epoch）则让切换会话前在飞行中的查询作废。
 *
 * 用法：发请求前 [begin] 拿 [Ticket]；响应到达后：
 *   - 仅做校验用 [isFresh]（**判定不推进基准**）；只有真正采纳时才调 [applyIfFresh]
 *     ——后者既校验又推进 appliedSeq。
 *   - 切换会话时调 [bumpSessionEpoch]，使所有旧令牌作废。
 */
class VersionGate {
    /**
     * seq orders requests across sessions; epoch ties a ticket to the session it was issued in.
     */
    data class Ticket(val seq: Long, val epoch: Long)

    private val requestSeq = AtomicLong(0)
    private val appliedSeq = AtomicLong(0)
    private val sessionEpoch = AtomicLong(0)

    /** The (best code, minimum code) target last announced; null before the first. */
    private var lastAnnounced: Pair<Int, Int>? = null

    /** 发起一次异步请求前调用，返回绑定当前 epoch 的票据。 */
    fun begin(): Ticket = Ticket(requestSeq.incrementAndGet(), sessionEpoch.get())

    /**
     * 仅读取当前 epoch。
     * 不推进 requestSeq，也不作废任何 ticket。
     */
    fun currentEpoch(): Long = sessionEpoch.get()

    /** 切换会话时调用：使所有持旧 epoch 的在途请求作废。 */
    fun bumpSessionEpoch() {
        /**
         * requestSeq and appliedSeq are not reset, so seq values keep rising across sessions.
         */
        sessionEpoch.incrementAndGet()
    }

    /**
     * 同步只读判定：本次是否不旧于已采纳的响应且仍属当前会话，**不推进** appliedSeq。
     *
     * 与 [applyIfFresh] 共用同一把锁，避免读 appliedSeq 与读 sessionEpoch 之间插入 [bumpSessionEpoch]。
     */
    fun isFresh(t: Ticket): Boolean = synchronized(this) {
        // >= lets the already-applied ticket pass, e.g. applied 5 with ticket 5 is fresh, yet
        // applyIfFresh refuses it.
        t.seq >= appliedSeq.get() && t.epoch == sessionEpoch.get()
    }

    /**
     * 原子的「判定+采纳」：仅当本次更鲜（seq 严格大于已采纳）且会话（epoch）仍是当前，才推进基准并返回 true。
     * 采用严格大于而非 `>=`：同一票据的响应不会被重复采纳。
     */
    fun applyIfFresh(t: Ticket): Boolean = synchronized(this) {
        // With applied 5, ticket 7 sets it to 7; a later-arriving ticket 6 is then refused.
        if (t.seq > appliedSeq.get() && t.epoch == sessionEpoch.get()) {
            appliedSeq.set(t.seq)
            true
        } else {
            false
        }
    }

    /** 是否需要通知：目标（最高版本号 + 硬下限）与上次通知的不同才通知，并记下本次目标。 */
    fun shouldAnnounce(bestCode: Int, minCode: Int): Boolean = synchronized(this) {
        val target = bestCode to minCode
        (target != lastAnnounced).also { lastAnnounced = target }
    }
}
