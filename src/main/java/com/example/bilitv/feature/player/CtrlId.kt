/*
 * Identifies each player control button, such as play/pause, speed and quality.
 */
package com.example.bilitv.feature.player

enum class CtrlId { PREV, REWIND, PLAY_PAUSE, FAST_FORWARD, NEXT, SPEED, MODE, DANMAKU, LIKE, COIN, FAV, SETTINGS, EPISODES, QUALITY }
