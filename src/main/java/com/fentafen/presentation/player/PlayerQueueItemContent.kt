package com.fentafen.presentation.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentafen.domain.model.Track
import com.fentafen.presentation.common.TrackArtwork
import com.fentafen.theme.HunterAccent
import com.fentafen.theme.HunterSurface
import com.fentafen.theme.HunterTextHint
import com.fentafen.theme.HunterTextPrimary

/**
 * Item content for one entry of the player queue list, invoked with the lazy item scope and the
 * entry's index; the index must be valid for songs.
 */
class PlayerQueueItemContent(
    private val songs: List<Track>,
    private val playerViewModel: PlayerViewModel,
    private val playerState: State<PlayerUiState>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // The low bit of changed forces execution; the 2-bit slots above it record whether scope
        // (bits 1-2) and index (bits 4-5) are known changed or unchanged.
        var dirty = changed
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // A zero slot means the caller left the parameter unchecked, so this composable compares
        // it itself: 4 marks scope changed, 2 unchanged.
        if (dirty and 6 == 0) {
            dirty =
                dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // Same check for index in its own slot: 32 marks changed, 16 unchanged.
        if (dirty and 48 == 0) {
            dirty =
                dirty or (if (composer.changed(index)) 32 else 16)
        }
        // 147 masks the force bit and both slots; 146 means both slots read unchanged, so the body
        // may be skipped when recomposition allows it.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            // Throws if index is outside songs, so songs must be the same list the lazy list
            // counts its items from.
            val song: Track = songs.get(index)
            composer.startReplaceGroup(1642974974)
            sourceInformation(
                composer,
                "CN(index,song)*429@22604L49,427@22399L1373:PlayerScreen.kt#6agxkj"
            )
            // Read through the State so a change of queueIndex recomposes this item and moves the
            // highlight.
            val isCurrent: Boolean = index == playerState.value.queueIndex
            val container: Modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(
                    if (isCurrent) HunterAccent.copy(alpha = 0.09f) else HunterSurface
                )
            sourceInformationMarkerStart(composer, 468648409, "CC(remember):PlayerScreen.kt#9igjgp")
            // The click action is rebuilt when the view model instance, the state holder or the
            // index changes; otherwise the remembered one is reused across recompositions.
            val invalid: Boolean =
                (composer.changedInstance(playerViewModel) or composer.changed(playerState)
                        ) or (dirty and 112 xor 48 > 32 && composer.changed(index) || dirty and 48 == 32)
            var rememberedValue: Any? = composer.rememberedValue()
            // Composer.Empty marks the first composition of this slot, when nothing has been
            // remembered yet.
            if (invalid || rememberedValue === Composer.Empty) {
                rememberedValue = QueueItemClickAction(playerViewModel, index, playerState)
                composer.updateRememberedValue(rememberedValue)
            }
            // Cast is unchecked; it holds only while the remembered slot stores the object built
            // just above.
            val onClick: Function0<Unit> = rememberedValue as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            // clickable comes after clip and background and before padding, so the ripple follows
            // the rounded shape and the padding lies inside the tap area.
            val row: Modifier = container.clickable(
                onClick = onClick
            ).padding(horizontal = 8.dp, vertical = 6.dp)
            val verticalAlignment: Alignment.Vertical = Alignment.Companion.CenterVertically
            val horizontalArrangement: Arrangement.Horizontal = Arrangement.Start
            sourceInformationMarkerStart(
                composer,
                844473419,
                "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo"
            )
            val measurePolicy: MeasurePolicy = rowMeasurePolicy(
                horizontalArrangement,
                verticalAlignment,
                composer,
                48
            )
            sourceInformationMarkerStart(
                composer,
                -1159599143,
                "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh"
            )
            val compositeKeyHash: Int = composer.compositeKeyHashCode.hashCode()
            val localMap: CompositionLocalMap = composer.currentCompositionLocalMap
            val modifier: Modifier = composer.materializeModifier(row)
            val rowNode: ComposeUiNode.Companion =
                ComposeUiNode.Companion
            var factory: Function0<ComposeUiNode> = rowNode.Constructor
            sourceInformationMarkerStart(
                composer,
                -553112988,
                "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp"
            )
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            // On first composition a new layout node is created; on recomposition the existing
            // node at this position is reused.
            if (composer.inserting) {
                composer.createNode(factory)
            } else {
                composer.useNode()
            }
            val rowUpdater: Updater<ComposeUiNode> = Updater(composer)
            rowUpdater.set(measurePolicy, rowNode.SetMeasurePolicy)
            rowUpdater.set(localMap, rowNode.SetResolvedCompositionLocals)
            // init sets the key hash only when the node is created, while the set calls update
            // whenever their value differs.
            rowUpdater.init(compositeKeyHash, rowNode.SetCompositeKeyHash)
            rowUpdater.reconcile(rowNode.ApplyOnDeactivatedNodeAssertion)
            rowUpdater.set(modifier, rowNode.SetModifier)
            sourceInformationMarkerStart(composer, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
            val rowScope: RowScope = RowScopeInstance
            sourceInformationMarkerStart(
                composer,
                -22482070,
                "C431@22805L98,432@22932L29,433@22990L408:PlayerScreen.kt#6agxkj"
            )
            // Fixed 38dp artwork with 8dp corners; the title column takes the remaining width.
            TrackArtwork(
                song.id,
                song.albumArtUrl,
                null,
                Modifier.size(38.dp).clip(RoundedCornerShape(8.dp)),
                null,
                0,
                composer,
                384,
                48
            )
            Spacer(Modifier.width(10.dp), composer, 6)
            // weight(1f) lets the text column fill the space between artwork and the trailing
            // icon, so long titles ellipsize instead of pushing the icon out.
            val modifier2: Modifier = with(rowScope) {
                Modifier.weight(1.0f)
            }
            val verticalArrangement: Arrangement.Vertical = Arrangement.Top
            val horizontalAlignment: Alignment.Horizontal = Alignment.Companion.Start
            sourceInformationMarkerStart(
                composer,
                1341605231,
                "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo"
            )
            val measurePolicy2: MeasurePolicy = columnMeasurePolicy(
                verticalArrangement,
                horizontalAlignment,
                composer,
                0
            )
            sourceInformationMarkerStart(
                composer,
                -1159599143,
                "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh"
            )
            val compositeKeyHash2: Int =
                composer.compositeKeyHashCode.hashCode()
            val localMap2: CompositionLocalMap = composer.currentCompositionLocalMap
            val modifier3: Modifier = composer.materializeModifier(modifier2)
            val columnNode: ComposeUiNode.Companion =
                ComposeUiNode.Companion
            factory = columnNode.Constructor
            sourceInformationMarkerStart(
                composer,
                -553112988,
                "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp"
            )
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(factory)
            } else {
                composer.useNode()
            }
            val columnUpdater: Updater<ComposeUiNode> = Updater(composer)
            columnUpdater.set(measurePolicy2, columnNode.SetMeasurePolicy)
            columnUpdater.set(localMap2, columnNode.SetResolvedCompositionLocals)
            columnUpdater.init(compositeKeyHash2, columnNode.SetCompositeKeyHash)
            columnUpdater.reconcile(columnNode.ApplyOnDeactivatedNodeAssertion)
            columnUpdater.set(modifier3, columnNode.SetModifier)
            sourceInformationMarkerStart(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
            val columnScope: ColumnScope = ColumnScopeInstance
            sourceInformationMarkerStart(
                composer,
                -1200562811,
                "C434@23052L176,436@23261L107:PlayerScreen.kt#6agxkj"
            )
            // Title is one line, ellipsized, and switches to the accent colour for the current
            // entry.
            Text(
                song.title,
                null,
                if (isCurrent) HunterAccent else HunterTextPrimary,
                null,
                13.sp,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                TextOverflow.Ellipsis,
                false,
                1,
                0,
                null,
                null,
                composer,
                24576,
                24960,
                241642
            )
            // Artist line is one line, ellipsized, always in the hint colour.
            Text(
                song.artist,
                null,
                HunterTextHint,
                null,
                11.sp,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                TextOverflow.Ellipsis,
                false,
                1,
                0,
                null,
                null,
                composer,
                24576,
                24960,
                241642
            )
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            // Closes the column node; the trailing icon that follows belongs to the row.
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            // The two branches use distinct replace-group keys so switching between current and
            // non-current swaps the slot contents cleanly.
            if (isCurrent) {
                composer.startReplaceGroup(1246227204)
                sourceInformation(composer, "440@23658L88")
                // The current entry shows a non-clickable equalizer icon instead of the action
                // button.
                Icon(
                    Icons.Default.GraphicEq,
                    "Current song",
                    Modifier.size(18.dp),
                    HunterAccent,
                    composer,
                    432,
                    0
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(1246220383)
                sourceInformation(
                    composer,
                    "438@23462L42,438@23506L146,438@23441L211"
                )
                sourceInformationMarkerStart(composer, 1246220886, "CC(remember):PlayerScreen.kt#9igjgp")
                // Unlike the row click, this action does not depend on playerState, so only the
                // view model and index invalidate it.
                val invalid2: Boolean =
                    composer.changedInstance(playerViewModel) or (dirty and 112 xor 48 > 32 && composer.changed(
                        index
                    ) || dirty and 48 == 32)
                var rememberedValue2: Any? = composer.rememberedValue()
                if (invalid2 || rememberedValue2 === Composer.Empty) {
                    rememberedValue2 = QueueItemButtonAction(playerViewModel, index)
                    composer.updateRememberedValue(rememberedValue2)
                }
                val onButtonClick: Function0<Unit> = rememberedValue2 as Function0<Unit>
                sourceInformationMarkerEnd(composer)
                IconButton(
                    onButtonClick,
                    null,
                    false,
                    null,
                    null,
                    null,
                    rememberComposableLambda(
                        -606571131,
                        true,
                        QueueItemIconContent(song),
                        composer,
                        54
                    ) as Function2<Composer, Int, Unit>,
                    composer,
                    1572864,
                    62
                )
                composer.endReplaceGroup()
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            // Closes the row node opened for the whole item.
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            // Matches the replace group started for this item right after reading the song.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Reached when both parameters are known unchanged and skipping is allowed; the previous
        // content is kept.
        composer.skipToGroupEnd()
    }
}
