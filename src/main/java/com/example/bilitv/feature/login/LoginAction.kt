/*
 * Actions the login screen sends to the view model's dispatch entry point.
 */
package com.example.bilitv.feature.login

sealed interface LoginAction {
    data object Enter : LoginAction
    data object RefreshQr : LoginAction
    data object CheckStatus : LoginAction
}
