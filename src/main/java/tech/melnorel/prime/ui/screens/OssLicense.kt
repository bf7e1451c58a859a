package tech.melnorel.prime.ui.screens

/** A bundled open-source license: its screen title and the raw-resource id of its text. */
private data class OssLicense(val title: String, val rawRes: Int)
