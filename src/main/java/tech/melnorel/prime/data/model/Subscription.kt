/*
 * Serializable subscription record with refresh status and traffic/expiry quota; computed
 * properties derive usage and time-left from byte counts and epoch-ms fields, treating 0 as
 * unknown or unlimited and reading the clock on each access.
 */
package tech.melnorel.prime.data.model

import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable

@Serializable
data class Subscription(
    val id: String,
    val name: String,
    val url: String,
    val enabled: Boolean = true,
    val autoUpdate: Boolean = true,
    // 上次刷新的 epoch ms；从未刷新为 0
    val lastUpdatedAt: Long = 0,
    // 最近一次失败信息
    val lastError: String? = null,
    // 创建时的 epoch ms（缺省为 0）
    val createdAt: Long = 0,
    // 流量用量，字节数；缺省为 0（未知）
    val upload: Long = 0,
    val download: Long = 0,
    val total: Long = 0,        // 0 = 不限流量
    val expireAt: Long = 0,     // epoch ms；0 = 不过期
) {
    val used: Long get() = upload + download
    /**
     * Gives 0 both when traffic is unlimited and when it is overused (total 100, used 130), so
     * isUnlimitedTraffic tells the two apart.
     */
    val remaining: Long get() = if (total > 0) (total - used).coerceAtLeast(0) else 0
    /**
     * For example, 50 used of 200 gives 0.25, and overuse clamps to 1.
     */
    val usageFraction: Float get() = if (total > 0) (used.toFloat() / total).coerceIn(0f, 1f) else 0f
    val isUnlimitedTraffic: Boolean get() = total <= 0
    /**
     * True only for a positive expireAt strictly before now, so 0 never expires.
     */
    val isExpired: Boolean get() = expireAt in 1..(System.currentTimeMillis() - 1)
    // 套餐总周期长度（用于计算剩余百分比）；未知为 0
    val termMillis: Long get() = if (expireAt > 0 && createdAt > 0 && expireAt > createdAt) expireAt - createdAt else 0
    // 剩余时间比例：无期限或已过期为 0 / 周期未知为 1 / 否则剩余/总周期
    val remainingFraction: Float
        get() = if (expireAt <= 0 || isExpired) 0f
        else if (termMillis <= 0) 1f
        else ((expireAt - System.currentTimeMillis()).toFloat() / termMillis).coerceIn(0f, 1f)
    // 距到期的整天数（负数 = 已过期；无期限返回 null）
    val daysLeft: Long? get() = if (expireAt > 0) TimeUnit.MILLISECONDS.toDays(expireAt - System.currentTimeMillis()) else null
}
