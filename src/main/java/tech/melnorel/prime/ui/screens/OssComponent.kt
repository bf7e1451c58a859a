package tech.melnorel.prime.ui.screens

/** A bundled open-source dependency: display name, its license, and its copyright line. */
private data class OssComponent(val name: String, val license: String, val copyright: String)
