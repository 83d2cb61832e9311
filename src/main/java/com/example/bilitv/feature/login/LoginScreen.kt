/*
 * Renders a QR-code login page whose content follows the `qrState`, countdown and error fields of
 * `LoginViewModel.uiState`. `LoginScreen` sends `Enter` to the view model once, and sends
 * `RefreshQr` when the refresh text is tapped. After `Success` it waits briefly and then calls
 * `onNavigate("home")`. The white QR box shows a `QrCodeImage` in both waiting states; it turns
 * the login URL into a bitmap with ZXing and keeps that bitmap per URL. `StatusRow` takes its
 * text, colour and icon from `statusInfo`, and `formatCountdown` formats the remaining seconds.
 */
package com.example.bilitv.feature.login

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.bilitv.core.model.QrLoginState
import com.example.bilitv.core.ui.BiliColors
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlinx.coroutines.delay

/**
 * 登录页：显示二维码 + 状态文字 + 倒计时 + 刷新按钮。
 *
 * 扫码逻辑由 LoginViewModel 驱动：进入页面时派发 LoginAction.Enter，
 * 本页只负责根据 QrLoginState 渲染对应 UI。
 */
@Composable
fun LoginScreen(
    viewModel: LoginViewModel = hiltViewModel(),
    onNavigate: (String) -> Unit = {},
) {
    // The delegated `state` is re-read on each emission of `uiState`, which recomposes every
    // branch below from a single snapshot.
    val state by viewModel.uiState.collectAsState()

    // With `Unit` as the key, this effect runs once each time `LoginScreen` enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        viewModel.dispatch(LoginAction.Enter)
    }

    // Keyed on `qrState`, so any state change cancels the running coroutine; if the state leaves
    // `Success` during the delay, navigation does not happen.
    LaunchedEffect(state.qrState) {
        if (state.qrState is QrLoginState.Success) {
            // 延迟一下让用户看到"登录成功"提示，再跳首页
            delay(1500)
            onNavigate("home")
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("扫码登录", color = BiliColors.textPrimary, fontSize = 24.sp)
            Text(
                "使用哔哩哔哩手机客户端扫码",
                color = BiliColors.sidebarText,
                fontSize = 14.sp,
            )

            Spacer(Modifier.height(8.dp))

            // 二维码占位容器
            Box(
                modifier = Modifier
                    .size(240.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White),
                contentAlignment = Alignment.Center,
            ) {
                // Binding the value to `qs` lets each branch smart-cast and read `url` without
                // reading `state` again.
                when (val qs = state.qrState) {
                    is QrLoginState.Creating -> {
                        Text("生成中...", color = Color(0xFF888888), fontSize = 14.sp)
                    }

                    is QrLoginState.WaitingScan -> {
                        // 生成真实二维码图片。
                        // 注意：背景是白色方形容器（Color.White），
                        // 生成时固定用白底+黑模块，不受暗色主题影响。
                        QrCodeImage(
                            content = qs.url,
                            modifier = Modifier.padding(12.dp),
                        )
                    }

                    is QrLoginState.WaitingConfirm -> {
                        // This is a separate call site from the `WaitingScan` branch, so its
                        // `remember` slot is separate and the bitmap is generated again when the
                        // state switches here.
                        QrCodeImage(
                            content = qs.url,
                            modifier = Modifier.padding(12.dp),
                        )

                        // WaitingConfirm 叠加状态提示
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color(0xB3FFFFFF)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The semi-transparent white box above is drawn after the QR image, so
                            // it dims the code while this prompt stays readable on top.
                            Text(
                                "已扫码，请在手机上确认",
                                color = Color(0xFF333333),
                                fontSize = 16.sp,
                            )
                        }
                    }

                    is QrLoginState.Success -> {
                        Icon(
                            Icons.Filled.CheckCircle,
                            contentDescription = "登录成功",
                            modifier = Modifier.size(72.dp),
                            tint = BiliColors.success,
                        )
                    }

                    is QrLoginState.Expired, is QrLoginState.Failed -> {
                        // One branch covers both terminal states; the `Failed` message itself is
                        // shown only by `StatusRow`.
                        Text(
                            if (qs is QrLoginState.Failed) "登录失败" else "二维码已过期",
                            color = Color(0xFF666666),
                            fontSize = 16.sp,
                        )
                    }
                }
            }

            // 状态行
            StatusRow(state)

            // 倒计时（仅等待中显示）
            if (state.qrState is QrLoginState.WaitingScan || state.qrState is QrLoginState.WaitingConfirm) {
                // The colour switches below 30 seconds, e.g. countdown 29 shows "00:29" in
                // `brandRed` and 30 shows "00:30" in `textSecondary`.
                Text(
                    "剩余时间: ${formatCountdown(state.countdown)}",
                    color = if (state.countdown < 30) BiliColors.brandRed else BiliColors.textSecondary,
                    fontSize = 14.sp,
                )
            }

            // 刷新按钮（Expired 或 Failed 时显示）
            if (state.qrState is QrLoginState.Expired || state.qrState is QrLoginState.Failed) {
                // `clip` comes before `background` so the fill is rounded, and `clickable` comes
                // before `padding` so the padded area is part of the tap target.
                Text(
                    "点击刷新二维码",
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(BiliColors.cardRaised)
                        .clickable { viewModel.dispatch(LoginAction.RefreshQr) }
                        .padding(horizontal = 24.dp, vertical = 8.dp),
                    color = BiliColors.accentPink,
                    fontSize = 14.sp,
                )
            }

            // 成功提示
            if (state.qrState is QrLoginState.Success) {
                Text(
                    "登录成功，即将跳转...",
                    color = BiliColors.success,
                    fontSize = 14.sp,
                )
            }

            // 错误信息
            state.error?.let {
                // `error` is shown no matter which `qrState` is active, so it can appear together
                // with any of the status lines above.
                Text(it, color = BiliColors.brandRed, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Caches the bitmap for each `content` string, so recomposition with the same URL does not
 * re-encode. A 600 px bitmap is scaled into 216.dp; with 12.dp padding on each side this fills the
 * 240.dp container. If generation returns null, a fallback text is shown instead.
 */
@Composable
private fun QrCodeImage(content: String, modifier: Modifier = Modifier) {
    val bitmap = remember(content) {
        generateQrBitmap(content, size = 600)
    }
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "登录二维码",
            modifier = modifier.size(216.dp),
        )
    } else {
        Text("二维码生成失败", color = Color(0xFF888888), fontSize = 14.sp)
    }
}

/**
 * Encodes `content` as a QR code at `size`×`size` pixels, with UTF-8 text, error-correction level
 * M and a one-module quiet zone. Each matrix cell becomes one opaque black or white ARGB pixel.
 * Any exception from encoding or bitmap creation is caught and turned into a null result.
 */
private fun generateQrBitmap(content: String, size: Int): Bitmap? {
    return try {
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 1,
        )
        val bitMatrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        // The array is row-major, so pixel (x, y) sits at `y * size + x`; for size 600, x=5 and
        // y=2 give index 1205.
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            for (x in 0 until size) {
                pixels[y * size + x] = if (bitMatrix.get(x, y)) Color.Black.toArgb() else Color.White.toArgb()
            }
        }
        Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    } catch (e: Exception) {
        // Only the exception's class name is logged; neither `content` nor the exception message
        // reaches the log.
        Log.e("LoginScreen", "QR generate failed (${e.javaClass.simpleName})")
        null
    }
}

@Composable
private fun StatusRow(state: LoginUiState) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The `Triple` from `statusInfo` is destructured in order: text, colour, optional icon.
        val (text, color, icon) = statusInfo(state.qrState)
        icon?.let { Icon(it, contentDescription = null, modifier = Modifier.size(18.dp), tint = color) }
        Text(text, color = color, fontSize = 16.sp)
    }
}

/**
 * Maps each `QrLoginState` to its status text, colour and optional icon. Only `Success` has an
 * icon, and only `Failed` adds its `message` to the text.
 */
@Composable
private fun statusInfo(qrState: QrLoginState): Triple<String, Color, ImageVector?> = when (qrState) {
    is QrLoginState.Creating -> Triple("正在生成二维码...", BiliColors.textSecondary, null)
    is QrLoginState.WaitingScan -> Triple("请使用手机APP扫描二维码", BiliColors.textPrimary, null)
    is QrLoginState.WaitingConfirm -> Triple("已扫码，请在手机上确认登录", BiliColors.accentPink, null)
    is QrLoginState.Expired -> Triple("二维码已过期", BiliColors.brandRed, null)
    is QrLoginState.Success -> Triple("登录成功", BiliColors.success, Icons.Filled.CheckCircle)
    is QrLoginState.Failed -> Triple("登录失败: ${qrState.message}", BiliColors.brandRed, null)
}

/**
 * Splits the seconds into minutes and seconds and zero-pads each to two digits, e.g. 125 gives
 * m=2, s=5 → "02:05". `padStart` never truncates, so 6000 gives "100:00".
 */
private fun formatCountdown(seconds: Int): String {
    val m = seconds / 60
    val s = seconds % 60
    return "${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
}
