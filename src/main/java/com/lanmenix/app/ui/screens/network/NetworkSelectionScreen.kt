/*
 * Shows a network picker: a row of language buttons, a title that fades between languages, a
 * rotating cloud of organization nodes and a footer, with a loading overlay and an "unavailable"
 * dialog on top. The network list is loaded once when the screen enters composition, and the
 * overlay stays up until that load returns. A tap on a node is routed by its flags: custom nodes
 * go to onAddCustomNetwork, active nodes set openingNode, and the rest set unavailableNode. While
 * openingNode is set, the overlay shows that node's title, and after a short delay onContinue
 * receives a network from the loaded list.
 */
package com.lanmenix.app.ui.screens.network

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.lanmenix.app.R
import com.lanmenix.app.data.api.dto.NetworkDto
import com.lanmenix.app.data.repository.NetworkRepository
import com.lanmenix.app.i18n.AppLanguage
import com.lanmenix.app.i18n.LanguageControl
import com.lanmenix.app.i18n.LocalLanguage
import com.lanmenix.app.i18n.tr
import com.lanmenix.app.ui.commercial.AnimatedEnterpriseBackground
import com.lanmenix.app.ui.commercial.EnterpriseLoadingOverlay
import com.lanmenix.app.ui.commercial.EnterpriseBlue
import com.lanmenix.app.ui.commercial.EnterpriseCyan
import com.lanmenix.app.ui.commercial.EnterpriseMuted
import com.lanmenix.app.ui.commercial.EnterprisePanel
import com.lanmenix.app.ui.commercial.EnterpriseText

import java.util.Locale

import kotlinx.coroutines.delay

/**
 * Keeps all of its state in remember, so the state survives recomposition but is reset when the
 * screen leaves composition.
 */
@Composable
fun NetworkSelectionScreen(
    onContinue: (NetworkDto) -> Unit,
    onAddCustomNetwork: () -> Unit,
) {
    // Read from a composition local, so a language change recomposes every tr call below with the
    // new value.
    val language = LocalLanguage.current
    // Remembered so that recompositions reuse one repository instead of creating a new one on each
    // pass.
    val repository = remember { NetworkRepository() }
    // Holds only NetworkDto.Demo until loadNetworks returns, so the fallback below has a value
    // even before loading finishes.
    var networks by remember { mutableStateOf(listOf(NetworkDto.Demo)) }
    var loading by remember { mutableStateOf(true) }
    // When non-null, this drives the dialog at the end; the two places that clear it close the
    // dialog.
    var unavailableNode by remember { mutableStateOf<EnterpriseNode?>(null) }
    var openingNode by remember { mutableStateOf<EnterpriseNode?>(null) }

    // The Unit key makes this run only once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        networks = repository.loadNetworks()
        loading = false
    }

    // A fixed list. Only "lanmenix" and "ip" are active; every other node opens the unavailable
    // dialog.
    val nodes = remember(networks) {
        listOf(
            EnterpriseNode("lanmenix", "LANMENIX", R.drawable.org_lanmenix, active = true),
            EnterpriseNode("sqb", "SQB", R.drawable.org_sqb),
            EnterpriseNode("mkb", "MKB", R.drawable.org_demo_mkb),
            EnterpriseNode("aloqa-demo", "АЛОКА", R.drawable.org_demo_aloqa),
            EnterpriseNode("kapital-demo", "КАПИТАЛ", R.drawable.org_demo_kapital),
            EnterpriseNode("nmk", "НМК", R.drawable.org_demo_nmk),
            EnterpriseNode("amk", "АМК", R.drawable.org_demo_amk),
            EnterpriseNode("asaka-demo", "АСАКА", R.drawable.org_demo_asaka),
            EnterpriseNode("uztrade", "UzTrade", R.drawable.org_demo_uztrade),
            EnterpriseNode("uzmotors", "UzMotors", R.drawable.org_demo_uzmotors),
            EnterpriseNode("tobacco", "Tobacco", R.drawable.org_demo_tobacco),
            EnterpriseNode("hamkor-demo", "Hamkor", R.drawable.org_demo_hamkor),
            EnterpriseNode("adm", "ADM", R.drawable.org_demo_adm),
            EnterpriseNode("enter", "Enter", R.drawable.org_demo_enter),
            EnterpriseNode("food", "Food", R.drawable.org_demo_food),
            EnterpriseNode("ip", "IP / URL", R.drawable.org_ip, active = true, isCustom = true),
        )
    }

    // Children are drawn in order: background, then content, then the overlay last, so the overlay
    // covers everything else.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AnimatedEnterpriseBackground(Modifier.fillMaxSize())

        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Draws one circular button per AppLanguage entry. The selected button is larger
                // (52 dp instead of 46 dp), sits higher (14 dp shadow instead of 6 dp) and is blue
                // with white text.
                AppLanguage.entries.forEach { item ->
                    val selected = language == item
                    Surface(
                        onClick = { LanguageControl.set(item) },
                        shape = CircleShape,
                        color = if (selected) EnterpriseBlue else Color.White.copy(0.92f),
                        shadowElevation = if (selected) 14.dp else 6.dp,
                        border = BorderStroke(1.dp, if (selected) EnterpriseCyan else Color.White),
                        modifier = Modifier.padding(horizontal = 3.dp).size(if (selected) 52.dp else 46.dp),
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Text(item.code.uppercase(Locale.ROOT), color = if (selected) Color.White else Color(0xFF08224D), fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            // The lambda uses target rather than language, so the outgoing title keeps its old
            // text while it fades out over 200 ms and the new one fades in over 300 ms.
            AnimatedContent(
                targetState = language,
                transitionSpec = { fadeIn(tween(300)) togetherWith fadeOut(tween(200)) },
                label = "titleLanguage",
            ) { target ->
                Text(
                    tr(target, "Choose a network", "Выберите сеть", "Tarmoqni tanlang"),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
            }
            // Not animated, so the subtitle switches language at once.
            Text(
                tr(language, "Rotate the organization cloud and tap a network", "Вращайте облако организаций и нажмите нужную сеть", "Tashkilotlar bulutini aylantiring va kerakli tarmoqni bosing"),
                Modifier.padding(horizontal = 28.dp),
                color = EnterpriseMuted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )

            // weight(1f) gives the cloud all the height left between the header texts and the
            // footer.
            EnterpriseSphereCloud(
                nodes = nodes,
                modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 4.dp),
                onNodeClick = { node ->
                    when {
                        // isCustom is checked before active, so the "ip" node, which has both
                        // flags, always calls onAddCustomNetwork and never shows the overlay.
                        node.isCustom -> onAddCustomNetwork()
                        node.active -> openingNode = node
                        else -> unavailableNode = node
                    }
                },
            )

            Text(
                tr(language, "Secure corporate networks · TLS 1.3", "Защищённые корпоративные сети · TLS 1.3", "Himoyalangan korporativ tarmoqlar · TLS 1.3"),
                Modifier.padding(bottom = 14.dp),
                color = EnterpriseMuted,
                style = MaterialTheme.typography.labelMedium,
            )
        }

        // Keyed on openingNode, so tapping another active node within the delay cancels the
        // running effect and starts the wait again with the new node. The reset to null also
        // restarts the effect, but the null check makes that pass do nothing.
        LaunchedEffect(openingNode) {
            if (openingNode != null) {
                // Keeps the overlay on screen for 480 ms before handing off.
                delay(480)
                // The network handed on is always the first one whose status is "active", or
                // NetworkDto.Demo if none is, whichever active node was tapped. The tapped node
                // only supplies the overlay title.
                onContinue(networks.firstOrNull { it.status == "active" } ?: NetworkDto.Demo)
                // Clearing the node hides the overlay, unless loading is still true, and lets the
                // same node start the flow again on a later tap.
                openingNode = null
            }
        }

        // Shown while loading or while opening. For example, after the load has finished, tapping
        // LANMENIX shows an overlay titled "LANMENIX"; before that, the title reads "Loading
        // networks" in the current language.
        EnterpriseLoadingOverlay(
            loading || openingNode != null,
            openingNode?.title ?: tr(language, "Loading networks", "Загрузка сетей", "Tarmoqlar yuklanmoqda"),
            tr(language, "Establishing a secure route…", "Устанавливается защищённый маршрут…", "Himoyalangan yo‘nalish o‘rnatilmoqda…"),
        )
    }

    // Placed outside the Box and shown only while unavailableNode is set. Both dismissing the
    // dialog and pressing OK set it back to null, which removes the dialog.
    unavailableNode?.let { node ->
        AlertDialog(
            onDismissRequest = { unavailableNode = null },
            confirmButton = { TextButton({ unavailableNode = null }) { Text(tr(language, "OK", "ОК", "OK")) } },
            title = { Text(node.title) },
            text = {
                Text(
                    tr(
                        language,
                        "This organization is not connected to LANMENIX yet. The network will become available after enterprise deployment.",
                        "Данная организация пока не подключена к LANMENIX. Сеть станет доступна после корпоративного внедрения.",
                        "Ushbu tashkilot hali LANMENIX tizimiga ulanmagan. Korporativ joriy etishdan so‘ng tarmoq mavjud bo‘ladi.",
                    ),
                )
            },
            containerColor = EnterprisePanel,
            titleContentColor = EnterpriseText,
            textContentColor = EnterpriseMuted,
        )
    }
}
