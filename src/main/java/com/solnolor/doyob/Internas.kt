package com.solnolor.doyob

import androidx.webkit.WebViewAssetLoader

private const val ARG_PARAM1 = "dirbase"
private const val ARG_PARAM2 = "version"
/**
 * This is null until assigned and shared by the whole module, so callers must handle null.
 */
internal var assetLoader: WebViewAssetLoader? = null
