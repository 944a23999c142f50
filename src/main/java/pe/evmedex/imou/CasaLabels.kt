/*
 * Holds fixed pieces of Compose UI, mostly single Text calls with Spanish labels, as lambdas that
 * screens pass into slots instead of writing inline. Each lambda captures nothing, so one instance
 * per val serves every call site and every recomposition, and Compose sees the same argument each
 * time. The receiver type says which kind of slot a lambda fits: RowScope for row content such as
 * Material3 button bodies, LazyItemScope for entries inside a lazy list, and a plain function for
 * slots with no receiver. Nothing here holds state or depends on call order.
 */
package pe.evmedex.imou

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by the screens in MainActivity. */
internal object CasaLabels {
    /**
     * Typed as a plain composable with no receiver, so it fits only slots declared that way, not
     * RowScope or LazyItemScope ones.
     */
    internal val allLensesLabel: @Composable (() -> Unit) = {
        Text("Todas las lentes")
    }

    internal val casaTitle: @Composable (() -> Unit) = {
        Text("Casa")
    }

    /**
     * The HH:mm pattern is literal text, not a formatted time, so it reads as a hint for the
     * expected input format.
     */
    internal val fromTimeLabel: @Composable (() -> Unit) = {
        Text("Desde HH:mm")
    }

    internal val customLimitLabel: @Composable (() -> Unit) = {
        Text("Límite personalizado en MB")
    }

    internal val toTimeLabel: @Composable (() -> Unit) = {
        Text("Hasta HH:mm")
    }

    /**
     * Uses a RowScope receiver but calls nothing on it; the receiver only lets the lambda match a
     * row-content slot's type.
     */
    internal val confirmCleanupLabel: @Composable (RowScope.() -> Unit) = {
        Text("Confirmar limpieza local")
    }

    internal val userManualLabel: @Composable (RowScope.() -> Unit) = {
        Text("Manual de usuario (PDF)")
    }

    internal val openInChromeLabel: @Composable (RowScope.() -> Unit) = {
        Text("Abrir Casa en Chrome")
    }

    internal val originalLabel: @Composable (RowScope.() -> Unit) = {
        Text("Original")
    }

    /**
     * Wrapped as a lazy-list item so a screen can place this message among its list entries.
     */
    internal val connectFromHomeItem: @Composable (LazyItemScope.() -> Unit) = {
        Text("Conecta Casa con Google desde Inicio para ver tus cámaras. El directo abre la web pública.")
    }

    internal val lightLabel: @Composable (RowScope.() -> Unit) = {
        Text("Ligera")
    }

    internal val protectedVideosNoticeItem: @Composable (LazyItemScope.() -> Unit) = {
        Text("Los vídeos protegidos en la aplicación pueden perderse al desinstalarla. Exporta una copia para conservarla fuera de Casa.")
    }

    internal val enableAndroidNoticesLabel: @Composable (RowScope.() -> Unit) = {
        Text("Habilitar avisos Android")
    }

    internal val signOutLabel: @Composable (RowScope.() -> Unit) = {
        Text("Cerrar sesión (conserva vídeos offline)")
    }

    /**
     * Leaves a 20.dp vertical gap and zero width, because no width modifier is set, between
     * neighbouring entries of a lazy list.
     */
    internal val spacerItem: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(20.dp))
    }

    internal val freeCandidatesLabel: @Composable (RowScope.() -> Unit) = {
        Text("Liberar candidatos ahora…")
    }

    internal val youtubeMomentLabel: @Composable (RowScope.() -> Unit) = {
        Text("Ver este momento en YouTube")
    }

    /**
     * Has no receiver, unlike the RowScope deleteLocalCopyLabel, so the two cannot be swapped
     * between slot types.
     */
    internal val deletePhoneCopyTitle: @Composable (() -> Unit) = {
        Text("Eliminar copia de este teléfono")
    }

    internal val deletePhoneCopyText: @Composable (() -> Unit) = {
        Text("Se eliminará solo la copia temporal de Casa. El original de Windows permanece. Los vídeos protegidos requieren retirar primero su protección.")
    }

    internal val noRecordingsItem: @Composable (LazyItemScope.() -> Unit) = {
        Text("No hay grabaciones en esta selección. Conecta Casa con Google y pulsa Sincronizar.")
    }

    /**
     * Same text as spaceLabel, but a separate instance; editing one leaves the other
     * unchanged.
     */
    internal val otherSpaceLabel: @Composable (RowScope.() -> Unit) = {
        Text("Espacio")
    }

    /**
     * Duplicates cancelLabel as a separate instance, so both must be changed to keep the
     * wording consistent.
     */
    internal val otherCancelLabel: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar")
    }

    internal val spaceLabel: @Composable (RowScope.() -> Unit) = {
        Text("Espacio")
    }

    internal val openWebWithoutTailscaleLabel: @Composable (RowScope.() -> Unit) = {
        Text("Abrir web sin Tailscale")
    }

    internal val compatibleViewLabel: @Composable (() -> Unit) = {
        Text("Ver compatible")
    }

    internal val connectGoogleAccountLabel: @Composable (RowScope.() -> Unit) = {
        Text("Conectar o renovar cuenta Google")
    }

    internal val noExpiringVideosItem: @Composable (LazyItemScope.() -> Unit) = {
        Text("Sin vídeos próximos a eliminarse")
    }

    internal val connectCasaWithGoogleLabel: @Composable (RowScope.() -> Unit) = {
        Text("Conectar Casa con Google")
    }

    /**
     * The titleLarge style is read from MaterialTheme when this composes, so the heading follows
     * whatever theme encloses the list.
     */
    internal val liveCamerasTitleItem: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = "Cámaras en directo",
            style = MaterialTheme.typography.titleLarge,
        )
    }

    internal val playOriginalLabel: @Composable (() -> Unit) = {
        Text("▶ Reproducir original")
    }

    /**
     * Shares the titleLarge heading style with liveCamerasTitleItem and authorizedCamerasTitleItem,
     * so all three section titles render alike.
     */
    internal val recentTitleItem: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = "Más recientes",
            style = MaterialTheme.typography.titleLarge,
        )
    }

    internal val reviewSpaceLabel: @Composable (RowScope.() -> Unit) = {
        Text("Revisar espacio")
    }

    /**
     * Repeats downloadsLabel as a second instance with the same receiver type.
     */
    internal val otherDownloadsLabel: @Composable (RowScope.() -> Unit) = {
        Text("Descargas")
    }

    internal val downloadsNoticeItem: @Composable (LazyItemScope.() -> Unit) = {
        Text("No necesitas Tailscale ni acceso completo al almacenamiento. Las descargas se reanudan en otra ejecución.")
    }

    internal val postponeCleanupLabel: @Composable (RowScope.() -> Unit) = {
        Text("Posponer limpieza")
    }

    internal val deleteLocalCopyLabel: @Composable (RowScope.() -> Unit) = {
        Text("Eliminar copia local")
    }

    internal val downloadsLabel: @Composable (RowScope.() -> Unit) = {
        Text("Descargas")
    }

    internal val freeSpaceNowTitle: @Composable (() -> Unit) = {
        Text("Liberar espacio ahora")
    }

    internal val freeSpaceNowText: @Composable (() -> Unit) = {
        Text("Eliminar las copias temporales listadas sin esperar al final del preaviso. No se eliminan vídeos protegidos ni originales de Windows.")
    }

    /**
     * Plain-slot counterpart of the RowScope deleteLocalCopyLabel; the text matches but the types differ.
     */
    internal val deleteLocalCopyTitle: @Composable (() -> Unit) = {
        Text("Eliminar copia local")
    }

    internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar")
    }

    /**
     * Like 128, a styled heading that can only be placed as an item inside a lazy list.
     */
    internal val authorizedCamerasTitleItem: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = "Cámaras autorizadas",
            style = MaterialTheme.typography.titleLarge,
        )
    }

    internal val copyLinkLabel: @Composable (() -> Unit) = {
        Text("Copiar enlace")
    }

    internal val applyLimitLabel: @Composable (RowScope.() -> Unit) = {
        Text("Aplicar límite")
    }

    internal val searchLabel: @Composable (RowScope.() -> Unit) = {
        Text("Buscar")
    }

    /**
     * Takes no receiver, so it fits slots such as a menu item or a dialog button's text, not
     * RowScope button bodies.
     */
    internal val exportToPhoneLabel: @Composable (() -> Unit) = {
        Text("Exportar al teléfono")
    }
}
