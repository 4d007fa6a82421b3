package com.solnolor.doyob

private const val ARG_PARAM1 = "param1"
/**
 * The constant name differs from its value; bundles store "version".
 */
private const val ARG_PARAM2 = "version"
