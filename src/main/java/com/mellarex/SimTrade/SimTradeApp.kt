/*
 * Builds the app's single trading screen in Compose on top of the shared TradingEngine object.
 * MainScreen collects the engine's state flows, so every emission recomposes the screen. A polling
 * loop calls TradingEngine.refresh on a fixed interval to push new prices, chart data and profits
 * into those flows. Taps go straight back to engine methods: open, close, trailing stop, limit
 * steps and picks, time span and chart width. AppMenu keeps its own dropdown and dialog state and
 * opens profit totals, trade history, language choice and a music toggle through the shared
 * MenuAlert wrapper.
 */
package com.mellarex.SimTrade

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellarex.SimTrade.model.OrderType
import com.mellarex.SimTrade.model.Trade
import com.mellarex.SimTrade.service.TradeMonitorService
import com.mellarex.SimTrade.trading.TradingEngine
import com.mellarex.SimTrade.ui.components.PriceChart
import com.mellarex.SimTrade.ui.components.TimeSpanBar
import com.mellarex.SimTrade.ui.theme.SimTradeTheme
import com.mellarex.SimTrade.util.LocaleHelper
import com.mellarex.SimTrade.util.MusicPlayer
import com.mellarex.SimTrade.util.TimeUtils
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Prices keep five decimals and money two; Locale.US keeps the decimal point in every language. */
private fun formatPrice(price: Double?): String =
    if (price == null) "—" else String.format(Locale.US, "%.5f", price)

/**
 * Gives no grouping separators, so 1234.5 prints as "1234.50" and -3.456 as "-3.46".
 */
private fun formatMoney(value: Double): String = String.format(Locale.US, "%.2f", value)

/**
 * Callers pass LocalContext.current from click handlers, which run on the main thread.
 */
private fun toast(context: Context, text: String) =
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

/**
 * AppMenu keeps one of these in nullable state; null means no menu dialog is open.
 */
private enum class MenuDialog { PROFITS, TRADES, LANGUAGE }

/**
 * The root composable: it wraps MainScreen in the app theme and a full-size Surface painted with
 * the theme background.
 */
@Composable
fun SimTradeApp() {
    SimTradeTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            MainScreen()
        }
    }
}

/**
 * Reads all of its data from TradingEngine's flows and keeps only two local values: the wall clock
 * and which limit picker is open.
 */
@Composable
private fun MainScreen() {
    val context = LocalContext.current
    // Each collectAsState subscribes while MainScreen is composed; a new value from any of these
    // flows recomposes the screen.
    val simTime by TradingEngine.currentSimTime.collectAsState()
    val tick by TradingEngine.currentTick.collectAsState()
    val visibleTicks by TradingEngine.visibleTicks.collectAsState()
    val selectedSpan by TradingEngine.selectedSpan.collectAsState()
    val higherLimit by TradingEngine.higherLimit.collectAsState()
    val lowerLimit by TradingEngine.lowerLimit.collectAsState()
    val higherValue by TradingEngine.higherValue.collectAsState()
    val lowerValue by TradingEngine.lowerValue.collectAsState()
    val position by TradingEngine.openPositionState.collectAsState()
    val openProfit by TradingEngine.openProfit.collectAsState()
    val totalProfit by TradingEngine.totalProfit.collectAsState()
    // Wall-clock time shown under the simulated time; the refresh loop below keeps it current.
    var utcNow by remember { mutableLongStateOf(TimeUtils.nowGmtMillis()) }
    // Which limit the value picker is open for: true for the higher one, false for the lower.
    var pickerForHigher by remember { mutableStateOf<Boolean?>(null) }

    // Drives prices, chart, open profit and auto-close while the screen is shown.
    LaunchedEffect(Unit) {
        // The Unit key starts the loop once when the screen enters composition and does not
        // restart it on recomposition. isActive turns false when the screen leaves and the effect
        // is cancelled. The first refresh runs at once, and each later one waits
        // REFRESH_INTERVAL_MS after the previous one.
        while (isActive) {
            TradingEngine.refresh()
            utcNow = TimeUtils.nowGmtMillis()
            delay(TradingEngine.REFRESH_INTERVAL_MS)
        }
    }

    // For BUY the higher line is the take-profit, for SELL the stop-loss; while flat it is unlabelled.
    val tp = stringResource(R.string.tag_tp)
    val sl = stringResource(R.string.tag_sl)
    // A null position (flat) yields two null labels, which PriceChart receives as they are.
    val (higherLabel, lowerLabel) = when (position?.type) {
        OrderType.BUY -> tp to sl
        OrderType.SELL -> sl to tp
        null -> null to null
    }

    // safeDrawingPadding keeps the content out of the system bars. The chart's weight(1f) gives it
    // whatever height the fixed rows leave.
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // Both clocks go through the same GMT formatter, so the gap between simulated and
                // real time can be read directly.
                Text(stringResource(R.string.sim_time, TimeUtils.formatGmtDateTime(simTime)), fontSize = 13.sp)
                Text(stringResource(R.string.utc_time, TimeUtils.formatGmtDateTime(utcNow)), fontSize = 12.sp, color = Color.Gray)
            }
            AppMenu()
        }
        // Before the first tick, tick is null and both prices show "—".
        Row {
            Text(
                stringResource(R.string.bid_price, formatPrice(tick?.bid)),
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.bid_blue),
                fontWeight = FontWeight.Bold
            )
            Text(
                stringResource(R.string.ask_price, formatPrice(tick?.ask)),
                color = colorResource(R.color.ask_red),
                fontWeight = FontWeight.Bold
            )
        }
        // Width changes are reported back through TradingEngine.updateChartWidth.
        PriceChart(
            ticks = visibleTicks,
            currentBid = tick?.bid,
            currentAsk = tick?.ask,
            higherLimit = higherLimit,
            lowerLimit = lowerLimit,
            higherLabel = higherLabel,
            lowerLabel = lowerLabel,
            onWidthDetected = TradingEngine::updateChartWidth,
            modifier = Modifier.fillMaxWidth().weight(1f)
        )
        TimeSpanBar(selected = selectedSpan, onSpanSelected = TradingEngine::setTimeSpan)
        // The + button passes true to onStep and the − button passes false; tapping the number
        // sets pickerForHigher, which opens the value picker below.
        LimitStepper(higherValue, higherLimit, colorResource(R.color.tp_red), TradingEngine::stepHigherValue) {
            pickerForHigher = true
        }
        LimitStepper(lowerValue, lowerLimit, colorResource(R.color.sl_blue), TradingEngine::stepLowerValue) {
            pickerForHigher = false
        }

        // position is a delegated property, which Kotlin cannot smart-cast, so it is copied into a
        // val to read it as non-null in the else branch.
        val open = position
        if (open == null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One button per OrderType constant, in declaration order. Any type other than BUY
                // gets the SELL colour and texts.
                for (type in OrderType.values()) {
                    val isBuy = type == OrderType.BUY
                    Button(
                        onClick = {
                            // false means there is no tick yet: the buttons only show while flat.
                            if (!TradingEngine.tryOpenPosition(type)) {
                                toast(context, context.getString(R.string.toast_no_price))
                            } else {
                                toast(context, context.getString(if (isBuy) R.string.toast_buy_opened else R.string.toast_sell_opened))
                                // The monitor service starts only after an open succeeds; a failed
                                // open shows the no-price toast and nothing else.
                                TradeMonitorService.start(context)
                            }
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(if (isBuy) R.color.bid_blue else R.color.ask_red),
                            contentColor = Color.White
                        )
                    ) { Text(stringResource(if (isBuy) R.string.btn_buy else R.string.btn_sell)) }
                }
            }
        } else {
            // While a position is open, the open and trailing buttons replace the BUY and SELL
            // buttons.
            Text(stringResource(R.string.label_open_price, formatPrice(open.openPrice)))
            // A profit of exactly zero is coloured as a gain, because the test is >= 0.
            Text(
                stringResource(R.string.label_profit, formatMoney(openProfit)),
                color = colorResource(if (openProfit >= 0) R.color.profit_green else R.color.loss_red),
                fontWeight = FontWeight.Bold
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // If closePosition returns null, return@Button leaves the click handler without
                // showing a toast.
                Button(
                    onClick = {
                        val trade = TradingEngine.closePosition() ?: return@Button
                        toast(context, context.getString(R.string.toast_closed, formatMoney(trade.profit)))
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.button_close_bg), contentColor = Color.White)
                ) { Text(stringResource(R.string.btn_close)) }
                // applyTrailingStop reports with a Boolean whether it changed anything; a toast
                // appears only when it returns true.
                Button(
                    onClick = {
                        if (TradingEngine.applyTrailingStop()) toast(context, context.getString(R.string.toast_trailed))
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.button_bg), contentColor = Color.White)
                ) { Text(stringResource(R.string.btn_trailing)) }
            }
        }
        // Shown both while flat and while a position is open.
        Text(stringResource(R.string.label_total_profit, formatMoney(totalProfit)), modifier = Modifier.padding(bottom = 8.dp))
    }

    // The dialog exists only while pickerForHigher is non-null. Choosing a value, pressing Close
    // or dismissing all set it back to null. isHigher tells setLimitValue which limit to change.
    pickerForHigher?.let { isHigher ->
        AlertDialog(
            onDismissRequest = { pickerForHigher = null },
            title = { Text(stringResource(R.string.picker_title)) },
            text = {
                LazyVerticalGrid(columns = GridCells.Fixed(5), modifier = Modifier.heightIn(max = 320.dp)) {
                    // Five fixed columns, with the height capped at 320dp so a long LIMIT_VALUES
                    // list scrolls inside the dialog.
                    items(TradingEngine.LIMIT_VALUES) { value ->
                        TextButton(onClick = {
                            TradingEngine.setLimitValue(isHigher, value)
                            pickerForHigher = null
                        }) { Text(value.toString()) }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { pickerForHigher = null }) { Text(stringResource(R.string.btn_close_dialog)) }
            }
        )
    }
}

/** One limit: step down, the ladder value (tap to pick one), step up, and the limit price. */
@Composable
private fun LimitStepper(value: Int, price: Double?, color: Color, onStep: (Boolean) -> Unit, onPick: () -> Unit) {
    // The color marks which limit this row belongs to, and the caller passes the limit's price,
    // which may be null.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { onStep(false) }) { Text("−", color = color) }
        Text(
            value.toString(),
            modifier = Modifier.clickable(onClick = onPick).padding(horizontal = 8.dp),
            color = color,
            fontWeight = FontWeight.Bold,
            fontSize = 18.sp
        )
        OutlinedButton(onClick = { onStep(true) }) { Text("+", color = color) }
        Text(formatPrice(price), color = color)
    }
}

/**
 * The dropdown's expanded flag and the open dialog are separate states, so each item collapses the
 * dropdown before it sets a dialog or toggles music.
 */
@Composable
private fun AppMenu() {
    val context = LocalContext.current
    var expanded by remember { mutableStateOf(false) }
    var dialog by remember { mutableStateOf<MenuDialog?>(null) }
    // The music item's label follows MusicPlayer.isPlaying, so it reads Stop while music plays and
    // Play otherwise.
    val musicPlaying by MusicPlayer.isPlaying.collectAsState()

    Box {
        TextButton(onClick = { expanded = true }) { Text(stringResource(R.string.menu_more)) }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.menu_profits)) },
                onClick = { expanded = false; dialog = MenuDialog.PROFITS }
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.menu_trades)) },
                onClick = { expanded = false; dialog = MenuDialog.TRADES }
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.menu_language)) },
                onClick = { expanded = false; dialog = MenuDialog.LANGUAGE }
            )
            DropdownMenuItem(
                text = { Text(stringResource(if (musicPlaying) R.string.menu_music_stop else R.string.menu_music_play)) },
                onClick = { expanded = false; MusicPlayer.toggle(context) }
            )
        }
    }

    // One shared closer: each dialog's Close button and its dismiss both clear the dialog state.
    val close = { dialog = null }
    when (dialog) {
        MenuDialog.PROFITS -> MenuAlert(R.string.dialog_profits_title, close) { ProfitsContent() }
        MenuDialog.TRADES -> MenuAlert(R.string.dialog_trades_title, close) { TradesContent() }
        MenuDialog.LANGUAGE -> MenuAlert(R.string.dialog_language_title, close) {
            Column {
                // The language is stored first and the activity is recreated afterwards; a context
                // that is not an Activity saves the choice without recreating.
                for ((lang, label) in listOf(LocaleHelper.LANG_EN to R.string.lang_en, LocaleHelper.LANG_FA to R.string.lang_fa)) {
                    TextButton(onClick = {
                        LocaleHelper.setLanguage(context, lang)
                        dialog = null
                        // Recreating runs attachBaseContext again, which applies the new language.
                        (context as? Activity)?.recreate()
                    }) { Text(stringResource(label)) }
                }
            }
        }
        // When no dialog is chosen, nothing is composed.
        null -> Unit
    }
}

/**
 * title is a string resource id. Both dismissing and the Close button call onClose, so the caller
 * must clear the state that shows the dialog.
 */
@Composable
private fun MenuAlert(title: Int, onClose: () -> Unit, content: @Composable () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(title)) },
        text = content,
        confirmButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.btn_close_dialog)) } }
    )
}

/**
 * Subscribes to the engine's profit flows only while the profits dialog is open.
 */
@Composable
private fun ProfitsContent() {
    val today by TradingEngine.todayProfit.collectAsState()
    val yesterday by TradingEngine.yesterdayProfit.collectAsState()
    val lastWeek by TradingEngine.lastWeekProfit.collectAsState()
    val total by TradingEngine.totalProfit.collectAsState()
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.label_today, formatMoney(today)))
        Text(stringResource(R.string.label_yesterday, formatMoney(yesterday)))
        Text(stringResource(R.string.label_last_week, formatMoney(lastWeek)))
        Text(stringResource(R.string.label_total_profit, formatMoney(total)), fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun TradesContent() {
    val trades by TradingEngine.trades.collectAsState()
    // Returning early from a composable is allowed; an empty history shows only the message.
    if (trades.isEmpty()) {
        Text(stringResource(R.string.trades_empty))
        return
    }
    // Newest first.
    LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
        // reversed() builds a new list on each recomposition and leaves the flow's list as it is.
        items(trades.reversed()) { trade ->
            TradeRow(trade)
            HorizontalDivider()
        }
    }
}

@Composable
private fun TradeRow(trade: Trade) {
    // Reuses the BUY and SELL button strings as the trade-type label.
    val type = stringResource(if (trade.type == OrderType.BUY) R.string.btn_buy else R.string.btn_sell)
    Column(modifier = Modifier.padding(vertical = 6.dp)) {
        Text(stringResource(R.string.row_open, TimeUtils.formatGmtDateTime(trade.openTime), formatPrice(trade.openPrice)), fontSize = 12.sp)
        Text(stringResource(R.string.row_close, TimeUtils.formatGmtDateTime(trade.closeTime), formatPrice(trade.closePrice)), fontSize = 12.sp)
        Text(
            stringResource(R.string.row_type_profit, type, formatMoney(trade.profit)),
            color = colorResource(if (trade.profit >= 0) R.color.profit_green else R.color.loss_red),
            fontWeight = FontWeight.Bold
        )
        // Both limits are non-null Doubles in Trade, so "—" never appears here.
        Text(stringResource(R.string.row_limits, formatPrice(trade.takeProfit), formatPrice(trade.stopLoss)), fontSize = 12.sp)
    }
}
