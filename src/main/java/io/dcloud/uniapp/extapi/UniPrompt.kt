/*
 * Re-exports the prompt module's toast show and hide functions as internal function values.
 */
package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniPrompt.HideToastOptions
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions

internal val showToast: (options: ShowToastOptions) -> Unit
    = uts.sdk.modules.DCloudUniPrompt.showToast;

internal val hideToast: (options: HideToastOptions) -> Unit
    = uts.sdk.modules.DCloudUniPrompt.hideToast;
