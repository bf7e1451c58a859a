package tech.melnorel.prime

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tech.melnorel.prime.data.SettingsStore
import tech.melnorel.prime.data.model.NodeNaming
import tech.melnorel.prime.ui.components.SectionCard
import tech.melnorel.prime.ui.theme.SignalMint
import tech.melnorel.prime.util.Formatters

/**
 * Ping is kept as display text rather than a number.
 */
private data class PickRow(
    val flag: String,
    val name: String,
    val ping: String,
    val fraction: Float,
    val best: Boolean,
)

/** A measured example location: country code, name, ping in ms and download speed in Mbit/s. */
private data class Measured(val code: String, val name: String, val pingMs: Long, val mbps: Double)

private val sample = listOf(
    Measured("DE", "Германия", 30, 80.0),
    Measured("NL", "Нидерланды", 150, 100.0),
    Measured("FI", "Финляндия", 60, 40.0),
)

/** Speed damped by ping: mbps / (1 + ping / 300), the ping taken as at least 1 ms, as smart connect scores. */
private fun score(m: Measured): Double =
    if (m.mbps <= 0.0) 0.0 else m.mbps / (1.0 + m.pingMs.coerceAtLeast(1) / 300.0)

private fun sampleRows(): List<PickRow> {
    val top = sample.maxOf(::score)
    return sample.map { m ->
        PickRow(
            flag = NodeNaming.emojiFlag(m.code),
            name = "${m.name} · ${Formatters.mbit(m.mbps)}",
            ping = Formatters.ping(m.pingMs),
            fraction = (score(m) / top).toFloat(),
            best = score(m) == top,
        )
    }
}

/** Страница «Как работает умное подключение»: шаги подбора локации и пример оценки. */
@Composable
fun SmartHowTab(modifier: Modifier = Modifier) {
    val settings by SettingsStore.settings.collectAsStateWithLifecycle()
    val candidates = settings.smartConnectCandidates.coerceIn(1, 20)
    Column(
        modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Spacer(Modifier.height(6.dp))
        Text(
            "Когда умное подключение включено, главная кнопка сначала подбирает лучшую локацию, а потом подключается к ней.",
            style = MaterialTheme.typography.bodyMedium,
        )
        SectionCard(title = "Как выбирается локация") {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Step(1, "Проверяем задержку", "Все локации пингуются параллельно, по четыре сразу. Не ответившие выбывают.")
                Step(2, "Тестируем скорость", "$candidates с наименьшей задержкой по очереди загружают тестовый файл.")
                Step(3, "Считаем оценку", "Скорость, приглушённая задержкой: Мбит/с ÷ (1 + пинг / 300). Близкая локация может обойти более быструю, но далёкую.")
                Step(4, "Подключаемся", "Локация с лучшей оценкой выбирается, и туннель запускается или перезапускается на ней.")
            }
        }
        SectionCard(title = "Пример") {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                sampleRows().forEach { PickLine(it) }
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}

@Composable
private fun Step(number: Int, title: String, text: String) {
    Row {
        Text("$number", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary, modifier = Modifier.width(24.dp))
        Column {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun PickLine(row: PickRow) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${row.flag}  ${row.name}", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f),
                fontWeight = if (row.best) FontWeight.SemiBold else FontWeight.Normal)
            Text(if (row.best) "${row.ping} · лучшая" else row.ping, style = MaterialTheme.typography.labelMedium,
                color = if (row.best) SignalMint else MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The bar shows the score against the best one, so the winner's bar is full.
        Box(Modifier.padding(top = 6.dp).fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHighest)) {
            Box(Modifier.fillMaxWidth(row.fraction).fillMaxHeight()
                .background(if (row.best) SignalMint else MaterialTheme.colorScheme.outline))
        }
    }
}
