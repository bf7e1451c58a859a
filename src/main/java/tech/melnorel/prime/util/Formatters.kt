/*
 * Turns raw numbers into display strings: byte sizes and rates, megabit speeds, clock-style and
 * compact durations, Russian remaining-time phrases, dates and pings. Zero or negative input
 * mostly returns a placeholder such as "-" or "0 B". remaining relies on plural to choose the
 * Russian noun form for each count.
 */
package tech.melnorel.prime.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object Formatters {

    private val byteUnits = arrayOf("B", "KB", "MB", "GB", "TB", "PB")

    /** Человекочитаемый объём: 12.40 GB. */
    fun bytes(value: Long): String {
        if (value <= 0) return "0 B"
        var v = value.toDouble()
        var i = 0
        // Divides by 1024 until the value is under 1024 or the unit reaches PB; e.g. 1536 gives
        // 1.5 at index 1, printed as "1.50 KB". Values under 1024 print as a plain integer.
        while (v >= 1024.0 && i < byteUnits.lastIndex) {
            v /= 1024.0
            i++
        }
        return if (i == 0) "$value B" else String.format(Locale.US, "%.2f %s", v, byteUnits[i])
    }

    fun speed(bytesPerSecond: Long): String = "${bytes(bytesPerSecond)}/s"

    /** Скорость в Мбит/с — короткое округление. */
    fun mbit(mbps: Double): String = when {
        mbps <= 0 -> "-"
        mbps >= 100 -> String.format(Locale.US, "%.0f Мбит/с", mbps)
        else -> String.format(Locale.US, "%.1f Мбит/с", mbps)
    }

    /** Длительность: 05:07:30. */
    fun duration(millis: Long): String {
        if (millis <= 0) return "00:00:00"
        // Hours are not taken modulo 24, so 30 hours prints as 30:00:00.
        val h = TimeUnit.MILLISECONDS.toHours(millis)
        val m = TimeUnit.MILLISECONDS.toMinutes(millis) % 60
        val s = TimeUnit.MILLISECONDS.toSeconds(millis) % 60
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
    }

    /** Компактная длительность: 2d 4h / 3h 12m / 12m. */
    fun compactDuration(millis: Long): String {
        if (millis <= 0) return "-"
        val d = TimeUnit.MILLISECONDS.toDays(millis)
        val h = TimeUnit.MILLISECONDS.toHours(millis) % 24
        val m = TimeUnit.MILLISECONDS.toMinutes(millis) % 60
        // Anything under a minute shows as 0m.
        return if (d > 0) "${d}d ${h}h" else if (h > 0) "${h}h ${m}m" else "${m}m"
    }

    /** Оставшееся время (читаемо, по-русски): 21 день, 3 месяца, 2 года 3 месяца. */
    fun remaining(millis: Long): String {
        if (millis <= 0) return "истёк"
        val days = TimeUnit.MILLISECONDS.toDays(millis)
        return when {
            days >= 365 -> {
                // Years and months use fixed 365- and 30-day lengths: 400 days gives 1 year and
                // 35/30 = 1 month, "1 год 1 месяц".
                val years = days / 365
                val months = (days % 365) / 30
                val head = plural(years, "год", "года", "лет")
                if (months > 0) "$head ${plural(months, "месяц", "месяца", "месяцев")}" else head
            }
            // Months start only at 60 days, so 30 to 59 days still print in days, e.g. "45 дней".
            days >= 60 -> plural(days / 30, "месяц", "месяца", "месяцев")
            days >= 1 -> plural(days, "день", "дня", "дней")
            else -> {
                val h = TimeUnit.MILLISECONDS.toHours(millis)
                if (h >= 1) {
                    plural(h, "час", "часа", "часов")
                } else {
                    // Under a minute this yields "0 минут".
                    plural(TimeUnit.MILLISECONDS.toMinutes(millis), "минута", "минуты", "минут")
                }
            }
        }
    }

    private fun plural(count: Long, one: String, few: String, many: String): String {
        val mod100 = (count % 100).toInt()
        val mod10 = (count % 10).toInt()
        val word = when {
            // 11 to 14 take the many form whatever the last digit: 21 gives "день", 22 "дня", 12
            // "дней".
            mod100 in 11..14 -> many
            mod10 == 1 -> one
            mod10 in 2..4 -> few
            else -> many
        }
        return "$count $word"
    }

    fun dateTime(epochMillis: Long): String {
        if (epochMillis <= 0) return "-"
        // A new formatter is built per call because SimpleDateFormat keeps mutable state and is
        // not thread-safe; it formats in the default time zone.
        val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
        return fmt.format(Date(epochMillis))
    }

    fun date(epochMillis: Long): String {
        if (epochMillis <= 0) return "-"
        val fmt = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        return fmt.format(Date(epochMillis))
    }

    fun clock(epochMillis: Long): String {
        val fmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        return fmt.format(Date(epochMillis))
    }

    fun ping(millis: Long): String = when {
        millis < 0 -> "-"
        millis == 0L -> "0 ms"
        else -> "${millis} ms"
    }
}
