package com.valdaro.ext

/**
 * What an app gives the library: the AppsFlyer dev key, its debug log, and where the attribution
 * state is kept.
 */
class Conf(
    val afKey: String,
    val debug: Boolean = false,
    val afSPName: String = "_lib_af_",
    val afStatusKey: String = "_af_status_",
)
