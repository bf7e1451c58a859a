package tech.melnorel.prime.core

import tech.melnorel.prime.data.model.Profile

/**
 * Отбор пула серверов для мульти-нодового балансировщика: сортировка по пингу
 * (профили без замера — в конец) и ограничение размера. Активный узел (если он уже
 * среди кандидатов) идёт первым. Custom-JSON и недоступные профили в пул не попадают.
 */
object BalancerPool {
    fun select(
        profiles: List<Profile>,
        activeId: String?,
        maxNodes: Int,
    ): List<Profile> {
        val limit = maxNodes.coerceIn(2, 64)
        val candidates = profiles
            .filter { !it.isCustomJson && !it.isUnreachable }
            .sortedBy { if (it.pingMs >= 0) it.pingMs else Long.MAX_VALUE }
        val active = candidates.firstOrNull { it.id == activeId }
        val rest = candidates.filter { it.id != activeId }
        return (listOfNotNull(active) + rest).take(limit)
    }
}
