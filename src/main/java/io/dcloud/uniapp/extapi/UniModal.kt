/*
 * Exposes the modal module's show and hide functions as internal function values for this package.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniPage
import uts.sdk.modules.DCloudUniModal.HideModalOptions
import uts.sdk.modules.DCloudUniModal.ShowModalOptions

internal val showModal: (options: ShowModalOptions) -> UniPage
    = uts.sdk.modules.DCloudUniModal.showModal;

internal val hideModal: (options: HideModalOptions) -> Unit
    = uts.sdk.modules.DCloudUniModal.hideModal;
