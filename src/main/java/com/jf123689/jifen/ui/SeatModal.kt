/*
 * Shows a modal sheet where the operator swaps players by dragging cards on a spectator page shown
 * in a WebView. SeatModal reads the open flag, tip, error, loading flag, URL and reload tick from
 * OperatorViewModel and hosts SeatWebView. SeatWebView lays the page out at a fixed 375×667 CSS px
 * and scales it to the sheet width. After each page finish, the injected SEAT_JS installs its
 * pointer handlers once: a press on a card calls lock(true) on the bridge, and if the pointer
 * stays within 10 px for 50 ms the drag becomes active and snapshots every card's rectangle for
 * hit-testing. Releasing over another card calls swap on the AndroidSeat bridge, and a
 * MutationObserver keeps reporting through setLoaded whether any card carries a player id.
 */
package com.jf123689.jifen.ui

import android.annotation.SuppressLint
import android.content.res.Resources
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.jf123689.jifen.data.SPECTATOR_BASE

/** Injected after page load: pointer-drag swapping of player cards, reported through the AndroidSeat bridge. */
private const val SEAT_JS = """
(function () {
  if (window.__androidSeat) return;
  var doc = document;
  var shell = doc.getElementById('liveShell');
  if (!shell) return;
  window.__androidSeat = true;
  var bridge = window.AndroidSeat;
  var SEAT_ROWS = ['.lvtile-row', '.lvtile-row-t7', '.lvtile-row-t8', '.lvtile-row-t9',
    '.lvtile-row-t12', '.lvtile-row-t14', '.lvtile-row-t16', '.lvtile-row-t18',
    '.lvtile-row-t19', '.lvtile-row-t21', '.lvtile-row-t26', '.lvtile-row-t28',
    '.lvtile-row-t30', '.lvtile-row-t31', '.lvtile-row-t32', '.lvtile-row-t37'].join(', ');
  var style = doc.createElement('style');
  style.textContent = '.play-grid{touch-action:none;user-select:none;-webkit-user-select:none}' +
    '.play-grid .is-dragging{opacity:.85!important;z-index:100!important;transition:none!important}' +
    '.play-grid .is-drop-target{outline:3px dashed #ff8a3d!important;outline-offset:-3px!important}' +
    '.play-grid .drag-transition{transition:transform .2s ease!important}';
  doc.head.appendChild(style);
  function cardEls() {
    var grid = doc.querySelector('.play-grid');
    if (!grid) return [];
    var cards = grid.querySelectorAll('.lvtile-card, .lvtile-card-h');
    return Array.prototype.slice.call(cards.length ? cards : grid.querySelectorAll(SEAT_ROWS));
  }
  function playerId(card) {
    var s = card.querySelector('[data-player]');
    return s ? String(s.getAttribute('data-player') || '') : '';
  }
  function preview(on) {
    var p = window.SpectatorSeatPreview;
    if (p) p.setDragging(on);
  }
  var drag = null, timer = null;
  function clearTimer() { if (timer) clearTimeout(timer); timer = null; }
  function reset() {
    clearTimer();
    if (!drag) return;
    (drag.cards || []).forEach(function (it) {
      it.el.classList.remove('is-dragging', 'is-drop-target', 'drag-transition');
      it.el.style.transform = '';
      it.el.style.zIndex = '';
    });
    shell.classList.remove('is-member-dragging');
    preview(false);
    bridge.lock(false);
  }
  function begin(card, e) {
    var sid = playerId(card);
    if (!sid || drag || !bridge.canDrag()) return;
    clearTimer();
    var d = { sourceId: sid, sourceEl: card, pointerId: e.pointerId, startX: e.clientX, startY: e.clientY,
      currentX: e.clientX, currentY: e.clientY, active: false, targetId: '', cards: [] };
    drag = d;
    preview(true);
    bridge.lock(true);
    timer = setTimeout(function () {
      timer = null;
      if (drag !== d || !card.isConnected) return;
      d.active = true;
      d.cards = cardEls().map(function (el) {
        var r = el.getBoundingClientRect();
        return { el: el, id: playerId(el), rect: r,
          scaleX: r.width / el.offsetWidth || 1, scaleY: r.height / el.offsetHeight || 1 };
      }).filter(function (it) { return it.id; });
      card.classList.add('is-dragging');
      card.style.zIndex = '100';
      shell.classList.add('is-member-dragging');
      move({ pointerId: d.pointerId, clientX: d.currentX, clientY: d.currentY, preventDefault: function () {} });
    }, 50);
    try { card.setPointerCapture(e.pointerId); } catch (_) {}
  }
  function move(e) {
    if (!drag || drag.pointerId !== e.pointerId) return;
    var x = e.clientX, y = e.clientY;
    drag.currentX = x; drag.currentY = y;
    if (!drag.active) {
      var dx = x - drag.startX, dy = y - drag.startY;
      if (dx * dx + dy * dy > 100) { reset(); drag = null; }
      return;
    }
    e.preventDefault();
    var source = null, target = null, prev = null;
    drag.cards.forEach(function (it) {
      if (it.id === drag.sourceId) { source = it; return; }
      if (it.id === drag.targetId) prev = it;
      var r = it.rect;
      if (!target && x >= r.left && x <= r.left + r.width && y >= r.top && y <= r.top + r.height) target = it;
    });
    if (!source) return;
    source.el.style.transform = 'translate(' + ((x - drag.startX) / source.scaleX) + 'px,' + ((y - drag.startY) / source.scaleY) + 'px)';
    var tid = target ? target.id : '';
    if (tid === drag.targetId) return;
    if (prev) { prev.el.classList.remove('is-drop-target', 'drag-transition'); prev.el.style.transform = ''; }
    drag.targetId = tid;
    if (target) {
      target.el.classList.add('is-drop-target', 'drag-transition');
      target.el.style.transform = 'translate(' + ((source.rect.left + source.rect.width / 2 - target.rect.left - target.rect.width / 2) / target.scaleX) + 'px,' + ((source.rect.top + source.rect.height / 2 - target.rect.top - target.rect.height / 2) / target.scaleY) + 'px)';
    }
  }
  function finish(e) {
    if (!drag || drag.pointerId !== e.pointerId) return;
    if (e.type !== 'pointercancel') move(e);
    if (!drag) return;
    var d = drag;
    reset();
    drag = null;
    if (e.type === 'pointercancel' || !d.active) return;
    if (d.targetId && d.targetId !== d.sourceId) bridge.swap(d.sourceId, d.targetId);
  }
  shell.addEventListener('pointerdown', function (e) {
    if (e.isPrimary === false || (e.button != null && e.button !== 0)) return;
    var card = cardEls().find(function (c) { return c.contains(e.target); });
    if (card) { e.preventDefault(); begin(card, e); }
  });
  doc.addEventListener('pointermove', move, { passive: false });
  doc.addEventListener('pointerup', finish);
  doc.addEventListener('pointercancel', finish);
  ['contextmenu', 'dragstart'].forEach(function (t) { shell.addEventListener(t, function (e) { e.preventDefault(); }); });
  function loaded() { return cardEls().some(function (c) { return !!playerId(c); }); }
  new MutationObserver(function () {
    bridge.setLoaded(loaded());
    if (drag && !shell.contains(drag.sourceEl)) { reset(); drag = null; }
  }).observe(shell, { childList: true, subtree: true });
  bridge.setLoaded(loaded());
})();
"""

/**
 * 换位 modal: shows the spectator template in a WebView laid out at 375×667 CSS px and scaled to the
 * sheet width; SEAT_JS adds drag-to-swap on the player cards. Open/close are driven by the view model.
 */
@Composable
fun SeatModal(vm: OperatorViewModel, vp: Viewport) {
    // Returning early removes the whole subtree, so closing the modal releases the WebView through
    // SeatWebView's onRelease.
    if (!vm.seatOpen) return
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Full-screen scrim drawn beneath the sheet; a tap on it closes the modal the same way as
        // the × button.
        Box(Modifier.fillMaxSize().background(Color(0x99000000))
            .noRippleClick { vm.closeSeats() })
        // The sheet is capped at 440 dp wide and 90% of the viewport height; the modifiers after
        // blockTouches shadow, fill, outline and then clip it to the same 16 dp rounded shape.
        Column(
            Modifier.navigationBarsPadding().padding(12.dp)
                .widthIn(max = 440.dp).fillMaxWidth().heightIn(max = vp.h * 0.9f)
                .blockTouches()
                .shadow(24.dp, RoundedCornerShape(16.dp), ambientColor = Color(0x59000000), spotColor = Color(0x59000000))
                .background(hex(0xf8f5f0), RoundedCornerShape(16.dp))
                .border(1.dp, hex(0xe8e1d8), RoundedCornerShape(16.dp))
                .clip(RoundedCornerShape(16.dp))
                .padding(vertical = 18.dp),
        ) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // The title and the close box are pushed to opposite ends by SpaceBetween.
                Txt("换位", 20.sp, hex(0x352a24), weight = W700)
                Box(Modifier.size(34.dp).background(hex(0xeee6dc), RoundedCornerShape(8.dp)).noRippleClick { vm.closeSeats() },
                    contentAlignment = Alignment.Center) { Txt("×", 26.sp, hex(0x5f5148), lineHeight = 26.sp) }
            }
            // The tip text comes from the view model, so it can change while the modal is open.
            Txt(vm.seatTip, 13.sp, hex(0x75665b), modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp), lineHeight = 20.8.sp)
            // The 16 dp minimum height keeps this row's space reserved even when seatErr is empty,
            // so the WebView below does not jump when an error appears.
            Box(Modifier.padding(horizontal = 16.dp).padding(bottom = 12.dp).heightIn(min = 16.dp)) {
                if (vm.seatErr.isNotEmpty()) Txt(vm.seatErr, 12.sp, hex(0xff8a8a))
            }
            // weight(1f, fill = false) lets this area shrink to whatever height remains in the
            // capped column. heightIn caps it at 68% of the viewport, and verticalScroll lets the
            // taller page box scroll inside that cap.
            BoxWithConstraints(Modifier.padding(horizontal = 12.dp).fillMaxWidth().heightIn(max = vp.h * 0.68f)
                .weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                // maxWidth is measured after the 12 dp horizontal padding, so wPx is the exact
                // pixel width the page must be scaled to.
                val wPx = with(LocalDensity.current) { maxWidth.toPx() }
                // The height keeps the 375:667 page ratio. For example, a 360 dp width gives 360 ×
                // 667 / 375 ≈ 640 dp.
                Box(Modifier.fillMaxWidth().height(maxWidth * (667f / 375f)).background(Color.White)) {
                    SeatWebView(vm, wPx, Modifier.fillMaxSize())
                    // The loading banner is declared after the WebView inside the Box, so it is
                    // drawn on top of the page until seatLoading turns false.
                    if (vm.seatLoading)
                        Txt("正在加载投屏模板…", 14.sp, hex(0x75665b), Modifier.padding(top = 18.dp).fillMaxWidth()
                            .background(hex(0xf8f5f0)).padding(12.dp), align = TextAlign.Center)
                }
            }
        }
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun SeatWebView(model: OperatorViewModel, widthPx: Float, modifier: Modifier) {
    // This CSS width matches the 375-px layout that SEAT_JS and the height ratio above assume.
    val base = 375f
    AndroidView(
        factory = { ctx ->
            val wv = WebView(ctx).apply {
                // The white background matches the Box behind it, so no other color shows before
                // the page paints.
                setBackgroundColor(android.graphics.Color.WHITE)
                settings.javaScriptEnabled = true; settings.domStorageEnabled = true
                // A text zoom of 100 keeps the system font-size setting from reflowing the
                // fixed-size page.
                settings.mediaPlaybackRequiresUserGesture = false; settings.textZoom = 100
                isVerticalScrollBarEnabled = false; isHorizontalScrollBarEnabled = false
                // Scaling around the top-left corner keeps the scaled page anchored inside the
                // clipping FrameLayout instead of shrinking toward its center.
                pivotX = 0f; pivotY = 0f
                // SEAT_JS calls canDrag, lock, swap and setLoaded on this object under the name
                // AndroidSeat.
                addJavascriptInterface(SeatBridge(model, this), "AndroidSeat")
                // Only spectator pages on the template host load in the main frame; other navigations are cancelled.
                webViewClient = object : WebViewClient() {
                    // Returning true cancels a navigation and returning false lets it proceed.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        // Subframe requests are never blocked, so only top-level navigation is
                        // filtered.
                        if (!request.isForMainFrame) return false
                        val u = request.url
                        // A navigation passes only when its host equals SPECTATOR_BASE's host and
                        // its path begins with /spectator/. A missing path counts as empty and is
                        // cancelled.
                        return !(u.host == Uri.parse(SPECTATOR_BASE).host && (u.path ?: "").startsWith("/spectator/"))
                    }
                    // This can run on every finished page. The script's window.__androidSeat guard
                    // stops it from installing twice, and it does nothing on pages without
                    // #liveShell.
                    override fun onPageFinished(view: WebView, url: String?) { view.evaluateJavascript(SEAT_JS, null) }
                }
            }
            FrameLayout(ctx).apply {
                // Clipping keeps the WebView, which is laid out at full 375×667 size, from drawing
                // outside the frame when the scale is below 1.
                clipChildren = true
                // The WebView gets a fixed pixel size from the system density, so the page always
                // lays out at 375×667 CSS px, whatever size Compose gives the frame.
                addView(wv, FrameLayout.LayoutParams((base * Resources.getSystem().displayMetrics.density).toInt(),
                    (667 * Resources.getSystem().displayMetrics.density).toInt()))
                // The tag stores the last loaded reload tick. Starting at -1 makes the first
                // update load seatUrl unless seatReloadTick is also -1.
                tag = -1
            }
        },
        modifier = modifier,
        onRelease = { fl ->
            val wv = fl.getChildAt(0) as WebView
            wv.stopLoading(); (wv.parent as? ViewGroup)?.removeView(wv); wv.destroy()
        },
        update = { fl ->
            val wv = fl.getChildAt(0) as WebView
            val density = Resources.getSystem().displayMetrics.density
            // Scale the fixed 375-px-wide page to the available width.
            val s = widthPx / (base * density)
            wv.scaleX = s; wv.scaleY = s
            if (fl.tag != model.seatReloadTick && model.seatUrl.isNotEmpty()) {
                // The page reloads only when the tick changes and a URL is set. Recompositions
                // with the same tick only rescale the view. For example, with density 3 and
                // widthPx 1000, the scale is 1000 / 1125 ≈ 0.889.
                fl.tag = model.seatReloadTick; wv.loadUrl(model.seatUrl)
            }
        },
    )
}
