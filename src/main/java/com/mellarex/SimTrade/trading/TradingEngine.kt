package com.mellarex.SimTrade.trading

import android.content.Context
import android.util.Log
import com.mellarex.SimTrade.data.TickDatabase
import com.mellarex.SimTrade.data.TickRepository
import com.mellarex.SimTrade.model.OrderType
import com.mellarex.SimTrade.model.Position
import com.mellarex.SimTrade.model.Tick
import com.mellarex.SimTrade.model.TimeSpan
import com.mellarex.SimTrade.model.Trade
import com.mellarex.SimTrade.network.ReportUploader
import com.mellarex.SimTrade.util.PrefsManager
import com.mellarex.SimTrade.util.SoundManager
import com.mellarex.SimTrade.util.TimeUtils
import com.mellarex.SimTrade.util.VibrationHelper
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Pure data/logic singleton. No Activity/Fragment/View references.
 *
 * Usage:
 *   TradingEngine.init(context)              // call once from Activity.onCreate
 *   TradingEngine.refresh()                   // during your global tick timer
 *   TradingEngine.trades                      // observe for trade-list screens
 *   TradingEngine.currentTick                 // observe current price
 *   TradingEngine.visibleTicks                // observe chart data (time-bucketed reduced ticks)
 *   TradingEngine.setTimeSpan(span)           // change chart time range from views
 *   TradingEngine.updateChartWidth(width)     // tell the engine how many pixels the chart has
 *   TradingEngine.tryOpenPosition(BUY/SELL)   // trade execution
 *   TradingEngine.closePosition()              // manual close
 */
object TradingEngine {

    private const val TAG = "TradingEngine"

    // --- internal state ---
    internal lateinit var repo: TickRepository
    internal var appContext: Context? = null
    @Volatile
    internal var dataMinMs: Long = 0
    @Volatile
    internal var dataMaxMs: Long = 0
    @Volatile
    private var offsetMillis: Long = 0L
    // --- state flows (public API) ---
    private val _trades = MutableStateFlow<List<Trade>>(emptyList())
    val trades: StateFlow<List<Trade>> = _trades.asStateFlow()

    private val _currentSimTime = MutableStateFlow(0L)
    val currentSimTime: StateFlow<Long> = _currentSimTime.asStateFlow()

    private val _selectedSpan = MutableStateFlow(TimeSpan.default)
    val selectedSpan: StateFlow<TimeSpan> = _selectedSpan.asStateFlow()

    private val _currentTick = MutableStateFlow<Tick?>(null)
    val currentTick: StateFlow<Tick?> = _currentTick.asStateFlow()

    /** The visible chart data, one reduced tick per pixel across the selected span.
        New pixels are appended at the right while the oldest ones drop off the left. */
    private val _visibleTicks = MutableStateFlow<List<Tick>>(emptyList())
    val visibleTicks: StateFlow<List<Tick>> = _visibleTicks.asStateFlow()

    private val _openPositionState = MutableStateFlow<Position?>(null)
    val openPositionState: StateFlow<Position?> = _openPositionState.asStateFlow()
    private val _openProfit = MutableStateFlow(0.0)
    val openProfit: StateFlow<Double> = _openProfit.asStateFlow()
    private val _totalProfit = MutableStateFlow(0.0)
    val totalProfit: StateFlow<Double> = _totalProfit.asStateFlow()
    private val _todayProfit = MutableStateFlow(0.0)
    val todayProfit: StateFlow<Double> = _todayProfit.asStateFlow()

    private val _yesterdayProfit = MutableStateFlow(0.0)
    val yesterdayProfit: StateFlow<Double> = _yesterdayProfit.asStateFlow()
    private val _lastWeekProfit = MutableStateFlow(0.0)
    val lastWeekProfit: StateFlow<Double> = _lastWeekProfit.asStateFlow()

    // --- internal job tracking ---
    private val engineDispatcher = Executors.newSingleThreadExecutor { r ->
        Thread(r, "TradingEngine")
    }.asCoroutineDispatcher()
    private val engineScope = CoroutineScope(SupervisorJob() + engineDispatcher)
    @Volatile
    private var initialized = false
    @Volatile
    private var initStarted = false

    // --- config ---
    const val REFRESH_INTERVAL_MS = 1_000L
    /**
     * A plain fraction multiplied by the open price, i.e. 0.006% per trade.
     */
    const val COMMISSION_RATE = 0.00006
    const val TRAIL_MIN_PROFIT = 50.0        // 0.1% of POSITION_NOTIONAL
    const val POSITION_NOTIONAL = 50_000.0

    // Higher/Lower values are restricted to a fixed ascending ladder:
    // 2-24 step 1, 26-50 step 2, 55-250 step 5.
    val LIMIT_VALUES = (2..24).toList() + (26..50 step 2) + (55..250 step 5)
    /**
     * 150 lies on the ladder (55-250 step 5), so snapping leaves the default unchanged.
     */
    const val DEFAULT_LIMIT_VALUE = 150
    private val _higherValue = MutableStateFlow(DEFAULT_LIMIT_VALUE)
    val higherValue: StateFlow<Int> = _higherValue.asStateFlow()
    private val _lowerValue = MutableStateFlow(DEFAULT_LIMIT_VALUE)
    val lowerValue: StateFlow<Int> = _lowerValue.asStateFlow()
    private val _higherLimit = MutableStateFlow<Double?>(null)
    val higherLimit: StateFlow<Double?> = _higherLimit.asStateFlow()

    private val _lowerLimit = MutableStateFlow<Double?>(null)
    val lowerLimit: StateFlow<Double?> = _lowerLimit.asStateFlow()

    private val refreshInFlight = AtomicBoolean(false)

    // --- bucketing state ---
    @Volatile private var chartWidth = 720         // overwritten by updateChartWidth from the Activity
    private var bucketTimePerPixel: Long = 0L      // calculated from span / chartWidth
    private val pixelBuckets = mutableListOf<Tick>()
    private var lastPixelTime: Long = 0L           // rightmost boundary of our buckets
    private val bucketLock = Mutex()               // rebuilds and appends suspend in queries; one at a time

    val isInitialized: Boolean get() = initialized

    // =========================================================================
    // Lifecycle
    // =========================================================================

    /** Call once from any Activity::onCreate. Safe against duplicate calls. */
    fun init(context: Context) {
        synchronized(this) {
            if (initStarted) return
            initStarted = true
            appContext = context.applicationContext
        }

        engineScope.launch {
            // appContext was set inside the synchronized block before this launch, so it is never
            // null here.
            val ctx = appContext!!
            val db = TickDatabase.getInstance(ctx)
            repo = TickRepository(db)

            // An empty table yields 0.
            dataMinMs = repo.getMinTime() ?: 0
            dataMaxMs = repo.getMaxTime() ?: 0

            // Compute (and persist) a sim offset mapping the real GMT wall clock
            // onto the tick data when none is stored or the stored one points
            // before the data; otherwise reuse the stored offset.
            offsetMillis = PrefsManager.getOffsetMillis(ctx)
            var simNow = TimeUtils.nowGmtMillis() - offsetMillis
            // A stored offset of zero or less counts as none. Running past the end of the data is
            // not checked here; the wrap below handles it.
            if (offsetMillis <= 0L || simNow < dataMinMs) {
                offsetMillis = TimeUtils.computeSimOffsetMillis(
                    TimeUtils.nowGmtMillis(), dataMinMs, dataMaxMs
                )
                PrefsManager.setOffsetMillis(ctx, offsetMillis)
                Log.d(TAG, "First-run mapping: offset=${offsetMillis}ms " +
                        "(${offsetMillis / TimeUtils.DAY_MS} days)")
            }
            wrapOffsetIfDataExhausted()

            restoreOpenPosition(ctx)

            _trades.value = PrefsManager.loadTrades(ctx)
            recalculateProfits()

            // Set before the first refresh, so refresh() and the configuration calls stop ignoring
            // requests. The call below holds no refreshInFlight flag, but the bucket lock still keeps
            // its chart update from overlapping a queued refresh or rebuild.
            initialized = true
            Log.d(TAG, "Initialized. simNow=${TimeUtils.formatGmtDateTime(getCurrentSimTime())} " +
                    "data=[${TimeUtils.formatGmtDateTime(dataMinMs)} .. ${TimeUtils.formatGmtDateTime(dataMaxMs)}]")

            // Populate current tick + chart immediately
            refreshInternal()
        }
    }

    private fun restoreOpenPosition(ctx: Context) {
        val pos = PrefsManager.loadOpenPosition(ctx) ?: return
        openPosition = pos
        _openPositionState.value = pos.copy()
        // A stored value of 0 or less leaves the default ladder value in place.
        if (pos.limitValueHigh > 0) {
            _higherValue.value = pos.limitValueHigh
        }
        if (pos.limitValueLow > 0) {
            _lowerValue.value = pos.limitValueLow
        }
        if (pos.type == OrderType.BUY) {
            _higherLimit.value = pos.takeProfit   // bid > openBid  → profit for BUY
            _lowerLimit.value  = pos.stopLoss      // ask < openAsk   → loss for BUY
        } else { // SELL
            _higherLimit.value = pos.stopLoss      // bid > openBid  → loss for SELL
            _lowerLimit.value  = pos.takeProfit    // ask < openAsk   → profit for SELL
        }
    }

    private fun wrapOffsetIfDataExhausted() {
        // Once the simulated clock runs past the end of the tick data, move it
        // back by whole weeks so it lands inside the data range again (same
        // weekday and time of day).
        if (dataMaxMs <= dataMinMs) return
        val simNow = TimeUtils.nowGmtMillis() - offsetMillis
        if (simNow <= dataMaxMs) return
        
        // Number of whole weeks needed to get back to or before dataMaxMs;
        // fall back to a fresh mapping if that overshoots the start of the data.
        val weeksBack = ((simNow - dataMaxMs) + TimeUtils.WEEK_MS - 1) / TimeUtils.WEEK_MS
        offsetMillis += weeksBack * TimeUtils.WEEK_MS
        if (TimeUtils.nowGmtMillis() - offsetMillis < dataMinMs) {
            offsetMillis = TimeUtils.computeSimOffsetMillis(
                TimeUtils.nowGmtMillis(), dataMinMs, dataMaxMs
            )
        }
        appContext?.let { PrefsManager.setOffsetMillis(it, offsetMillis) }
        Log.d(TAG, "Data exhausted, wrapped back $weeksBack week(s); new offset=${offsetMillis}ms")
    }

    /** Recalculates _currentSimTime from the real wall clock. Called automatically. */
    fun getCurrentSimTime(): Long {
        val sim = TimeUtils.nowGmtMillis() - offsetMillis
        _currentSimTime.value = sim
        return sim
    }

    // =========================================================================
    // Configuration
    // =========================================================================

    /** Change the visible time span (e.g. from a spinner). Triggers an immediate
        bucket rebuild over the new range. */
    fun setTimeSpan(span: TimeSpan) {
        _selectedSpan.value = span
        // The span is kept even before init, so the first rebuild uses it.
        if (!initialized) return
        engineScope.launch { bucketLock.withLock { forceRebuildBuckets() } }
    }

    /** Call this from the Activity/View once its width is known, so the engine can
        divide the visible window across exactly that many pixels. Call again on
        orientation change / resize. */
    fun updateChartWidth(width: Int) {
        // Non-positive widths are ignored, and an unchanged width skips the rebuild. The width is
        // stored even before init, so the first rebuild uses it.
        if (width <= 0 || width == chartWidth) return
        chartWidth = width
        if (!initialized) return
        engineScope.launch { bucketLock.withLock { forceRebuildBuckets() } }
    }

    // =========================================================================
    // Periodic refresh  (called from your Activity/Fragment global timer)
    // =========================================================================

    /**
     * Fetches current tick, appends newly-completed pixel buckets, and checks
     * auto-close conditions. Safe to call frequently — a call made while a
     * refresh is still running is dropped, so only one refresh runs at a time.
     * Typical usage:
     *   lifecycleScope.launch {
     *       while (isActive) { TradingEngine.refresh(); delay(REFRESH_INTERVAL_MS) }
     *   }
     */
    fun refresh() {
        if (!initialized) return

        // Drop if a refresh is already running
        if (!refreshInFlight.compareAndSet(false, true)) return

        engineScope.launch {
            try {
                refreshInternal()
            } finally {
                refreshInFlight.set(false)
            }
        }
    }

    // =========================================================================
    // Data Loading + Bucketing (runs on engineScope)
    // =========================================================================

    private suspend fun refreshInternal() {
        // Wrapping first means every sim time read in this cycle uses the corrected offset. The
        // tick is updated before profit and auto-close so both see the same fresh price.
        wrapOffsetIfDataExhausted()
        bucketLock.withLock { updateCurrentTickAndVisible() }
        updateOpenProfit()
        checkAutoCloseConditions()
    }

    /** Rebuilds the whole pixel bucket list from scratch for the current range.
        Called on span change, on resize-with-different-width, or whenever the
        sim clock jumps backwards or by a whole span. */
    private suspend fun forceRebuildBuckets() {
        val width = chartWidth
        if (width <= 0) return

        val simNow = getCurrentSimTime()
        val spanMs = _selectedSpan.value.minutes * 60_000L
        val startMs = simNow - spanMs

        // maxOf keeps the divisor at least 1 ms when the span has fewer milliseconds than the
        // chart has pixels. Integer division truncates, so the buckets can end short of simNow. A
        // 1-minute span over 720 pixels gives 83 ms, and 720 * 83 = 59,760, leaving 240 ms for the
        // next refresh to append.
        bucketTimePerPixel = maxOf(1L, spanMs / width)

        // Fetch one reduced tick per pixel-wide bucket over the visible range.
        val bucketed = repo.getBucketedTicks(startMs, simNow, bucketTimePerPixel)
        val byIndex = HashMap<Int, Tick>(bucketed.size * 2)
        for (t in bucketed) {
            // Pixel i covers the bucket ending at startMs + (i + 1) * bucketTimePerPixel, so a
            // timestamp on that end lands on i. With a 60-minute span and width 720,
            // bucketTimePerPixel is 5,000 ms, and a tick at startMs + 5,000 goes to pixel 0.
            // Anything under one full bucket gives -1 and is dropped.
            val idx = ((t.timestamp - startMs) / bucketTimePerPixel).toInt() - 1
            if (idx in 0 until width) byIndex[idx] = t
        }

        pixelBuckets.clear()
        // Seeding with the last tick before the window lets leading empty pixels repeat that
        // price. When there is none, those pixels are skipped, so the list can be shorter than
        // width.
        var prev: Tick? = repo.getTickAtOrBefore(startMs)
        for (i in 0 until width) {
            val bucket = byIndex[i]
            if (bucket != null) {
                pixelBuckets.add(bucket)
                prev = bucket
            } else {
                prev?.let { pixelBuckets.add(Tick((i + 1) * bucketTimePerPixel + startMs, it.bid, it.ask)) }
            }
        }
        lastPixelTime = startMs + (width * bucketTimePerPixel)
        // A snapshot is published because pixelBuckets keeps being changed in place.
        _visibleTicks.value = pixelBuckets.toList()
    }

    /** Updates current tick every cycle. Appends new pixels to the right when
        enough sim-time has passed, or rebuilds only as a rare fallback when a
        large clock jump makes the window untenable. */
    private suspend fun updateCurrentTickAndVisible() {
        val simNow = getCurrentSimTime()
        val tick = repo.getCurrentTick(simNow)
        _currentTick.value = tick
        // While flat, the limit prices follow the live tick. With a position open, they stay
        // anchored to its openBid/openAsk.
        if (openPosition == null && tick != null) {
            recomputeLimitPrices(tick.bid, tick.ask)
        }

        val spanMs = _selectedSpan.value.minutes * 60_000L
        // A rebuild is needed when nothing is built yet, or when the clock moved back (for example
        // after a week wrap raised the offset). It is also needed when the gap is a whole span or
        // more, since appending would replace every pixel anyway.
        val needFullRebuild = pixelBuckets.isEmpty()
                || bucketTimePerPixel <= 0L
                || simNow < lastPixelTime
                || (simNow - lastPixelTime) >= spanMs

        if (needFullRebuild) {
            forceRebuildBuckets()
            return
        }

        val diff = simNow - lastPixelTime
        // Less than a pixel has passed, so only the published copy gets the live tick as its last
        // point. pixelBuckets keeps the reduced tick, so the next append builds on stored data.
        if (diff < bucketTimePerPixel) {
            // Not a full pixel yet. Replace only the last bucket with the live tick.
            if (tick != null && pixelBuckets.isNotEmpty()) {
                val lastIdx = pixelBuckets.lastIndex
                val updatedLast = Tick(simNow, tick.bid, tick.ask)
                val newList = pixelBuckets.toMutableList()
                newList[lastIdx] = updatedLast
                _visibleTicks.value = newList
            }
            return
        }

        // Add new pixels covering [lastPixelTime, lastPixelTime + numNewPixels * bucketTimePerPixel]
        val numNewPixels = (diff / bucketTimePerPixel).toInt()
        val rangeStart = lastPixelTime
        val rangeEnd = lastPixelTime + (numNewPixels * bucketTimePerPixel)

        val bucketed = repo.getBucketedTicks(rangeStart, rangeEnd, bucketTimePerPixel)
        val byIndex = HashMap<Int, Tick>(bucketed.size * 2)
        for (t in bucketed) {
            // Same end-of-bucket indexing as the rebuild, measured from the old right edge.
            val idx = ((t.timestamp - lastPixelTime) / bucketTimePerPixel).toInt() - 1
            if (idx in 0 until numNewPixels) byIndex[idx] = t
        }

        for (i in 0 until numNewPixels) {
            // One pixel leaves on the left for each one added, so the window keeps its length.
            if (pixelBuckets.isNotEmpty()) pixelBuckets.removeAt(0)
            val bucket = byIndex[i]
            // Read after the removal. The newest remaining pixel supplies the carried-forward
            // price for an empty bucket.
            val prevTick = pixelBuckets.lastOrNull()
            val bEnd = lastPixelTime + ((i + 1) * bucketTimePerPixel)
            if (bucket != null) {
                pixelBuckets.add(bucket)
            } else if (prevTick != null) {
                pixelBuckets.add(Tick(bEnd, prevTick.bid, prevTick.ask))
            } else if (tick != null) {
                // Reached only when the list has been emptied; the live tick is then the only
                // price available.
                pixelBuckets.add(Tick(bEnd, tick.bid, tick.ask))
            }
        }
        lastPixelTime = rangeEnd
        _visibleTicks.value = pixelBuckets.toList()
    }

    /** Returns the current chart ticks without reallocating the list. */
    fun getVisibleTicks(): List<Tick> = _visibleTicks.value

    /** Returns (bid, ask) of the most recent current tick, or (null, null) if none. */
    fun getCurrentPrices(): Pair<Double?, Double?> {
        val t = _currentTick.value ?: return Pair(null, null)
        return Pair(t.bid, t.ask)
    }

    private fun recomputeLimitPrices(bidAnchor: Double, askAnchor: Double) {
        // The limits sit value / POSITION_NOTIONAL of the anchor away. A value of 150 is a 0.3%
        // move: a bid of 1.10000 gives a higher limit of 1.10330, worth about 150 in profit before
        // commission.
        _higherLimit.value = _higherValue.value * bidAnchor / POSITION_NOTIONAL + bidAnchor
        _lowerLimit.value = askAnchor - _lowerValue.value * askAnchor / POSITION_NOTIONAL
    }
    fun stepHigherValue(up: Boolean) {
        stepLimitValue(true, up)
    }
    fun stepLowerValue(up: Boolean) {
        stepLimitValue(false, up)
    }
    @Synchronized private fun stepLimitValue(isHigher: Boolean, up: Boolean) {
        val flow = if (isHigher) _higherValue else _lowerValue
        val index = nearestLadderIndex(flow.value)
        val direction = if (up) 1 else -1
        // Stepping past either end of the ladder stays on that end.
        val newIndex = (index + direction).coerceIn(0, LIMIT_VALUES.lastIndex)
        applyLimitValue(flow, LIMIT_VALUES[newIndex])
    }

    /** Sets a limit value directly, snapped to the nearest ladder entry. */
    @Synchronized fun setLimitValue(isHigher: Boolean, value: Int) {
        val flow = if (isHigher) _higherValue else _lowerValue
        applyLimitValue(flow, LIMIT_VALUES[nearestLadderIndex(value)])
    }

    private fun applyLimitValue(flow: MutableStateFlow<Int>, value: Int) {
        flow.value = value
        val pos = openPosition
        if (pos != null) {
            recomputeLimitPrices(pos.openBid, pos.openAsk)
            // Stored on the position so restoreOpenPosition brings back the same ladder values
            // after a restart.
            pos.limitValueHigh = _higherValue.value
            pos.limitValueLow = _lowerValue.value
            syncPositionLimits()
        } else {
            val tick = _currentTick.value ?: return
            recomputeLimitPrices(tick.bid, tick.ask)
        }
    }

    // Trailing stop: once the open profit reaches TRAIL_MIN_PROFIT, the baseline
    // (openBid/openAsk) moves to the current tick and the limits are recomputed from it.
    @Synchronized
    fun applyTrailingStop(): Boolean {
        val pos = openPosition ?: return false
        val tick = _currentTick.value ?: return false
        if (_openProfit.value < TRAIL_MIN_PROFIT) return false

        // Only the anchors move; openPrice stays. Open profit is therefore still measured from the
        // entry price and stays at or above TRAIL_MIN_PROFIT, so each later call re-anchors again.
        pos.openBid = tick.bid
        pos.openAsk = tick.ask
        recomputeLimitPrices(tick.bid, tick.ask)
        syncPositionLimits()
        return true
    }

    private fun nearestLadderIndex(value: Int): Int =
        LIMIT_VALUES.indices.minBy {
            abs(LIMIT_VALUES[it] - value)
        }

    @Synchronized private fun syncPositionLimits() {
        val pos = openPosition ?: return
        val h = _higherLimit.value ?: return
        val l = _lowerLimit.value ?: return
        if (pos.type == OrderType.BUY) {
            pos.takeProfit = h
            pos.stopLoss = l
        } else {
            pos.stopLoss = h
            pos.takeProfit = l
        }
        // A copy is published so collectors do not hold the instance that later limit and trailing
        // changes mutate.
        _openPositionState.value = pos.copy()
        appContext?.let { PrefsManager.saveOpenPosition(it, pos) }
    }

    // =========================================================================
    // Position + Profit tracking
    // =========================================================================

    @Volatile
    private var openPosition: Position? = null
    val isPositionOpen: Boolean get() = openPosition != null


    @Synchronized
    fun tryOpenPosition(type: OrderType): Boolean {
        if (openPosition != null) return false
        val tick = _currentTick.value ?: return false

        // BUY opens at ask and closes at bid, SELL the reverse, so each trade starts down by the
        // spread.
        val openPrice = if (type == OrderType.BUY) tick.ask else tick.bid
        val openTime = getCurrentSimTime()
        recomputeLimitPrices(tick.bid, tick.ask)
        val h = _higherLimit.value ?: return false
        val l = _lowerLimit.value ?: return false

        val pos = Position(
            type = type,
            openPrice = openPrice,
            openTime = openTime,
            stopLoss = if (type == OrderType.BUY) l else h,
            takeProfit = if (type == OrderType.BUY) h else l,
            openBid = tick.bid,
            openAsk = tick.ask,
            limitValueHigh = _higherValue.value,
            limitValueLow = _lowerValue.value
        )
        openPosition = pos
        _openPositionState.value = pos.copy()

        appContext?.let {
            PrefsManager.saveOpenPosition(it, pos)
            VibrationHelper.vibrateOpen(it)
            SoundManager.playOpen(it)
        }
        updateOpenProfit()
        return true
    }

    @Synchronized
    fun closePosition(auto: Boolean = false): Trade? {
        val pos = openPosition ?: return null
        // Without a tick or a context, the position stays open and null is returned.
        val tick = _currentTick.value ?: return null
        val ctx = appContext ?: return null

        val closeTime = getCurrentSimTime()
        val (closePrice, isBuy) = when (pos.type) {
            OrderType.BUY -> Pair(tick.bid, true)
            OrderType.SELL -> Pair(tick.ask, false)
        }

        val priceDiff = if (isBuy) closePrice - pos.openPrice else pos.openPrice - closePrice
        val commission = pos.openPrice * COMMISSION_RATE
        // Commission is charged once, on the open price. A BUY opened at 1.10000 and closed at
        // 1.10110 has a diff of 0.00110 and commission of 0.000066, leaving 0.001034 net. That
        // gives 0.001034 / 1.1 * 50,000 = 47.0.
        val profit = ((priceDiff - commission) / pos.openPrice) * POSITION_NOTIONAL

        val trade = Trade(
            id           = System.currentTimeMillis(),
            type         = pos.type,
            openPrice    = pos.openPrice,
            closePrice   = closePrice,
            profit       = profit,
            openTime     = pos.openTime,
            closeTime    = closeTime,
            stopLoss     = pos.stopLoss,
            takeProfit   = pos.takeProfit
        )

        // State is reset before sounds, upload and storage, so the engine is flat even if a later
        // step throws.
        openPosition = null
        _higherValue.value = DEFAULT_LIMIT_VALUE
        _lowerValue.value = DEFAULT_LIMIT_VALUE
        _higherLimit.value = null
        _lowerLimit.value = null
        _openPositionState.value = null
        _openProfit.value = 0.0
        PrefsManager.saveOpenPosition(ctx, null)

        VibrationHelper.vibrateClose(ctx)
        if (auto) {
            SoundManager.playAutoClose(ctx)
        } else {
            SoundManager.playClose(ctx)
        }
        // A trade whose upload fails stays unmarked in PrefsManager.
        ReportUploader.uploadTrade(trade) { success, _ ->
            if (success) {
                PrefsManager.markReported(ctx, trade.id)
            }
        }

        // Storing and reloading the trade list is queued on the engine thread, so trades and
        // profit totals update after this call returns.
        engineScope.launch {
            PrefsManager.addTrade(ctx, trade)
            _trades.value = PrefsManager.loadTrades(ctx)
            recalculateProfits()
        }

        return trade
    }

    private fun updateOpenProfit() {
        val pos = openPosition
        if (pos == null) { _openProfit.value = 0.0; return }
        val tick = _currentTick.value
        if (tick == null) { _openProfit.value = 0.0; return }

        val closePrice = if (pos.type == OrderType.BUY) tick.bid else tick.ask
        val diff = if (pos.type == OrderType.BUY) closePrice - pos.openPrice else pos.openPrice - closePrice
        _openProfit.value = ((diff - pos.openPrice * COMMISSION_RATE) / pos.openPrice) * POSITION_NOTIONAL
    }

    internal fun recalculateProfits() {
        val all = _trades.value
        val now = getCurrentSimTime()

        val todayStart = TimeUtils.startOfDay(now)
        val yesterdayStart = todayStart - TimeUtils.DAY_MS
        // The week window starts seven days before the start of today, so it spans today plus
        // seven prior days and overlaps the today and yesterday totals. All bounds use sim time,
        // matching the sim closeTime of trades.
        val weekStart = todayStart - TimeUtils.WEEK_MS

        var total = 0.0; var today = 0.0; var yesterday = 0.0; var week = 0.0

        for (t in all) {
            total += t.profit
            if (t.closeTime >= todayStart) today += t.profit
            if (t.closeTime >= yesterdayStart && t.closeTime < todayStart) yesterday += t.profit
            if (t.closeTime >= weekStart) week += t.profit
        }

        _totalProfit.value  = total
        _todayProfit.value  = today
        _yesterdayProfit.value = yesterday
        _lastWeekProfit.value = week
    }

    // =========================================================================
    // Trade list queries  (backed by PrefsManager)
    // =========================================================================

    fun getAllTrades(): List<Trade> = _trades.value

    fun getTodayTrades(): List<Trade> {
        val todayStart = TimeUtils.startOfDay(getCurrentSimTime())
        return _trades.value.filter { it.closeTime >= todayStart }
    }


    // =========================================================================
    // Auto-close
    // =========================================================================

    /**
     * Checks if the open position's SL or TP has been hit and triggers
     * auto-close if so. Safe to call frequently from refresh().
     *
     * BUY: TP triggers when bid >= takeProfit; SL triggers when bid <= stopLoss.
     * SELL: TP triggers when ask <= takeProfit; SL triggers when ask >= stopLoss.
     */
    @Synchronized
    fun checkAutoCloseConditions(): Trade? {
        val pos = openPosition ?: return null
        val tick = _currentTick.value ?: return null

        val shouldClose = when (pos.type) {
            OrderType.BUY -> {
                tick.bid >= pos.takeProfit || tick.bid <= pos.stopLoss
            }
            OrderType.SELL -> {
                tick.ask <= pos.takeProfit || tick.ask >= pos.stopLoss
            }
        }

        // The object monitor is reentrant, so closing from inside this synchronized call does not
        // block.
        return if (shouldClose) closePosition(auto = true) else null
    }

    /** Returns the currently open position (or null). Useful for UI state checks. */
    fun getOpenPositionForMonitor(): Position? = openPosition
}
