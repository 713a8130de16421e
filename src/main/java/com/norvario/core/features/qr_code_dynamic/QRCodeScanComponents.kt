package com.norvario.core.features.qr_code_dynamic

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.dp
import com.norvario.core.manifest.ManifestActivity
import java.io.Serializable

/**
 * The screen's view model, made from its activity and its arguments.
 */
fun qrCodeDynamicViewModelFactory(frag: QRCodeDynamicMain): QRCodeDynamicViewModel =
    QRCodeDynamicViewModel(frag.coordinatorAct as ManifestActivity,
        frag.arguments.keySet().mapNotNull { key -> (frag.arguments.get(key) as? Serializable)?.let { key to it } }.toMap())

/**
 * Draws the list of profiles fading out at its top and bottom edges.
 */
val scanQRScreenDrawContent: ContentDrawScope.() -> Unit = {
    drawContent()
    drawRect(Brush.verticalGradient(0f to Color.Transparent, 0.05f to Color.Black, 0.95f to Color.Black, 1f to Color.Transparent),
        blendMode = BlendMode.DstIn)
}

/**
 * A profile's card: each of its fields with its answer.
 */
@Composable
fun scanQRCardContent(profile: List<QRCodeSavedFormItemValue>) {
    Column(Modifier.padding(10.dp)) {
        profile.forEach { Text(text = "${it.key}: ${it.value ?: ""}") }
    }
}

/**
 * Removes the profile at index from the screen's database, and caches what is left.
 */
fun scanQRCardClick(fragment: QRCodeDynamicMain, index: Int): () -> Unit = {
    fragment.vm.profilesList.removeAt(index)
    fragment.vm.cacheProfiles()
}
