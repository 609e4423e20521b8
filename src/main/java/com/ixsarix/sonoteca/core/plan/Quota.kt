package com.ixsarix.sonoteca.core.plan

/** Resultado de preguntar cuántos ítems se pueden bajar: cuántos se permiten,
 *  el motivo del límite si lo hay y el cupo que queda hoy. */
data class Quota(
    val allowed: Int,
    val reason: LimitReason?,
    /** Cupo restante del día, si aplica. */
    val remainingToday: Int?,
)
