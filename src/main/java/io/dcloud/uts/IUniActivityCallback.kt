package io.dcloud.uts

/**
 * A listener for the host activity, registered through IUTSAndroid.registerActivityCallback.
 */
interface IUniActivityCallback
