/*
 * Binds the image preview module's open and close functions to internal values so this package can
 * call them directly.
 */
package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniPreviewImage.ClosePreviewImageOptions
import uts.sdk.modules.DCloudUniPreviewImage.PreviewImageOptions

internal val previewImage: (options: PreviewImageOptions) -> Unit
    = uts.sdk.modules.DCloudUniPreviewImage.previewImage;

internal val closePreviewImage: (options: ClosePreviewImageOptions) -> Unit
    = uts.sdk.modules.DCloudUniPreviewImage.closePreviewImage;
