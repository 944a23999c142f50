/*
 * Builds Compose list items for a storage settings screen from a CasaModel and the current Options
 * state. Limit changes go back through model.save with a copied Options, and deletions and
 * protection go through model.action. Limits are stored in bytes, converted from MB by 1048576.
 */
package pe.evmedex.imou

import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.storageStatsItem(model:CasaModel,state:State<Options>) {
 Text("Almacenamiento",style=MaterialTheme.typography.headlineSmall)
 // Remaining is clamped at zero, so a 500 MB limit with 600 MB used shows 0 rather than a negative
 // size; missing stats keys count as 0.
 Text(
  "Asignado: ${size(state.value.limit)}\n" +
  "Usado: ${size(model.stats["used"]?:0L)}\n" +
  "Restante del límite: ${size((state.value.limit-(model.stats["used"]?:0L)).coerceAtLeast(0L))}\n" +
  "Libre en Android: ${size(model.stats["free"]?:0L)}\n" +
  "Liberable: ${size(model.stats["reclaimable"]?:0L)}\n" +
  "Descargas pendientes con tamaño conocido: ${size(model.stats["next"]?:0L)}\n" +
  "Tamaños aún por calcular: ${model.stats["next_unknown"]?:0L}"
 )
}

@Composable
fun LazyItemScope.copyLimitItem(model:CasaModel,state:State<Options>) {
 Text("Límite de copias privadas (incluye protegidas)")
 // Choices in MB, shown as GB from 1024 MB on
 val limits=listOf(250L,500L,1024L,2048L,5120L,10240L).map{
  // Integer division means 2048 shows as "2 GB", while 250 and 500 stay in MB.
  Pair(it,if(it<1024L)"$it MB" else (it/1024L).toString()+" GB")
 }
 // Rebuilt only when model or state changes; state.value is read at click time, so other Options
 // fields keep their values from that moment.
 val change:(Long)->Unit=remember(model,state) {
  {
   model.save(
    state.value.copy(
     limit = it * 1048576L
    )
   )
  }
 }
 FlowChoices(limits,change)
}

@Composable
fun LazyItemScope.privateCopyLimitItem(
 model:CasaModel,
 state:State<Options>
) {
 // The text survives recomposition but starts empty, not prefilled from the saved limit.
 val raw = remember { mutableStateOf("") }
 val limitText=readPrivateLimit(raw)
 val change=remember{{text:String-> filterDigits(raw,text)}}
 OutlinedTextField(
  value=limitText,
  onValueChange=change,
  label={Text("Límite en MB")}
)
 val save=remember(model,state){{savePrivateLimit(raw,model,state)}}
 TextButton(onClick=save){Text("Guardar límite")}
}

private fun readPrivateLimit(state:MutableState<String>):String=state.value

private fun filterDigits(state:MutableState<String>,text:String) {

// Every non-digit is dropped, so typing "1,5" leaves "15".
state.value=text.filter{it.isDigit()}
}

// Accepts 250 to 100000 MB; anything else is ignored
private fun savePrivateLimit(
 raw:MutableState<String>,
 model:CasaModel,
 state:State<Options>
) {
 // Empty text or a number too large for Long makes toLongOrNull give null and return early; "300"
 // saves 314572800 bytes.
 val value=readPrivateLimit(raw).toLongOrNull()?.takeIf{ it in 250L..100000L}?.times(1048576L)?:return
 model.save(
  state.value.copy(
   limit=value
  )
 )
}

@Composable
fun LazyItemScope.noticeItem(
 state:State<Options>,
 model:CasaModel
) {
 Text("Preaviso: ${state.value.noticeHours} horas. Aviso al alcanzar aproximadamente el 85%. Nunca se borran automáticamente vídeos protegidos, en reproducción o descarga.")
 FlowRow {
  val deleteAll:()->Unit=remember(model){{model.action{model.deleteAll()}}}
  TextButton(deleteAll){Text("Borrar todo")}
  val deleteUnprotected:()->Unit=remember(model,state){
   {
    // The Options passed to deleteUnprotected are the ones current when the button is clicked.
    model.action{model.deleteUnprotected(state.value)}
   }
  }
  TextButton(deleteUnprotected){Text("Borrar no protegidos")}
 }
}

@Composable
fun LazyItemScope.selectionRow(
 model:CasaModel,
 selected:MutableState<Set<String>>,
 showPermission:MutableState<Boolean>
) {
 val clear:()->Unit=remember(model){
  {
   // The selection is emptied right after handing it to model.action.
   val ids=selected.value
   model.action{model.protect(ids)}
   selected.value=emptySet()
  }
 }
 TextButton(clear){
  Text("Guardar vídeos seleccionados (${selected.value.size})")
 }
 val close:()->Unit=remember{{showPermission.value=true}}
 TextButton(close){Text("Cerrar")}
}

/**
 * A clip with id 7 yields "delete7".
 */
fun clipKey(it:Clip)="delete${it.id}"
