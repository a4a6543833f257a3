/*
 * Stand-in for React Native's release levels, the one the app picks.
 */
package com.facebook.react.common

enum class ReleaseLevel { STABLE }
