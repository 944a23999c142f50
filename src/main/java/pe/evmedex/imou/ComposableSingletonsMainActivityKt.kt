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
internal object `ComposableSingletons$MainActivityKt` {
    /**
     * Typed as a plain composable with no receiver, so it fits only slots declared that way, not
     * RowScope or LazyItemScope ones.
     */
    internal val `lambda$_492280637`: @Composable (() -> Unit) = {
        Text("Todas las lentes")
    }

    internal val `lambda$104595390`: @Composable (() -> Unit) = {
        Text("Casa")
    }

    /**
     * The HH:mm pattern is literal text, not a formatted time, so it reads as a hint for the
     * expected input format.
     */
    internal val `lambda$_73928181`: @Composable (() -> Unit) = {
        Text("Desde HH:mm")
    }

    internal val `lambda$_351794027`: @Composable (() -> Unit) = {
        Text("Límite personalizado en MB")
    }

    internal val `lambda$354176592`: @Composable (() -> Unit) = {
        Text("Hasta HH:mm")
    }

    /**
     * Uses a RowScope receiver but calls nothing on it; the receiver only lets the lambda match a
     * row-content slot's type.
     */
    internal val `lambda$_886859215`: @Composable (RowScope.() -> Unit) = {
        Text("Confirmar limpieza local")
    }

    internal val `lambda$_1012664756`: @Composable (RowScope.() -> Unit) = {
        Text("Manual de usuario (PDF)")
    }

    internal val `lambda$_135545291`: @Composable (RowScope.() -> Unit) = {
        Text("Abrir Casa en Chrome")
    }

    internal val `lambda$325122067`: @Composable (RowScope.() -> Unit) = {
        Text("Original")
    }

    /**
     * Wrapped as a lazy-list item so a screen can place this message among its list entries.
     */
    internal val `lambda$_1310862592`: @Composable (LazyItemScope.() -> Unit) = {
        Text("Conecta Casa con Google desde Inicio para ver tus cámaras. El directo abre la web pública.")
    }

    internal val `lambda$_2003047940`: @Composable (RowScope.() -> Unit) = {
        Text("Ligera")
    }

    internal val `lambda$_569164419`: @Composable (LazyItemScope.() -> Unit) = {
        Text("Los vídeos protegidos en la aplicación pueden perderse al desinstalarla. Exporta una copia para conservarla fuera de Casa.")
    }

    internal val `lambda$1605760475`: @Composable (RowScope.() -> Unit) = {
        Text("Habilitar avisos Android")
    }

    internal val `lambda$551638202`: @Composable (RowScope.() -> Unit) = {
        Text("Cerrar sesión (conserva vídeos offline)")
    }

    /**
     * Leaves a 20.dp vertical gap and zero width, because no width modifier is set, between
     * neighbouring entries of a lazy list.
     */
    internal val `lambda$_1415210277`: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(20.dp))
    }

    internal val `lambda$_1725237294`: @Composable (RowScope.() -> Unit) = {
        Text("Liberar candidatos ahora…")
    }

    internal val `lambda$_746059661`: @Composable (RowScope.() -> Unit) = {
        Text("Ver este momento en YouTube")
    }

    /**
     * Has no receiver, unlike the RowScope label at 162, so the two cannot be swapped between slot
     * types.
     */
    internal val `lambda$797119057`: @Composable (() -> Unit) = {
        Text("Eliminar copia de este teléfono")
    }

    internal val `lambda$_1811948304`: @Composable (() -> Unit) = {
        Text("Se eliminará solo la copia temporal de Casa. El original de Windows permanece. Los vídeos protegidos requieren retirar primero su protección.")
    }

    internal val `lambda$_29826250`: @Composable (LazyItemScope.() -> Unit) = {
        Text("No hay grabaciones en esta selección. Conecta Casa con Google y pulsa Sincronizar.")
    }

    /**
     * Same text as the lambda at 104, but a separate instance; editing one leaves the other
     * unchanged.
     */
    internal val `lambda$1614137373`: @Composable (RowScope.() -> Unit) = {
        Text("Espacio")
    }

    /**
     * Duplicates the label at 182 as a separate instance, so both must be changed to keep the
     * wording consistent.
     */
    internal val `lambda$1760745139`: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar")
    }

    internal val `lambda$_212920646`: @Composable (RowScope.() -> Unit) = {
        Text("Espacio")
    }

    internal val `lambda$_417291132`: @Composable (RowScope.() -> Unit) = {
        Text("Abrir web sin Tailscale")
    }

    internal val `lambda$943267098`: @Composable (() -> Unit) = {
        Text("Ver compatible")
    }

    internal val `lambda$477903949`: @Composable (RowScope.() -> Unit) = {
        Text("Conectar o renovar cuenta Google")
    }

    internal val `lambda$_2070501355`: @Composable (LazyItemScope.() -> Unit) = {
        Text("Sin vídeos próximos a eliminarse")
    }

    internal val `lambda$496094671`: @Composable (RowScope.() -> Unit) = {
        Text("Conectar Casa con Google")
    }

    /**
     * The titleLarge style is read from MaterialTheme when this composes, so the heading follows
     * whatever theme encloses the list.
     */
    internal val `lambda$857611100`: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = "Cámaras en directo",
            style = MaterialTheme.typography.titleLarge,
        )
    }

    internal val `lambda$1927160433`: @Composable (() -> Unit) = {
        Text("▶ Reproducir original")
    }

    /**
     * Shares the titleLarge heading style with the lambdas at 128 and 186, so all three section
     * titles render alike.
     */
    internal val `lambda$2021617086`: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = "Más recientes",
            style = MaterialTheme.typography.titleLarge,
        )
    }

    internal val `lambda$703018261`: @Composable (RowScope.() -> Unit) = {
        Text("Revisar espacio")
    }

    /**
     * Repeats the label at 166 as a second instance with the same receiver type.
     */
    internal val `lambda$_334966874`: @Composable (RowScope.() -> Unit) = {
        Text("Descargas")
    }

    internal val `lambda$_942532000`: @Composable (LazyItemScope.() -> Unit) = {
        Text("No necesitas Tailscale ni acceso completo al almacenamiento. Las descargas se reanudan en otra ejecución.")
    }

    internal val `lambda$960570718`: @Composable (RowScope.() -> Unit) = {
        Text("Posponer limpieza")
    }

    internal val `lambda$1026565240`: @Composable (RowScope.() -> Unit) = {
        Text("Eliminar copia local")
    }

    internal val `lambda$2132942403`: @Composable (RowScope.() -> Unit) = {
        Text("Descargas")
    }

    internal val `lambda$1394768504`: @Composable (() -> Unit) = {
        Text("Liberar espacio ahora")
    }

    internal val `lambda$571087033`: @Composable (() -> Unit) = {
        Text("Eliminar las copias temporales listadas sin esperar al final del preaviso. No se eliminan vídeos protegidos ni originales de Windows.")
    }

    /**
     * Plain-slot counterpart of the RowScope label at 162; the text matches but the types differ.
     */
    internal val `lambda$1349641951`: @Composable (() -> Unit) = {
        Text("Eliminar copia local")
    }

    internal val `lambda$103397814`: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar")
    }

    /**
     * Like 128, a styled heading that can only be placed as an item inside a lazy list.
     */
    internal val `lambda$531048381`: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = "Cámaras autorizadas",
            style = MaterialTheme.typography.titleLarge,
        )
    }

    internal val `lambda$1356173305`: @Composable (() -> Unit) = {
        Text("Copiar enlace")
    }

    internal val `lambda$_1307746120`: @Composable (RowScope.() -> Unit) = {
        Text("Aplicar límite")
    }

    internal val `lambda$_730034629`: @Composable (RowScope.() -> Unit) = {
        Text("Buscar")
    }

    /**
     * Takes no receiver, so it fits slots such as a menu item or a dialog button's text, not
     * RowScope button bodies.
     */
    internal val `lambda$_539453066`: @Composable (() -> Unit) = {
        Text("Exportar al teléfono")
    }
}
